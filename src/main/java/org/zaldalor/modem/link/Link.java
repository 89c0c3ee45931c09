/*
 * Runs the link layer between clients and the phy agent. REQUEST messages with data become
 * LinkPacket frames sent to the phy, and REQUEST messages without data set or get link parameters.
 * Phy INFORM notifications drive reception and transmit confirmation. Untimed sends wait in
 * pendingTx by phy packet id until a TX.PKT.TIME notification confirms them or a cleanup timer
 * clears the phy; at most one timed send is held in pendingTimedTx, and it waits until pendingTx
 * is empty. Receive times from RX.PKT.TIME are kept in rxTime and attached to the RX.PKT
 * notifications published on the lnk-ntf topic.
 */
package org.zaldalor.modem.link;

import jade.core.AID;
import jade.core.Agent;
import jade.core.behaviours.WakerBehaviour;
import jade.lang.acl.ACLMessage;

import java.util.HashMap;
import java.util.Map;

import org.zaldalor.modem.FAPIAgent;
import org.zaldalor.modem.FAPIMessage;
import org.zaldalor.modem.Modem;
import org.zaldalor.modem.phy.ModemParam;
import org.zaldalor.modem.phy.SchemeParam;

/**
 * Link layer agent.
 */
public class Link extends FAPIAgent {
  
  public static final int PROTOCOL = 0;

  /**
   * Topic on which received-packet and bad-packet notifications are published; LinkCommands
   * subscribes to it.
   */
  public static final String NOTIFICATIONS = "lnk-ntf";
  
  // built-in addresses
  public static final int BROADCAST_ADDR = 0;
  
  /**
   * 16-bit time stamps count 64 us units, so they wrap every 65536*64 = 4,194,304 us; a received
   * time16 of 25180 is reported as 25180*64 = 1,611,520.
   */
  public static final long TIME16_MULT = 64;          // usec
  
  private AID phy;
  private AID notify;
  private int myAddr;
  private long timeout;
  /**
   * How long a stored receive time waits for its packet before RxCleanupBehaviour drops it.
   */
  private long rxClockNtfTimeout;
  /**
   * Wait for a TX clock notification before the phy is cleared; for timed sends timedTxDelay is
   * added to it.
   */
  private long txClockNtfTimeout;
  /**
   * Delay from the current phy clock to the timed trigger; it is added as is to the waker timeout
   * and multiplied by 1000 before being added to the phy clock.
   */
  private long timedTxDelay;
  /**
   * Added only to the stamp written into the packet, never to the trigger time itself.
   */
  private long txOfs;
  
  // states
  private Map<Long,Long> rxTime = new HashMap<Long,Long>();
  /**
   * Maps the phy packet id to the client's original request, so the CONFIRM or FAILURE reply goes
   * back to that client.
   */
  private Map<Long,FAPIMessage> pendingTx = new HashMap<Long,FAPIMessage>();
  /**
   * While this is set, handleTx answers every data request, timed or not, with FAILURE.
   */
  private FAPIMessage pendingTimedTx = null;
  private boolean pendingTimedTx16;
  /**
   * Phy id of the accepted timed packet, or -1 while none; a TX clock notification with this id
   * completes the timed send.
   */
  private long pendingTimedTxNtf = -1;
  private TimedTxCleanupBehaviour pendingTimedTxCleanup = null;
  
  // system status
  private int defaultScheme = 1;
  /**
   * Gates both transmission and the handling of every phy notification.
   */
  private boolean enable = false;
  private boolean rxEnable = false;
  /**
   * CRC mode, kept within 0..2 by the set handler and passed to LinkPacket for both encoding and
   * decoding.
   */
  private int crc = 1;
  private boolean snoop = false;
  
  // cached system parameters
  private boolean autoTRSwitch;
  
  // internal behaviours
  
  private class RxCleanupBehaviour extends WakerBehaviour {
    
    private Long seq;
    
    public RxCleanupBehaviour(Agent agent, long timeout, Long seq) {
      super(agent, timeout);
      this.seq = seq;
    }
    
    /**
     * Dropping the entry keeps rxTime from holding times whose packet never arrives; a packet
     * decoded after this gets no time.
     */
    @Override
    protected void onWake() {
      rxTime.remove(seq);
    }
    
  }
  
  /**
   * Fires after txClockNtfTimeout for a phy-accepted untimed send; if that packet is still
   * unconfirmed, the whole phy is cleared, which fails every untimed request still pending, not
   * only this one.
   */
  private class TxCleanupBehaviour extends WakerBehaviour {
    
    private Long seq;
    
    public TxCleanupBehaviour(Agent agent, long timeout, Long seq) {
      super(agent, timeout);
      this.seq = seq;
    }
    
    @Override
    protected void onWake() {
      if (pendingTx.containsKey(seq))
        clearPhy();
    }
    
  }
  
  /**
   * Fails the held timed send and undoes its phy settings. clearPhy and handleTxClockNtf also
   * build one with timeout 0 and call onWake directly when a re-send cannot be started.
   */
  private class TimedTxCleanupBehaviour extends WakerBehaviour {
    
    /**
     * Holds the autoTRSwitch value in force when TRSW_MODE was changed, so the restore matches
     * that change.
     */
    private boolean autoTRSwitch;
    
    public TimedTxCleanupBehaviour(Agent agent, long timeout, boolean autoTRSwitch) {
      super(agent, timeout);
      this.autoTRSwitch = autoTRSwitch;
    }
    
    @Override
    protected void onWake() {
      if (pendingTimedTx == null) return;
      FAPIMessage msg = pendingTimedTx;
      // pendingTimedTx is cleared before clearPhy runs below, so clearPhy does not try to send
      // this packet again.
      pendingTimedTx = null;
      pendingTimedTxNtf = -1;
      pendingTimedTxCleanup = null;
      warning("Packet transmission failed");
      FAPIMessage fail = msg.createReply();
      fail.setPerformative(ACLMessage.FAILURE);
      send(fail);
      clearPhy();
      // restore the phy settings changed for the timed transmission
      setPhyParam(msg.getAsInteger("scheme").intValue(), SchemeParam.TX_TRIG, 0);
      if (autoTRSwitch) setPhyParam(ModemParam.TRSW_MODE, 2);
      setPhyParam(ModemParam.RX_ENABLE, rxEnable ? 2 : 0);
    }
    
  }
  
  // Agent methods --------------------------------------------------------------------------------
  
  @Override
  public void setup() {
    super.setup();
    info("$Id: Link.java 7907 2011-08-26 18:11:54Z devuser $");
    // get topics
    subscribeTopic("phy-ntf");
    notify = getTopic(NOTIFICATIONS);
    phy = new AID(getAgentProperty("phy", "phy"), false);
    myAddr = getAgentProperty("address", Modem.getAddress());
    // Defaults apply when the agent property is absent; the address falls back to the modem-wide
    // address.
    timeout = getAgentProperty("timeout", 1000);
    rxClockNtfTimeout = getAgentProperty("rx-clock-ntf-timeout", 2000);
    txClockNtfTimeout = getAgentProperty("tx-clock-ntf-timeout", 2000);
    timedTxDelay = getAgentProperty("timed-tx-delay", 1500);
    txOfs = getAgentProperty("tx-ofs", 157);
  }
  
  @Override
  protected void handleMessage(FAPIMessage msg) {
    // Performatives other than REQUEST and INFORM are ignored, as are INFORMs while disabled or
    // not from the phy.
    switch (msg.getPerformative()) {
      case ACLMessage.REQUEST:
        if (msg.containsData()) handleTx(msg);
        else handleRequest(msg);
        break;
      case ACLMessage.INFORM:
        if (!enable) break;
        if (!msg.getSender().equals(phy)) break;
        String type = msg.get("type");
        if (type.equals("RX.PKT"))
          handleRxPacket(msg);
        else if (type.equals("RX.PKT.TIME"))
          handleRxClockNtf(msg);
        else if (type.equals("TX.PKT.TIME"))
          handleTxClockNtf(msg);
        break;
    }
  }
  
  // internal methods -----------------------------------------------------------------------------
  
  private void handleTx(FAPIMessage msg) {
    // The reply starts as FAILURE and becomes AGREE only once a send is started or deferred; it is
    // sent in every case, including when the link is disabled.
    FAPIMessage rsp = msg.createReply();
    rsp.setPerformative(ACLMessage.FAILURE);
    if (enable && (pendingTimedTx == null)) {
      int tstamp = msg.getAsInteger("time-stamp", 0);
      // 1: 48-bit time stamp, 2: 16-bit time stamp
      if ((tstamp == 1) || (tstamp == 2)) {
        // Clearing before pendingTimedTx is set lets clearPhy fail the untimed packets still
        // pending without starting this timed send itself.
        setPhyParam(ModemParam.RX_ENABLE, 0);
        clearPhy();
        pendingTimedTx = msg;
        pendingTimedTx16 = (tstamp == 2);
        rsp.setPerformative(ACLMessage.AGREE);
        // The timed send starts now only if pendingTx is empty, which a successful clear leaves
        // it; otherwise handleTxClockNtf starts it after the last untimed confirmation, and the
        // client already has its AGREE.
        if (pendingTx.isEmpty() && !doTimedTx()) {
          pendingTimedTx = null;
          pendingTimedTxNtf = -1;
          pendingTimedTxCleanup = null;
          // the receiver, switched off above, is turned back on
          setPhyParam(ModemParam.RX_ENABLE, rxEnable ? 2 : 0);
          warning("Packet transmission failed");
          rsp.setPerformative(ACLMessage.FAILURE);
        }
      } else if (doTx(msg))
        rsp.setPerformative(ACLMessage.AGREE);
      else
        warning("Packet transmission failed");
    }
    send(rsp);
  }
  
  private void handleRequest(FAPIMessage msg) {
    String action = msg.getContent();
    if (action == null) action = "";
    FAPIMessage rsp = msg.createReply();
    // Content other than set or get is answered NOT_UNDERSTOOD.
    rsp.setPerformative(ACLMessage.NOT_UNDERSTOOD);
    if (action.equals("set")) {
      int param = msg.getAsInteger("parameter");
      int value = msg.getAsInteger("value");
      boolean err = false;
      switch (param) {
        case LinkParam.ENABLE:
          // A value other than 0 or 1 keeps enable unchanged, but rxEnable is still reset to it
          // and the clock-notification and receive settings are sent to the phy again; the reply
          // reports the state in force.
          if (value == 0) enable = false;
          else if (value == 1) enable = true;
          rxEnable = enable;
          value = enable ? 1 : 0;
          // autoTRSwitch is read from the phy again each time the link is enabled.
          if (enable) loadPhyParams();
          setPhyParam(ModemParam.CLOCK_NTF, value);
          // RX_ENABLE takes 2 to enable reception and 0 to disable it.
          setPhyParam(ModemParam.RX_ENABLE, 2*value);
          clearPhy();
          break;
        case LinkParam.DEF_SCHEME:
          // A non-positive value keeps the current scheme, so setting 0 while 1 is in use replies
          // 1.
          if (value > 0) defaultScheme = value;
          value = defaultScheme;
          break;
        case LinkParam.RX_ENABLE:
          if (value == 0) rxEnable = false;
          else if (value == 1) rxEnable = true;
          value = rxEnable ? 1 : 0;
          setPhyParam(ModemParam.RX_ENABLE, 2*value);
          break;
        case LinkParam.CRC:
          if ((value >= 0) && (value <= 2)) crc = value;
          value = crc;
          break;
        case LinkParam.SNOOP:
          if (value == 0) snoop = false;
          else if (value == 1) snoop = true;
          value = snoop ? 1 : 0;
          break;
        case LinkParam.ADDR:
          // ADDR and TSTX_DELAY take any value, which is echoed back unchanged.
          myAddr = value;
          break;
        case LinkParam.TSTX_DELAY:
          timedTxDelay = value;
          break;
        default:
          err = true;
          break;
      }
      if (err)
        rsp.setPerformative(ACLMessage.FAILURE);
      else {
        rsp.setPerformative(ACLMessage.INFORM);
        rsp.setContent("set");
        rsp.add("parameter", param);
        rsp.add("value", value);
      }
    } else if (action.equals("get")) {
      int param = msg.getAsInteger("parameter");
      // -1 marks an unknown parameter; any value still negative after the switch is answered with
      // FAILURE.
      long value = -1;
      switch (param) {
        case LinkParam.ENABLE:
          value = enable ? 1 : 0;
          break;
        case LinkParam.DEF_SCHEME:
          value = defaultScheme;
          break;
        case LinkParam.RX_ENABLE:
          value = rxEnable ? 1 : 0;
          break;
        case LinkParam.CRC:
          value = crc;
          break;
        case LinkParam.SNOOP:
          value = snoop ? 1 : 0;
          break;
        case LinkParam.ADDR:
          value = myAddr;
          break;
        case LinkParam.TSTX_DELAY:
          value = timedTxDelay;
          break;
      }
      if (value < 0)
        rsp.setPerformative(ACLMessage.FAILURE);
      else {
        rsp.setPerformative(ACLMessage.INFORM);
        rsp.setContent("get");
        rsp.add("parameter", param);
        rsp.add("value", value);
      }
    }
    send(rsp);
  }
  
  private void handleRxPacket(FAPIMessage msg) {
    byte[] pkt = msg.getData();
    // Frames shorter than 4 bytes or without a phy id are dropped without any notification.
    if ((pkt == null) || (pkt.length < 4)) return;
    Long seq = msg.getAsLong("id");
    if (seq == null) return;
    // The time comes from an earlier RX.PKT.TIME with the same id; if that has not arrived yet or
    // was already dropped, the notification carries no time.
    Long time = rxTime.get(seq);
    int frameLen = msg.getAsInteger("length");
    LinkPacket linkPkt = new LinkPacket(crc);
    // Decoding uses the frame length reported by the phy; a failure publishes RX.BADPKT with the
    // scheme and, if known, the time.
    if (!linkPkt.decode(pkt, frameLen)) {      
      FAPIMessage ntf = createMessage(ACLMessage.INFORM, notify);
      ntf.add("type", "RX.BADPKT");
      ntf.add("scheme", msg.get("scheme"));
      if (time != null) ntf.add("time", time.longValue());
      send(ntf);
      return;
    }
    int dst = linkPkt.dst;
    // Packets for this address or for broadcast address 0 are published as RX.PKT; all others are
    // published only with snoop on, as RX.PKT.SNOOP.
    boolean isForMe = (dst == myAddr) || (dst == BROADCAST_ADDR);
    if (snoop || isForMe) {
      FAPIMessage ntf = createMessage(ACLMessage.INFORM, notify);
      ntf.add("type", isForMe ? "RX.PKT" : "RX.PKT.SNOOP");
      ntf.add("source", linkPkt.src);
      ntf.add("destination", linkPkt.dst);
      ntf.add("protocol", linkPkt.protocol);
      ntf.add("scheme", msg.get("scheme"));
      if (time != null) ntf.add("time", time.longValue());
      if (linkPkt.time48 != null) ntf.add("time48", linkPkt.time48.longValue());
      if (linkPkt.time16 != null) ntf.add("time16", linkPkt.time16*TIME16_MULT);
      if (linkPkt.data != null && linkPkt.data.length != 0)
        ntf.setData(linkPkt.data);
      send(ntf);
    }
  }
  
  private boolean doTx(FAPIMessage msg) {
    int scheme = msg.getAsInteger("scheme", 0);
    // A missing or non-positive scheme becomes defaultScheme and is written back into the request.
    if (scheme <= 0) {
      scheme = defaultScheme;
      msg.add("scheme", scheme);
    }
    // The frame length is PKTLEN in the scheme's own parameter family.
    int frameLen = getPhyParam(scheme, SchemeParam.PKTLEN);
    if (frameLen < 0) {
      error("Unable to get packet length");
      return false;
    }
    LinkPacket txPkt = new LinkPacket(crc);
    txPkt.src = msg.getAsInteger("source", myAddr);
    txPkt.dst = msg.getAsInteger("destination", BROADCAST_ADDR);
    txPkt.protocol = msg.getAsInteger("protocol", 0);
    txPkt.data = msg.getData();
    byte[] pkt = txPkt.encode(frameLen);
    if (pkt == null) {
      error("Packet encoding failed");
    } else {
      FAPIMessage req = createMessage(ACLMessage.REQUEST, phy, pkt);
      req.add("type", "PKT");
      req.add("lowpri", 0);
      req.add("scheme", scheme);
      req.add("length", frameLen);
      // Only an AGREE counts; its id keys pendingTx so the TX clock notification can find the
      // client's request, and the waker clears the phy if no notification comes in time.
      FAPIMessage reply = request(req, timeout);
      if ((reply != null) && (reply.getPerformative() == ACLMessage.AGREE)) {
        Long id = reply.getAsLong("id");
        pendingTx.put(id, msg);
        addBehaviour(new TxCleanupBehaviour(this, txClockNtfTimeout, id));
        return true;
      }
    }
    return false;
  }
  
  private boolean doTimedTx() {
    FAPIMessage msg = pendingTimedTx;
    int scheme = msg.getAsInteger("scheme", 0);
    // Writing the scheme back matters here: TimedTxCleanupBehaviour and handleTxClockNtf read it
    // from the stored request to reset TX_TRIG.
    if (scheme <= 0) {
      scheme = defaultScheme;
      msg.add("scheme", scheme);
    }
    int frameLen = getPhyParam(scheme, SchemeParam.PKTLEN);
    if (frameLen < 0) {
      error("Unable to get packet length");
      return false;
    }
    LinkPacket txPkt = new LinkPacket(crc);
    txPkt.src = msg.getAsInteger("source", myAddr);
    txPkt.dst = msg.getAsInteger("destination", BROADCAST_ADDR);
    txPkt.protocol = msg.getAsInteger("protocol", 0);
    txPkt.data = msg.getData();
    long time = getCurrentTime();
    if (time < 0) {
      error("Could not get current time");
      return false;
    }
    // With the default delay of 1500, a phy clock of 8,500,000 gives a trigger at 10,000,000.
    time += 1000*timedTxDelay;
    // Integer division truncates, then only the low 16 bits are kept. Example:
    // time+txOfs = 10000157 us gives 156252 ticks, and 156252 & 0xFFFF = 25180.
    if (pendingTimedTx16)
      txPkt.time16 = new Integer((int)(((time+txOfs)/TIME16_MULT) & 0xFFFF));
    else
      txPkt.time48 = new Long(time+txOfs);
    byte[] pkt = txPkt.encode(frameLen);
    if (pkt == null) {
      error("Packet encoding failed");
    } else {
      // The trigger time and phy settings are changed before the packet is handed to the phy.
      setTriggerTime(time);
      // TX_TRIG is set to 4 for the timed send and put back to 0 on confirmation or cleanup.
      // TRSW_MODE goes to 1 here and back to 2.
      setPhyParam(scheme, SchemeParam.TX_TRIG, 4);
      if (autoTRSwitch) setPhyParam(ModemParam.TRSW_MODE, 1);
      // The timeout includes timedTxDelay because sending begins only at the trigger; the defaults
      // give 2000+1500 = 3500.
      TimedTxCleanupBehaviour cleanup = new TimedTxCleanupBehaviour(this,
          txClockNtfTimeout+timedTxDelay, autoTRSwitch);
      FAPIMessage req = createMessage(ACLMessage.REQUEST, phy, pkt);
      req.add("type", "PKT");
      req.add("lowpri", 0);
      req.add("scheme", scheme);
      req.add("length", frameLen);
      FAPIMessage reply = request(req, timeout);
      if ((reply != null) && (reply.getPerformative() == ACLMessage.AGREE)) {
        pendingTimedTxNtf = reply.getAsLong("id", -1L);
        pendingTimedTxCleanup = cleanup;
        addBehaviour(cleanup);
        return true;
      } else cleanup.action();
    }
    return false;
  }
  
  private void loadPhyParams() {
    // True only when the phy reports TRSW_MODE 2; a failed read returns -1 and gives false.
    autoTRSwitch = getPhyParam(ModemParam.TRSW_MODE) == 2;
  }
  
  private int getPhyParam(int parameter) {
    return getPhyParam(0, parameter);
  }
  
  /**
   * Family 0 carries modem-wide parameters; any missing or non-INFORM reply gives -1, which
   * callers read as failure.
   */
  private int getPhyParam(int family, int parameter) {
    FAPIMessage req = createMessage(ACLMessage.REQUEST, phy, "get");
    req.add("family", family);
    req.add("parameter", parameter);
    FAPIMessage reply = request(req, timeout);
    if ((reply != null) && (reply.getPerformative() == ACLMessage.INFORM))
      return reply.getAsInteger("value");
    return -1;
  }
  
  private int setPhyParam(int parameter, int value) {
    return setPhyParam(0, parameter, value);
  }
  
  /**
   * Returns the value the phy reports back, or -1 on failure; the callers here ignore it.
   */
  private int setPhyParam(int family, int parameter, int value) {
    FAPIMessage req = createMessage(ACLMessage.REQUEST, phy, "set");
    req.add("family", family);
    req.add("parameter", parameter);
    req.add("value", value);
    FAPIMessage reply = request(req, timeout);
    if ((reply != null) && (reply.getPerformative() == ACLMessage.INFORM))
      return reply.getAsInteger("value");
    return -1;
  }
  
  /**
   * Returns -1 on failure, which doTimedTx checks before computing the trigger time.
   */
  private long getCurrentTime() {
    FAPIMessage req = createMessage(ACLMessage.REQUEST, phy, "clock");
    FAPIMessage reply = request(req, timeout);
    if ((reply != null) && (reply.getPerformative() == ACLMessage.INFORM))
      return reply.getAsLong("time");
    return -1;
  }
  
  private boolean setTriggerTime(long time) {
    FAPIMessage req = createMessage(ACLMessage.REQUEST, phy, "trig");
    req.add("time", time);
    FAPIMessage reply = request(req, timeout);
    if ((reply != null) && (reply.getPerformative() == ACLMessage.AGREE))
      return true;
    return false;
  }
  
  private boolean clearPhy() {
    FAPIMessage req = createMessage(ACLMessage.REQUEST, phy, "clr");
    FAPIMessage reply = request(req, timeout);
    // Pending requests are failed only when the phy agrees to clear; on refusal pendingTx and
    // pendingTimedTx stay as they are.
    if ((reply != null) && (reply.getPerformative() == ACLMessage.AGREE)) {
      // Every untimed request still in flight is answered with FAILURE, and a waiting timed packet
      // is then re-sent with a fresh trigger time, or failed as on its timeout if it cannot be.
      for (FAPIMessage msg: pendingTx.values()) {
        warning("Packet transmission failed");
        FAPIMessage fail = msg.createReply();
        fail.setPerformative(ACLMessage.FAILURE);
        send(fail);
      }
      pendingTx.clear();
      if (pendingTimedTx != null && !doTimedTx())
        new TimedTxCleanupBehaviour(this, 0, autoTRSwitch).onWake();
      return true;
    }
    return false;
  }
  
  private void handleRxClockNtf(FAPIMessage msg) {
    Long id = msg.getAsLong("id");
    Long time = msg.getAsLong("time");
    if ((id != null) && (time != null)) {
      // Each stored time gets its own waker, which removes it after rxClockNtfTimeout.
      rxTime.put(id, time);
      addBehaviour(new RxCleanupBehaviour(this, rxClockNtfTimeout, id));
    } else
      error("Bad RX clock notification (id:"+id+", time:"+time+")");
  }
  
  private void handleTxClockNtf(FAPIMessage msg) {
    // Missing id or time default to -1 and so fail the check below.
    long id = msg.getAsLong("id", -1L);
    long time = msg.getAsLong("time", -1L);
    if ((id >= 0) && (time >= 0)) {
      // An id other than the timed packet's is looked up in pendingTx; one not found there yields
      // null and is only logged.
      if (pendingTimedTxNtf != id) {
        msg = pendingTx.get(id);
      } else {
        msg = pendingTimedTx;
        pendingTimedTx = null;
        pendingTimedTxNtf = -1;
        // Stopping the waker first keeps it from failing a packet that has just been confirmed.
        if (pendingTimedTxCleanup != null) {
          pendingTimedTxCleanup.stop();
          pendingTimedTxCleanup = null;
        }
        // restore the phy settings changed for the timed transmission
        setPhyParam(msg.getAsInteger("scheme").intValue(), SchemeParam.TX_TRIG, 0);
        if (autoTRSwitch) setPhyParam(ModemParam.TRSW_MODE, 2);
        setPhyParam(ModemParam.RX_ENABLE, rxEnable ? 2 : 0);
      }
      if (msg == null)
        warning("TX clock notification for an unknown packet (id: "+id+")");
      else {
        // The CONFIRM carries the phy's transmit time; removing a timed id from pendingTx has no
        // effect.
        FAPIMessage inf = msg.createReply();
        inf.setPerformative(ACLMessage.CONFIRM);
        inf.add("time", time);
        send(inf);
        pendingTx.remove(id);
        // Once the last untimed packet is confirmed, a deferred timed packet goes out, or fails as
        // on its timeout if it cannot.
        if (pendingTx.isEmpty() && (pendingTimedTx != null) && !doTimedTx())
          new TimedTxCleanupBehaviour(this, 0, autoTRSwitch).onWake();
      }
    } else
      error("Bad TX clock notification (id:"+id+", time:"+time+")");
  }
  
}
