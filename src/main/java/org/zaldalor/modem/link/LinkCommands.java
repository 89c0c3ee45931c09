/*
 * Exposes the link agent through AT commands under the ~L prefix. Parameter commands go through
 * the shared handleParams path. Transmit commands read the payload as hex, build a REQUEST to the
 * link agent and wait for its acknowledgement. Notifications that agent publishes on
 * Link.NOTIFICATIONS are printed as ~LRX lines. The constructor subscribes to that topic and fixes
 * the agent's address, which processNotification checks on every message.
 */
package org.zaldalor.modem.link;

import jade.core.AID;
import jade.lang.acl.ACLMessage;

import org.zaldalor.modem.ATCmd;
import org.zaldalor.modem.ATCommand;
import org.zaldalor.modem.ATCommandInterpreter;
import org.zaldalor.modem.ATNtf;
import org.zaldalor.modem.CommandHandler;
import org.zaldalor.modem.FAPIMessage;

/**
 * AT command handler for link layer.
 */
public class LinkCommands extends CommandHandler {
  
  private AID lnk;
  
  public LinkCommands(ATCommandInterpreter agent) {
    super("~L", agent);
    // get topics
    agent.subscribeTopic(Link.NOTIFICATIONS);
    // The link agent's local name comes from the lnk property, defaulting to lnk.
    lnk = new AID(agent.getAgentProperty("lnk", "lnk"), false);
  }
  
  // AT COMMANDS ----------------------------------------------------------------------------------
  
  @ATCmd("AT~LNTF=enable - enable/disable link layer notifications")
  public boolean NTF(ATCommand c) {
    return handleNtfCmd(c);
  }
  
  @ATCmd("AT~LP? - list parameter names")
  public boolean Pq(ATCommand c) {
    output(getParamHelp(LinkParam.class));
    return true;
  }
  
  @ATCmd("AT~LP.param=value - set parameter\nAT~LP.param? - get parameter")
  public boolean P_(ATCommand c) {
    return handleParams(lnk, LinkParam.class, c);
  }
  
  /**
   * The second argument of doTxPkt is sent as time-stamp; 0 leaves it out, and Link treats 1 and 2
   * as 48-bit and 16-bit timed sends.
   */
  @ATCmd("AT~LTX.PKT=dest,proto,len[,scheme] - transmit packet")
  public boolean TX_PKTz(ATCommand c) {
    return doTxPkt(c, 0);
  }
  
  @ATCmd("AT~LTX.PKT.TS=dest,proto,len[,scheme] - transmit time stamped packet")
  public boolean TX_PKT_TSz(ATCommand c) {
    return doTxPkt(c, 1);
  }
  
  @ATCmd("AT~LTX.PKT.TS16=dest,proto,len[,scheme] - transmit 16-bit time stamped packet")
  public boolean TX_PKT_TS16z(ATCommand c) {
    return doTxPkt(c, 2);
  }
  

  
  // NOTIFICATIONS --------------------------------------------------------------------------------
  
  @Override
  @ATNtf("~LRX.PKT=src,dst,protocol,len,scheme[,time] - received link layer packet\n" +
      "~LRX.PKT.SNOOP=src,dst,protocol,len,scheme[,time] - snooped link layer packet\n" +
      "~LRX.BADPKT=scheme - bad link layer packet detected\n" +
      "~LRX.TIME48=time - received packet with 48-bit timestamp\n" +
      "~LRX.TIME16=time - received packet with 16-bit timestamp")
  protected boolean processNotification(FAPIMessage msg) {
    // Messages from other senders are reported as not processed; everything from the link agent
    // counts as handled, even types that print nothing.
    if (!msg.getSender().equals(lnk)) return false;
    String type = msg.get("type");
    if (type.equals("RX.PKT") || type.equals("RX.PKT.SNOOP")) {
      // Time stamp lines are printed before the packet line; the 16-bit value is already in the
      // units Link scales it to.
      Long time48 = msg.getAsLong("time48");
      if (time48 != null)
        output("~LRX.TIME48="+time48);
      Long time16 = msg.getAsLong("time16");
      if (time16 != null)
        output("~LRX.TIME16="+time16);
      byte[] data = msg.getData();
      StringBuffer line = new StringBuffer();
      line.append("~L"+type+"=");
      line.append(msg.get("source"));
      line.append(',');
      line.append(msg.get("destination"));
      line.append(',');
      line.append(msg.get("protocol"));
      line.append(',');
      // The length field is the payload byte count, 0 when Link sent no data, in which case no hex
      // line follows.
      line.append(data == null ? 0 : data.length);
      line.append(',');
      line.append(msg.get("scheme"));
      Long time = msg.getAsLong("time");
      if (time != null) {
        line.append(',');
        line.append(time);
      }
      if (data != null) {
        line.append('\n');
        line.append(formatBytes(data, 0, data.length));
      }
      output(line.toString());
    } else if (type.equals("RX.BADPKT"))
      output("~LRX.BADPKT="+msg.get("scheme"));
    return true;
  }
  
  // INTERNAL METHODS -----------------------------------------------------------------------------
  
  private boolean doTxPkt(ATCommand c, int tstamp) {
    // Rejects a parameter count other than 3 or 4 and a protocol above 0xF before any hex data is
    // read.
    if (c.param == null) return false;
    if ((c.param.length < 3) || (c.param.length > 4)) return false;
    int dest = c.param[0];
    int protocol = c.param[1];
    if (protocol > 0xF) return false;
    int len = c.param[2];
    // Without a fourth parameter the scheme is 0, which Link replaces with its default scheme.
    int scheme = c.param.length == 4 ? c.param[3] : 0;
    FAPIMessage msg = agent.createMessage(ACLMessage.REQUEST, lnk);
    msg.add("destination", dest);
    msg.add("protocol", protocol);
    msg.add("scheme", scheme);
    if (tstamp > 0) msg.add("time-stamp", tstamp);
    // Reads len bytes of hex input; null aborts without sending anything.
    byte[] data = readHexData(len);
    if (data == null) return false;
    msg.setData(data);
    return sendAndCheckAck(msg);
  }
  
}
