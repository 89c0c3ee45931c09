/*
 * AT command handler under the "~S" prefix for the MACA agent. It forwards parameter get/set
 * commands and sends test packets as data requests. Notifications from the MACA agent are printed
 * as formatted bytes.
 */
package org.zaldalor.modem.link;

import jade.core.AID;
import jade.lang.acl.ACLMessage;

import org.zaldalor.modem.ATCmd;
import org.zaldalor.modem.ATCommand;
import org.zaldalor.modem.ATCommandInterpreter;
import org.zaldalor.modem.CommandHandler;
import org.zaldalor.modem.FAPIMessage;

/**
 * Defines the implementation of AT commands used for the configuration of
 * the MACA link protocol.
 */
public class MacaCommands extends CommandHandler {

  ///////////// private members

  private AID maca;

  ///////////// constructor

  public MacaCommands(ATCommandInterpreter agent) {
    super("~S", agent);
    // The subscription is what brings MACA payload notifications to processNotification.
    agent.subscribeTopic(Maca.NOTIFICATIONS);
    maca = new AID(agent.getAgentProperty("maca", "maca"), false);
  }

  ///////////// parameter control

  @ATCmd("AT~SP.param=value - set parameter\nAT~SP.param? - get parameter")
  public boolean P_(ATCommand c) {
    return handleParams(maca, MacaParam.class, c);
  }

  ///////////// commands for development testing

  @ATCmd("AT~STX.PKT=dest,len - Tx packet")
  public boolean TX_PKT(ATCommand c) {
    // Needs exactly two values, the destination and the payload length.
    if (c.param == null) {
      return false;
    } else if (c.param.length != 2) {
      return false;
    }
    int dest = c.param[0];
    int len = c.param[1];
    // The payload is read as len bytes of hex input; null aborts the command.
    byte[] data = readHexData(len);
    if (data == null)
      return false;
    FAPIMessage msg = agent.createMessage(ACLMessage.REQUEST, maca);
    msg.add("destination", dest);
    msg.setData(data);
    // The MACA agent replies AGREE once the request is queued, or NOT_UNDERSTOOD while it is
    // disabled.
    return sendAndCheckAck(msg);
  }

  ///////////// notification handling

  @Override
  protected boolean processNotification(FAPIMessage msg) {
    // Notifications from any other sender are left for other handlers.
    if (!msg.getSender().equals(maca))
      return false;
    byte[] data = msg.getData();
    output(formatBytes(data, 0, data.length));
    return true;
  }
}
