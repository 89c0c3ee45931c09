/*
 * Estimates ranges to other nodes and tracks each node's clock offset from this node. A SYNC
 * request calls doSync, which sends a one-byte sync packet through the link layer and keeps its
 * transmit time in t1. The peer answers with its receive time, and handleRxPacket turns the four
 * timestamps into a range and an offset. It stores the offset in nodeTimeOfs, publishes it on the
 * notification topic and sends it back to the peer through the MAC. Overheard notifications
 * between two other nodes pass known offsets on to a third node. Once an offset is stored, every
 * timestamped link packet from that node also yields a one-way range in extractRangeInfo.
 */
package org.zaldalor.modem.link;

import jade.core.AID;
import jade.lang.acl.ACLMessage;

import org.zaldalor.modem.FAPIAgent;
import org.zaldalor.modem.FAPIMessage;
import org.zaldalor.modem.InputPDU;
import org.zaldalor.modem.OutputPDU;

/**
 * Ranging agent that synchronizes clocks with other nodes and estimates ranges to them.
 *
 * @composed 1 - 1 jade.core.AID
 */
public class Ranging extends FAPIAgent {

  // reserved protocol number for this agent
  public static final int PROTOCOL = 1;

  // topic names
  public static final String NOTIFICATIONS = "rng-ntf";

  // message types
  public static final String SYNC = "sync";
  public static final String BEACON = "beacon";
  public static final String CLEAR = "clear";

  // internal messages
  private final int SYNC_REQ = 1;
  private final int SYNC_RSP = 2;
  private final int SYNC_NTF = 3;
  private final int BEACON_REQ = 4;

  // aids we interact with
  private AID link;     // link layer for ranging, default: "lnk"
  private AID mac;      // mac layer for sync packets, default: "mac"
  private AID notify;   // topic for notifications, default: "rng-ntf"

  // configurable options
  private long timeout;         // default: 1000 ms
  private int soundSpeed;       // default: 1540 m/s
  private long timeOfs;         // default: 1219 us
  /**
   * Indexed by node address 1 to 255; null means no offset is known. An entry is the peer's clock
   * minus this node's clock in microseconds, so local time plus the entry gives the peer's time.
   */
  private Long nodeTimeOfs[] = new Long[256];
  /**
   * Transmit time of the last sync request, written by doSync and read when a sync response
   * arrives; a second sync before the response replaces it.
   */
  private long t1;              // internal
  private boolean enable = true;
  private float minRange;       // default: -10 m
  private float maxRange;       // default: 3000 m

  @Override
  public void setup() {
    super.setup();
    info("$Id: Ranging.java 7507 2011-05-28 15:15:40Z DevUserOne $");
    // Link notifications arrive through this topic and are filtered by sender in handleMessage.
    subscribeTopic("lnk-ntf");
    notify = getTopic(NOTIFICATIONS);
    link = new AID(getAgentProperty("lnk", "lnk"), false);
    mac = new AID(getAgentProperty("mac", "mac"), false);
    timeout = getAgentProperty("timeout", 1000);
    soundSpeed = getAgentProperty("sound-speed", 1540);
    minRange = getAgentProperty("min-range", -10);
    maxRange = getAgentProperty("max-range", 3000);
    timeOfs = getAgentProperty("time-ofs", 1219);
  }

  @Override
  protected void handleMessage(FAPIMessage msg) {
    switch (msg.getPerformative()) {
      case ACLMessage.INFORM:
        // While ranging is disabled, or when the sender is not the configured link agent, link
        // notifications are dropped.
        if (enable && msg.getSender().equals(link)) {
          int protocol = msg.getAsInteger("protocol", 0);
          String type = msg.get("type");
          if (protocol == PROTOCOL) {
            if (type.equals("RX.PKT"))
              handleRxPacket(msg);
            else if (type.equals("RX.PKT.SNOOP"))
              handleSnoopRxPacket(msg);
          }
          // Runs for every link notification of any protocol or type; it returns early when
          // timestamps or a stored offset are missing.
          extractRangeInfo(msg);
        }
        break;
      case ACLMessage.REQUEST:
        if (!handleParamRequest(msg)) handleRequest(msg);
        break;
      case ACLMessage.QUERY_IF:
        handleQuery(msg);
        break;
    }
  }

  private void handleRequest(FAPIMessage msg) {
    String action = msg.getContent();
    if (action == null) action = "";
    FAPIMessage rsp = msg.createReply();
    // Every request fails while ranging is disabled.
    if (!enable) {
      rsp.setPerformative(ACLMessage.FAILURE);
    } else {
      // Unknown actions stay NOT_UNDERSTOOD; each known action starts at FAILURE and is raised to
      // AGREE only on success.
      rsp.setPerformative(ACLMessage.NOT_UNDERSTOOD);
      if (action.equals(Ranging.SYNC)) {
        rsp.setPerformative(ACLMessage.FAILURE);
        if (doSync(msg))
          rsp.setPerformative(ACLMessage.AGREE);
      } else if (action.equals(Ranging.BEACON)) {
        rsp.setPerformative(ACLMessage.FAILURE);
        int txBeacon = msg.getAsInteger("tx-beacon", 0);
        int reqBeacon = msg.getAsInteger("req-beacon", 0);
        // At least one of the two flags must be set. tx-beacon alone sends an empty payload with a
        // time-stamp request, and req-beacon adds the one-byte beacon request.
        if (txBeacon + reqBeacon > 0) {
          int dst = msg.getAsInteger("destination", 0);
          int scheme = msg.getAsInteger("scheme", 0);
          byte[] buf = null;
          if (reqBeacon != 0) {
            buf = new byte[1];
            buf[0] = BEACON_REQ;
          }
          if (transmit(mac, dst, scheme, txBeacon, buf, false) == 0)
            rsp.setPerformative(ACLMessage.AGREE);
        }
      } else if (action.equals(Ranging.CLEAR)) {
        int node = msg.getAsInteger("node", 0);
        rsp.setPerformative(ACLMessage.AGREE);
        // Node 0, which is also the value when the field is absent, clears every entry; negative
        // or out-of-range nodes fail.
        if (node > 0 && node < nodeTimeOfs.length) {
          nodeTimeOfs[node] = null;
        }
        else if (node == 0) {
          for (int i = 0; i < nodeTimeOfs.length; i++) {
            nodeTimeOfs[i] = null;
          }
        } else {
          rsp.setPerformative(ACLMessage.FAILURE);
        }
      }
    }
    send(rsp);
  }

  private void handleQuery(FAPIMessage msg) {
    FAPIMessage rsp = msg.createReply();
    rsp.setPerformative(ACLMessage.FAILURE);
    int node = msg.getAsInteger("node", 0);
    // Node 0 cannot be queried. DISCONFIRM means no offset is known; CONFIRM carries it.
    if (node > 0 && node < 256) {
      rsp.add("node", node);
      if (nodeTimeOfs[node] == null) {
        rsp.setPerformative(ACLMessage.DISCONFIRM);
      } else {
        rsp.setPerformative(ACLMessage.CONFIRM);
        rsp.add("time-offset", nodeTimeOfs[node].longValue());
      }
    }
    send(rsp);
  }

  private void handleRxPacket(FAPIMessage msg) {
    byte[] buf = msg.getData();
    if (buf == null || buf.length == 0)
      return;
    InputPDU pdu = new InputPDU(buf);
    int type = pdu.read8u();
    int peer = msg.getAsInteger("source", 0);
    int scheme = msg.getAsInteger("scheme", 0);
    long time = msg.getAsLong("time", 0L);
    switch (type) {
      case SYNC_REQ: // a sync request
        info("Sync request from node "+peer);
        // The reply carries our receive time of the request and asks for a transmit time stamp, so
        // the requester sees it as time48.
        if (peer>0 && peer<=255) {
            OutputPDU opdu = new OutputPDU(7);
            opdu.write8(SYNC_RSP);
            opdu.write48(time);
            transmit(link, peer, scheme, 1, opdu.toByteArray(), false);
        }
        break;
      case SYNC_RSP: // a sync reply with timing data
        info("Sync response from node "+peer);
        long t2 = pdu.read48u();
        long t3 = msg.getAsLong("time48", 0L);
        long t4 = time;
        // Example with timeOfs 1219 and 1540 m/s: t1=1000000, t2=1503219, t3=1600000, t4=1103219
        // gives 503219 - 496781 - 2438 = 4000 us round trip, times 0.00077 = 3.08 m.
        float range = soundSpeed/2000000.0f*((t2-t1+(t4-t3)-2*timeOfs));
        // The equal leg delays cancel, leaving the peer-minus-local offset; the example gives
        // (503219 + 496781)/2 = 500000 us.
        long dt = ((t2-t1-(t4-t3))/2);
        info("range = "+range+" m");
        info("dt = "+dt+" us");
        if (peer>0 && peer<=255) {
          // A range outside the limits discards the offset as well, so nothing is stored or sent.
          if (range<minRange || range>maxRange)
            info("range out of limit, ignored sync results");
          else {
            nodeTimeOfs[peer] = new Long(dt);
            sendSyncNtf(peer, dt);
            // transmit clock ofs and range to other node
            OutputPDU opdu = new OutputPDU(9);
            opdu.write8(SYNC_NTF);
            // The peer's offset to us is the negation, and the 9-byte payload is type, 48-bit
            // offset and 16-bit range.
            opdu.write48(-dt);
            opdu.write16(Math.round(10*range)); // units of 0.1 m
            transmit(mac, peer, scheme, 0, opdu.toByteArray(), false);
          }
        }
        break;
      case SYNC_NTF: // a sync notification that may also give range
        info("Sync notification from node "+peer);
        dt = pdu.read48();
        // one passed on from a snooped notification carries no range
        range = (buf.length < 9) ? Float.NaN : pdu.read16() / 10.0f; // units of 0.1 m
        info("dt = "+dt+" us");
        info("range = "+range+" m");
        if (peer>0 && peer<=255) {
          sendSyncNtf(peer, dt);
          if (!Float.isNaN(range)) sendRangeNtf(peer, range);
          // Unlike the response path, the received range is not checked against minRange or
          // maxRange.
          nodeTimeOfs[peer] = new Long(dt);
        }
        break;
      case BEACON_REQ: // beacon request - send a response beacon
        info("Beacon request from node "+peer);
        // The answer is an empty time-stamped beacon, queued through the MAC.
        if (peer>0 && peer<=255)
          transmit(mac, peer, scheme, 1, null,false);
        break;
      default:
    }
  }

  private void handleSnoopRxPacket(FAPIMessage msg) {
    byte[] buf = msg.getData();
    if (buf == null || buf.length == 0)
      return;
    InputPDU pdu = new InputPDU(buf);
    int type = pdu.read8u();
    // Only sync notifications are of interest, since their payload offset is the sender's clock
    // minus the destination's.
    if (type != SYNC_NTF)
      return;
    int from = msg.getAsInteger("source", 0);
    int to = msg.getAsInteger("destination", 0);
    int scheme = msg.getAsInteger("scheme", 0);
    info("Sync notification from node "+from+" to "+to);
    long dt = pdu.read48();
    info("dt = "+dt+" us");
    if (from<=0 || to<=0 || from>255 || to>255)
      return;
    // An offset is derived only when exactly one end is known. Example: nodeTimeOfs[to]=200 with
    // payload -50 stores 150 for from; when both or neither are known nothing happens.
    if (nodeTimeOfs[from]==null && nodeTimeOfs[to]!=null) {
      dt += nodeTimeOfs[to];
      nodeTimeOfs[from] = new Long(dt);
      sendSyncNtf(from, dt);
      OutputPDU opdu = new OutputPDU(7);
      opdu.write8(SYNC_NTF);
      opdu.write48(-dt);
      transmit(mac, from, scheme, 0, opdu.toByteArray(), false);
    } else if (nodeTimeOfs[from]!=null && nodeTimeOfs[to]==null) {
      // The known from offset minus the from-minus-to payload leaves the destination's offset to
      // this node.
      dt = nodeTimeOfs[from]-dt;
      nodeTimeOfs[to] = new Long(dt);
      sendSyncNtf(to, dt);
      OutputPDU opdu = new OutputPDU(7);
      opdu.write8(SYNC_NTF);
      opdu.write48(-dt);
      transmit(mac, to, scheme, 0, opdu.toByteArray(), false);
    }
  }

  private void extractRangeInfo(FAPIMessage msg) {
    // This local t1 shadows the field, so the sync state is left untouched.
    long t1 = 0, t4;

    // extract relevant time stamps
    Long tstamp = msg.getAsLong("time");
    if (tstamp == null)
      return;
    int src = msg.getAsInteger("source", 0);
    if (nodeTimeOfs[src] == null)
      return;
    // Converts the local receive time into the sender's clock so it can be compared with the
    // sender's transmit time.
    t4 = tstamp + nodeTimeOfs[src];
    Long time = msg.getAsLong("time48");
    if (time != null) {
      t1 = time;
    } else {
      time = msg.getAsLong("time16");
      if (time == null)
        return;
      t1 = time;
      // Only the low part of the transmit time is sent, and n picks the multiple of 4194304 us
      // that puts t1 nearest t4. Example: t4=10000000 with 1600000 gives n=2 and t1=9988608, so
      // the range is 1540*10173/1e6 = 15.67 m.
      long p = 0x400000;
      long n = Math.round(((double)(t4-t1))/((double)p));
      t1 += n*p;
    }

    // compute range
    float range = soundSpeed*(t4-t1-timeOfs)/1000000.0f;
    info("range to node "+src+" = "+range+" m");
    if (range<minRange || range>maxRange)
      info("range out of limit, ignored");
    else
      sendRangeNtf(src, range);
  }

  @Override
  protected int setParam(int param, int value) {
    switch (param) {
      case RangingParam.SOUNDSPEED:
        soundSpeed = value;
        break;
      case RangingParam.ENABLE:
        // Values other than 0 or 1 leave the state unchanged, and the current state is returned.
        if (value == 0) enable = false;
        else if (value == 1) enable = true;
        value = (enable ? 1 : 0);
        break;
      default:
        return -1;
    }
    return value;
  }

  @Override
  protected int getParam(int param) {
    // Unknown parameters report -1.
    int value = -1;
    switch (param) {
      case RangingParam.SOUNDSPEED:
        value = soundSpeed;
        break;
      case RangingParam.ENABLE:
        value = (enable ? 1 : 0);
        break;
    }
    return value;
  }

  private boolean doSync(FAPIMessage msg) {
    int dst = msg.getAsInteger("destination", 0);
    int scheme = msg.getAsInteger("scheme", 0);
    byte[] pdu = new byte[1];
    pdu[0] = SYNC_REQ;
    // The transmit time comes from the link's confirmation; a negative result means refusal or
    // timeout.
    t1 = transmit(link, dst, scheme, 0, pdu, true);
    if (t1<0)
        return false;
    return true;
  }

  /**
   * Returns -1 when the request is refused or times out and 0 on agreement. When txtime is set it
   * instead returns the confirmed transmit time, or -1 if none arrives.
   */
  private long transmit(AID aid, int dst, int scheme, int tstamp, byte[] data, boolean txtime) {
    FAPIMessage req = createMessage(ACLMessage.REQUEST, aid);
    req.add("destination", dst);
    req.add("protocol", PROTOCOL);
    if (scheme != 0)
      req.add("scheme", scheme);
    if (tstamp != 0)
      req.add("time-stamp", tstamp);
    // Beacons carry no payload, so null becomes an empty array before it is attached.
    if (data == null)
      data = new byte[0];
    req.setData(data);
    FAPIMessage reply = request(req, timeout);
    if (reply != null && reply.getPerformative() == ACLMessage.AGREE) {
      if (txtime) {
        // The confirmation is a second reply in the same conversation, so a sync can wait up to
        // twice the timeout.
        ACLMessage acnf = blockingReceive(replyFor(req), timeout);
        if (acnf == null) return -1;
        FAPIMessage cnf = new FAPIMessage(acnf);
        return cnf.getAsLong("time", -1L);
      }
      return 0L;
    }
    return -1;
  }

  private void sendSyncNtf(int peer, long ofs) {
    FAPIMessage ntf = createMessage(ACLMessage.INFORM, notify);
    ntf.add("type", "SYNC");
    ntf.add("node", peer);
    ntf.add("time-offset", ofs);
    send(ntf);
  }

  private void sendRangeNtf(int peer, float range) {
    FAPIMessage ntf = createMessage(ACLMessage.INFORM, notify);
    ntf.add("type", "RANGE");
    ntf.add("node", peer);
    // Rounds to centimetres, so 3.084 m becomes 3.08.
    ntf.add("range", Math.round(100*range)/100.0); // round to cms
    send(ntf);
  }

}
