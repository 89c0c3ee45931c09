package org.zaldalor.modem.link;

import jade.core.AID;
import jade.lang.acl.ACLMessage;

import org.zaldalor.modem.ATCmd;
import org.zaldalor.modem.ATCommand;
import org.zaldalor.modem.ATCommandInterpreter;
import org.zaldalor.modem.CommandHandler;
import org.zaldalor.modem.FAPIMessage;

/**
 * AT command handler for simple MAC functions. Command set is:
 *
 * <ul>
 * <li><b>AT~MTX.PKT</b> - transmit a link layer packet at an appropriate time</li>
 * <li><b>AT~MTX.PKT.TS</b> - transmit a time-stamped link layer packet at an appropriate time</li>
 * <li><b>AT~MCLR</b> - drop all queued packets at the MAC layer</li>
 * </ul>
 *
 */
public class SimpleMacCommands extends CommandHandler {

  private AID mac;

  public SimpleMacCommands(ATCommandInterpreter agent) {
    super("~M", agent);
    mac = new AID(agent.getAgentProperty("mac", "mac"), false);
  }

  @ATCmd("AT~MTX.PKT=dest,proto,len[,scheme] - transmit a link layer packet at an appropriate time")
  public boolean TX_PKTz(ATCommand c) {
    return doTxPkt(c, false);
  }

  @ATCmd("AT~MTX.PKT.TS=dest,proto,len[,scheme] - transmit a time-stampled link layer packet at an appropriate time")
  public boolean TX_PKT_TSz(ATCommand c) {
    return doTxPkt(c, true);
  }

  @ATCmd("AT~MCLR - drop all queued packets at the MAC layer")
  public boolean CLRz(ATCommand c) {
    // This command takes no parameters.
    if (c.param != null)
      return false;
    FAPIMessage msg = agent.createMessage(ACLMessage.REQUEST, mac, SimpleMac.CLEAR);
    return sendAndCheckAck(msg);
  }

  private boolean doTxPkt(ATCommand c, boolean tstamp) {
    if (c.param == null)
      return false;
    if (c.param.length < 3 || c.param.length > 4)
      return false;
    int dest = c.param[0];
    int protocol = c.param[1];
    // Protocol numbers above 15 are rejected.
    if (protocol > 15)
      return false;
    int len = c.param[2];
    int scheme = (c.param.length == 4 ? c.param[3] : 0);
    FAPIMessage msg = agent.createMessage(ACLMessage.REQUEST, mac);
    msg.add("destination", dest);
    msg.add("protocol", protocol);
    // Always sent, as 0 when omitted, so SimpleMac passes scheme 0 on to the link.
    msg.add("scheme", scheme);
    if (tstamp) msg.add("time-stamp", 1);
    // Reads len bytes of hex data following the command; null means the data could not be read.
    byte[] data = readHexData(len);
    if (data == null)
      return false;
    msg.setData(data);
    return sendAndCheckAck(msg);
  }

}
