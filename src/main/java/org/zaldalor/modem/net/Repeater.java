/*
 * Repeats selected packets from the link layer by re-sending them through a MAC agent. setup reads
 * the peer agent names, timeout, flags and filter lists, then asks the link agent to enable
 * snooping. handleMessage accepts only INFORMs from the link agent and passes snooped packets and
 * broadcast receptions to repeatIfAllowed. repeatIfAllowed applies the broadcast, ranging and
 * allow/deny checks in turn and, if all pass, sends a REQUEST carrying the original header fields
 * and payload to the MAC agent.
 */
package org.zaldalor.modem.net;

import jade.core.AID;
import jade.lang.acl.ACLMessage;

import java.util.HashSet;
import java.util.Set;

import org.zaldalor.modem.FAPIAgent;
import org.zaldalor.modem.FAPIMessage;
import org.zaldalor.modem.link.Link;
import org.zaldalor.modem.link.LinkParam;

/**
 * Agent for repeating packets heard.
 */
public class Repeater extends FAPIAgent {

  private AID link;
  private AID mac;
  private long timeout;
  private boolean bcast;
  private boolean ranging;
  private Set<Integer> schemeAllow;
  private Set<Integer> schemeDeny;
  private Set<Integer> srcAllow;
  private Set<Integer> srcDeny;
  private Set<Integer> dstAllow;
  private Set<Integer> dstDeny;
  private Set<Integer> protoAllow;
  private Set<Integer> protoDeny;

  @Override
  public void setup() {
    super.setup();

    info("$Id $");
    subscribeTopic("lnk-ntf");
    link = new AID(getAgentProperty("lnk", "lnk"), false);
    mac = new AID(getAgentProperty("mac", "mac"), false);
    timeout = getAgentProperty("timeout", 1000);
    // A nonzero property enables the option; the default of 0 leaves broadcast and ranging packets
    // unrepeated.
    bcast = getAgentProperty("broadcast", 0) != 0;
    ranging = getAgentProperty("ranging", 0) != 0;
    info("Repeat broadcast: "+bcast+", ranging: "+ranging);

    // Each list stays null when its property is absent, which disables that check; allow sets pass
    // only listed values and deny sets reject listed ones.
    schemeAllow = str2set(getAgentProperty("scheme-allow", null));
    schemeDeny = str2set(getAgentProperty("scheme-deny", null));
    srcAllow = str2set(getAgentProperty("src-allow", null));
    srcDeny = str2set(getAgentProperty("src-deny", null));
    dstAllow = str2set(getAgentProperty("dst-allow", null));
    dstDeny = str2set(getAgentProperty("dst-deny", null));
    protoAllow = str2set(getAgentProperty("proto-allow", null));
    protoDeny = str2set(getAgentProperty("proto-deny", null));

    // Must run after link and timeout are assigned, since setLinkParam uses both; its result is
    // ignored, so setup carries on even if the link refuses or does not answer.
    setLinkParam(LinkParam.SNOOP, 1);
  }

  @Override
  protected void handleMessage(FAPIMessage msg) {
    if (msg.getPerformative() == ACLMessage.INFORM && msg.getSender().equals(link)) {
      String type = msg.get("type");
      // Snooped packets are always candidates, but a plain reception is considered only when it
      // was addressed to the broadcast destination, so unicast packets for this node are not
      // repeated.
      if (type.equals("RX.PKT.SNOOP"))
        repeatIfAllowed(msg);
      else if (type.equals("RX.PKT") && msg.getAsInteger("destination").intValue() == Link.BROADCAST_ADDR)
        repeatIfAllowed(msg);
    }
  }

  private void repeatIfAllowed(FAPIMessage msg) {
    int scheme = msg.getAsInteger("scheme");
    int src = msg.getAsInteger("source");
    int dst = msg.getAsInteger("destination");
    int proto = msg.getAsInteger("protocol");

    // destination 0 is broadcast
    if (!bcast && dst == Link.BROADCAST_ADDR) return;
    // With ranging off, any packet carrying a time48 field, or else a time16 field, is dropped.
    if (!ranging) {
      Long time = msg.getAsLong("time48");
      if (time == null) time = msg.getAsLong("time16");
      if (time != null) return;
    }

    // A value must be in its allow set, when one exists, and not in its deny set; the destination
    // lists are skipped for broadcast packets, which were already gated by bcast.
    if (schemeAllow != null && !schemeAllow.contains(scheme)) return;
    if (schemeDeny != null && schemeDeny.contains(scheme)) return;
    if (srcAllow != null && !srcAllow.contains(src)) return;
    if (srcDeny != null && srcDeny.contains(src)) return;
    if (dstAllow != null && dst != Link.BROADCAST_ADDR && !dstAllow.contains(dst)) return;
    if (dstDeny != null && dst != Link.BROADCAST_ADDR && dstDeny.contains(dst)) return;
    if (protoAllow != null && !protoAllow.contains(proto)) return;
    if (protoDeny != null && protoDeny.contains(proto)) return;

    byte[] data = msg.getData();
    // A missing payload becomes an empty array so the log line and setData both see a valid
    // length.
    if (data == null) data = new byte[0];
    log.fine("Repeating packet from "+src+" to "+dst+" proto "+proto+" length "+data.length);
    // The repeat keeps the original source, destination, protocol and scheme rather than
    // substituting this node's values.
    FAPIMessage req = createMessage(ACLMessage.REQUEST, mac);
    req.add("source", src);
    req.add("destination", dst);
    req.add("protocol", proto);
    req.add("scheme", scheme);
    req.setData(data);
    send(req);
  }

  /**
   * Sends a set request to the link agent and waits up to timeout; returns the value from an
   * INFORM reply, or -1 on no reply or any other performative.
   */
  private int setLinkParam(int parameter, int value) {
    FAPIMessage req = createMessage(ACLMessage.REQUEST, link, "set");
    req.add("parameter", parameter);
    req.add("value", value);
    FAPIMessage reply = request(req, timeout);
    if (reply == null || reply.getPerformative() != ACLMessage.INFORM) return -1;
    return reply.getAsInteger("value");
  }

  /**
   * Turns a comma-separated list such as " 3, 5,x" into {3, 5}, logging a warning for "x"; null
   * input gives null.
   */
  private Set<Integer> str2set(String str) {
    if (str == null) return null;
    String[] strset = str.split(",");
    // A string made only of commas splits to an empty array and yields null, meaning no filter.
    if (strset.length == 0) return null;
    Set<Integer> intset = new HashSet<Integer>();
    for (String s:strset) try {
      Integer i = new Integer(s.trim());
      intset.add(i);
    } catch (NumberFormatException ex) {
      warning("Bad entry in set: ["+s+"]");
    }
    return intset;
  }


}
