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
 * AT command handler for ranging settings and functions. Command set is:
 *
 * <ul>
 * <li><b>AT~RNTF</b> - enable/disable ranging notifications</li>
 * <li><b>AT~RP</b> - set/get ranging agent parameters</li>
 * <li><b>AT~RSYNC</b> - synchronize clocks with another modem</li>
 * <li><b>AT~RBEACON</b> - transmit a range beacon, optionally with a request to reciprocate</li>
 * <li><b>AT~RREQ</b> - request range from another node</li>
 * <li><b>AT~RCLR</b> - forget synchronization data for another modem</li>
 * <li><b>AT~RSYNC.node?</b> - display synchronization data for another modem</li>
 * </ul>
 *
 * <p>
 * The following events are posted to the output stream:
 * <ul>
 * <li><b>~RSYNC</b> - time offset to another modem</li>
 * <li><b>~RRANGE</b> - range to another modem</li>
 * </ul>
 *
 */
public class RangingCommands extends CommandHandler {

  private AID rng;  // default: "rng"

  public RangingCommands(ATCommandInterpreter agent) {
    super("~R", agent);
    // Without this subscription the ranging agent's notifications would not reach
    // processNotification.
    agent.subscribeTopic(Ranging.NOTIFICATIONS);
    rng = new AID(agent.getAgentProperty("rng", "rng"), false);
  }

  @ATCmd("AT~RNTF=enable - enable/disable ranging notifications")
  public boolean NTF(ATCommand c) {
    return handleNtfCmd(c);
  }

  @ATCmd("AT~RP? - list parameter names")
  public boolean Pq(ATCommand c) {
    output(getParamHelp(RangingParam.class));
    return true;
  }

  @ATCmd("AT~RP.param=value - set parameter\nAT~RP.param? - get parameter")
  public boolean P_(ATCommand c) {
    return handleParams(rng, RangingParam.class, c);
  }

  @ATCmd("AT~RSYNC=dest[,scheme] - synchronize clocks with another modem")
  public boolean SYNCz(ATCommand c) {
    if (c.param == null)
      return false;
    if (c.param.length != 1 && c.param.length != 2)
      return false;
    FAPIMessage msg = agent.createMessage(ACLMessage.REQUEST, rng, Ranging.SYNC);
    msg.add("destination", c.param[0]);
    if (c.param.length > 1)
      msg.add("scheme", c.param[1]);
    return sendAndCheckAck(msg);
  }

  @ATCmd("AT~RBEACON[=dest[,ask[,scheme]]] - transmit a range beacon, with an optional request to reciprocate")
  public boolean BEACONz(ATCommand c) {
    if (c.param != null && c.param.length > 3)
      return false;
    // With no parameters the beacon goes to destination 0; any nonzero ask adds a request to
    // reciprocate.
    int dest = 0;
    boolean ask = false;
    int scheme = 0;
    if (c.param != null) {
      if (c.param.length > 0)
        dest = c.param[0];
      if (c.param.length > 1)
        ask = c.param[1] != 0;
      if (c.param.length > 2)
        scheme = c.param[2];
    }
    FAPIMessage msg = agent.createMessage(ACLMessage.REQUEST, rng, Ranging.BEACON);
    msg.add("destination", dest);
    msg.add("tx-beacon", 1);
    if (ask) msg.add("req-beacon", 1);
    if (scheme != 0) msg.add("scheme", scheme);
    return sendAndCheckAck(msg);
  }

  @ATCmd("AT~RREQ=dest[,scheme] - request range from another node")
  public boolean REQz(ATCommand c) {
    if (c.param == null || c.param.length < 1 || c.param.length > 2)
      return false;
    int dest = c.param[0];
    FAPIMessage msg = agent.createMessage(ACLMessage.REQUEST, rng, Ranging.BEACON);
    msg.add("destination", dest);
    msg.add("req-beacon", 1);
    if (c.param.length > 1) msg.add("scheme", c.param[1]);
    return sendAndCheckAck(msg);
  }

  @ATCmd("AT~RCLR[=node] - forget synchronization data for another modem")
  public boolean CLRz(ATCommand c) {
    if (c.param != null && c.param.length > 1)
      return false;
    int node = 0;
    if (c.param != null && c.param.length == 1) // clear a single node only
      node = c.param[0];
    FAPIMessage msg = agent.createMessage(ACLMessage.REQUEST, rng, Ranging.CLEAR);
    // Node 0 is left out, and the agent's default of 0 then clears all nodes.
    if (node != 0)
      msg.add("node", node);
    return sendAndCheckAck(msg);
  }

  @ATCmd("AT~RSYNC.node? - display synchronization data for another modem")
  public boolean SYNC_(ATCommand c) {
    if (!c.line.endsWith("?"))
      return false;
    // Skips the 9 characters of "AT~RSYNC." and drops the trailing "?", so "AT~RSYNC.12?" gives
    // "12".
    String nodeStr = c.line.substring(9,c.line.length()-1);
    int node;
    try {
      node = Integer.parseInt(nodeStr);
      if (node <= 0 || node > 255)
        return false;
    } catch (NumberFormatException ex) {
      return false;
    }
    FAPIMessage msg = agent.createMessage(ACLMessage.QUERY_IF, rng);
    msg.add("node", node);
    FAPIMessage reply = agent.request(msg, timeout);
    if (reply == null) return false;
    // CONFIRM carries the offset; DISCONFIRM means none is known; anything else, including a
    // refusal while disabled, fails.
    switch (reply.getPerformative()) {
      case ACLMessage.CONFIRM:
        output("~RSYNC="+node+","+reply.getAsLong("time-offset"));
        break;
      case ACLMessage.DISCONFIRM:
        output("~RSYNC="+node+",none");
        break;
      default:
        return false;
    }
    return true;
  }

  @Override
  @ATNtf("~RSYNC=node,ofs - time offset to another modem (us)\n~RRANGE=node,range - estimated range to another modem (m)")
  protected boolean processNotification(FAPIMessage msg) {
    // Returning false leaves notifications from other senders to other handlers.
    if (!(msg.getSender().equals(rng))) return false;
    String type = msg.get("type");
    if (type.equals("SYNC"))
      output("~RSYNC="+msg.get("node")+","+msg.get("time-offset"));
    else if (type.equals("RANGE"))
      output("~RRANGE="+msg.get("node")+","+msg.get("range"));
    return true;
  }

}
