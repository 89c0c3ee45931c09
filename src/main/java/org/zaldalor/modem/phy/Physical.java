/*
 * Bridges client requests and a DSP agent: client REQUESTs become encoded DSPPacket commands, and
 * DSP notifications are republished as typed INFORMs on the phy-ntf topic. handleMessage
 * dispatches INFORMs to handleNotification, REQUESTs carrying data to handleTx and other REQUESTs
 * to handleRequest. Every DSP command goes through execDSPCmd or getSetParam, which send
 * synchronously with the configured timeout and accept a reply only when it is an INFORM with
 * status p1 of zero and the command echoed with the 0x80 bit set. clockScale converts between DSP
 * tick counts and times in both directions.
 */
package org.zaldalor.modem.phy;

import jade.core.AID;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;

import org.zaldalor.modem.DSPPacket;
import org.zaldalor.modem.FAPIAgent;
import org.zaldalor.modem.FAPIMessage;
import org.zaldalor.modem.Utils;

/**
 * physical layer agent
 */
public class Physical extends FAPIAgent {

  public static final String NOTIFICATIONS = "phy-ntf";
  /**
   * handleRequest compares a request's content with these action names; a request that carries
   * data bypasses them and goes to handleTx instead.
   */
  public static final String CLEAR = "clr";
  public static final String RESET_COUNTS = "rstcnt";
  public static final String RECORD = "rec";
  public static final String TRIGGER = "trig";
  public static final String CLOCK_GET = "clock";
  public static final String CORR_SET = "corr";
  public static final String TRANSMIT = "tx";

  private long timeout;
  private AID notify;
  private AID dsp;
  /**
   * Tick counts are multiplied by clockScale to give times, and times are divided by it to give
   * ticks; the default 1.0 makes them equal.
   */
  private double clockScale;

  @Override
  protected void setup() {
    super.setup();

    info("$Id: Physical.java 8706 2012-03-14 10:37:07Z JaneDoe $");
    subscribeTopic("dsp-ntf");
    notify = getTopic(NOTIFICATIONS);
    dsp = new AID(getAgentProperty("dsp", "dsp"), false);
    timeout = getAgentProperty("timeout", 1000);
    clockScale = getAgentProperty("modem.clock-scale", 1.0);
    info("Clock scale = "+Double.toString(clockScale));
  }

  @Override
  protected void handleMessage(FAPIMessage msg) {
    switch (msg.getPerformative()) {
      case ACLMessage.INFORM:   handleNotification(msg);    break;
      // The presence of data alone selects the transmit path, so a request with a payload never
      // reaches set/get or the other actions.
      case ACLMessage.REQUEST:  if (msg.containsData()) {
                                  handleTx(msg);
                                } else {
                                  handleRequest(msg);
                                }
                                break;
    }
  }

  /**
   * handles transmit request.
   *
   * @param msg transmit request message
   */
  private void handleTx(FAPIMessage msg) {
    FAPIMessage rsp = msg.createReply();
    // Starting as FAILURE means both a bad type and a failed DSP command report failure without
    // further changes.
    rsp.setPerformative(ACLMessage.FAILURE);

    // parse request
    int type, len, scheme, lowpri;
    String stype = msg.get("type");
    if (stype.equals("PKT")) {
      type = 0;
    } else if (stype.equals("TESTPKT")) {
      type = 1;
    } else if (stype.equals("RAW")) {
      type = 2;
    } else {
      error("Bad TX request");
      send(rsp);
      return;
    }
    // Type codes are PKT 0, TESTPKT 1, RAW 2; TESTPKT sends length 0, RAW forces lowpri and scheme
    // to 0, and otherwise scheme defaults to 1 and lowpri to 0.
    len = (type == 1) ? 0 : msg.getAsInteger("length");
    lowpri = (type >= 2) ? 0 : msg.getAsInteger("lowpri", 0);
    scheme = (type >= 2) ? 0 : msg.getAsInteger("scheme", 1);
    byte[] data = msg.getData();

    // create DSP transmit command
    DSPPacket pkt = new DSPPacket(DSPPacket.TX_REQ, (type << 1) | lowpri, scheme, len, 0);
    // An empty payload is sent as no data at all.
    pkt.data = (data.length == 0) ? null : data;
    if (execDSPCmd(pkt)) {
      rsp.setPerformative(ACLMessage.AGREE);
      rsp.add("id", pkt.seq);
    }
    send(rsp);
  }

  /**
   * handles request messages.
   *
   * @param msg request message
   */
  private void handleRequest(FAPIMessage msg) {
    String action = msg.getContent();
    FAPIMessage rsp = msg.createReply();
    // The reply stays NOT_UNDERSTOOD unless a branch below changes it; the clock branch sets
    // nothing on failure, so its failures also come back as NOT_UNDERSTOOD.
    rsp.setPerformative(ACLMessage.NOT_UNDERSTOOD);

    // reply stays not-understood unless the action is recognized
    if (action.equals("set")) {
      int family = msg.getAsInteger("family");
      int parameter = msg.getAsInteger("parameter");
      long value = msg.getAsLong("value");

      // set param
      Long result = getSetParam(family, parameter, value);
      if (result == null) {
        rsp.setPerformative(ACLMessage.FAILURE);
      } else {
        rsp.setPerformative(ACLMessage.INFORM);
        rsp.setContent("set");
        rsp.add("family", family);
        rsp.add("parameter", parameter);
        // The value echoed is the one the DSP reports back, not necessarily the value requested.
        rsp.add("value", result.longValue());
      }
    } else if (action.equals("get")) {
      int family = msg.getAsInteger("family");
      int parameter = msg.getAsInteger("parameter");

      // get param
      Long result = getSetParam(family, parameter, null);
      if (result == null) {
        rsp.setPerformative(ACLMessage.FAILURE);
      } else {
        rsp.setPerformative(ACLMessage.INFORM);
        rsp.setContent("get");
        rsp.add("family", family);
        rsp.add("parameter", parameter);
        rsp.add("value", result.longValue());
      }
    } else if (action.equals(CLEAR)) {
      // clear receive FIFO
      DSPPacket pkt = new DSPPacket(DSPPacket.CLR_REQ, 0, 0, 0, 0);
      if (execDSPCmd(pkt)) {
        rsp.setPerformative(ACLMessage.AGREE);
      } else {
        rsp.setPerformative(ACLMessage.FAILURE);
      }
    } else if (action.equals(RESET_COUNTS)) {
      // reset packet counts
      int scheme = msg.getAsInteger("scheme");
      DSPPacket pkt = new DSPPacket(DSPPacket.RSTCNT_REQ, 0, scheme, 0, 0);
      if (execDSPCmd(pkt)) {
        rsp.setPerformative(ACLMessage.AGREE);
      } else {
        rsp.setPerformative(ACLMessage.FAILURE);
      }
    } else if (action.equals(RECORD)) {
      // software trigger recording
      int type = msg.getAsInteger("type");
      // The length is read only for a positive recording type; type 0 sends length 0.
      int len = (type > 0) ? msg.getAsInteger("length") : 0;
      DSPPacket pkt = new DSPPacket(DSPPacket.REC_REQ, type, 0, len, 0);
      if (execDSPCmd(pkt)) {
        rsp.setPerformative(ACLMessage.AGREE);
      } else {
        rsp.setPerformative(ACLMessage.FAILURE);
      }
    } else if (action.equals(TRIGGER)) {
      // hardware trigger recording
      long time = msg.getAsLong("time", -1);
      if (time < 0) {
        // external trigger record
        DSPPacket pkt = new DSPPacket(DSPPacket.TRIG_REQ, 0, 0, 0, 0);
        if (execDSPCmd(pkt)) {
          rsp.setPerformative(ACLMessage.AGREE);
        } else {
          rsp.setPerformative(ACLMessage.FAILURE);
        }
      } else {
        // internal trigger record: write trigger time, then arm
        rsp.setPerformative(ACLMessage.FAILURE);
        // The time is converted to ticks and truncated to its low 32 bits; with clockScale 0.5, a
        // time of 1000 becomes 2000 ticks.
        int time32 = (int)(Math.round(time/clockScale) & 0xffffffffL);
        DSPPacket pkt = new DSPPacket(DSPPacket.FPGA_REQ, 0, 3078, 0, time32);
        if (execDSPCmd(pkt)) {
          // The second FPGA write is sent only after the time write succeeds, so a failure in
          // either step leaves the preset FAILURE.
          pkt = new DSPPacket(DSPPacket.FPGA_REQ, 0, 3079, 0, 128);
          if (execDSPCmd(pkt)) rsp.setPerformative(ACLMessage.AGREE);
        }
      }
    } else if (action.equals(CLOCK_GET)) {
      // get clock counter value 
      DSPPacket pkt = new DSPPacket(DSPPacket.FPGA_REQ, DSPPacket.FPGA_DS_TIMER, 3074, 16, 0);
      if (execDSPCmd(pkt)) {
        // The counter bytes arrive in a separate notification whose conversation id carries the
        // request's sequence number; blockingReceive suspends this agent for up to timeout while
        // it waits.
        MessageTemplate mt = MessageTemplate.MatchConversationId("fpga-cid:"+pkt.seq);
        ACLMessage ntf = blockingReceive(mt, timeout);
        if (ntf != null) {
          pkt = new FAPIMessage(ntf).getDSPPacket();
          if (pkt.data != null && pkt.data.length == 16) {
            byte[] data = pkt.data;
            long v = 0;
            for(int i = 0 ; i < 6 ; i ++)
              v |= ((long)(data[i+2] & 0xff))<<(8*(5-i));
            rsp.setPerformative(ACLMessage.INFORM);
            rsp.add("ticks", v);
            rsp.add("time", Math.round(v * clockScale));
          }
        }
      }
    } else if (action.equals(CORR_SET)) {
      // set correlator signal template
      int corr = msg.getAsInteger("correlator");
      int len = msg.getAsInteger("length");
      DSPPacket pkt = new DSPPacket(DSPPacket.SET_CORR_REQ, corr, 0, len, 0);
      // The coefficients arrive as a hex string; length is taken from the request, not from the
      // decoded byte count.
      pkt.data = Utils.hexStringToBytes(msg.get("coeff"));
      if (execDSPCmd(pkt)) {
        rsp.setPerformative(ACLMessage.AGREE);
      } else {
        rsp.setPerformative(ACLMessage.FAILURE);
      }
    }
    // Exactly one reply is sent for every request, whichever branch ran.
    send(rsp);
  }

  /**
   * handles notifications.
   *
   * @param msg notification
   */
  private void handleNotification(FAPIMessage msg) {
    // parse DSP packet
    DSPPacket pkt = msg.getDSPPacket();
    if (pkt == null) {
      warning("Notification without DSP packet ignored");
      return;
    }

    // create notification message
    msg = createMessage(ACLMessage.INFORM, notify);
    if (pkt.data != null)
      msg.setData(pkt.data);

    // process notification
    switch (pkt.cmd) {
      // NOP is only logged; commands not listed here build a message that is never sent.
      case DSPPacket.NOP_NTF: info("DSP NOP notification");
                              break;

      case DSPPacket.RX_NTF:  msg.add("type", (pkt.p1 == 0) ? "RX.PKT" : "RX.RAW");
                              msg.add("scheme", pkt.p2);
                              msg.add("length", pkt.p3);
                              // p4 packs two 16-bit counts: for p4 0x00050002, errors is 2 and
                              // total is 5.
                              msg.add("errors", pkt.p4 & 0xffffL);
                              msg.add("total", pkt.p4>>16);
                              msg.add("id", pkt.seq);
                              send(msg);
                              break;

      // p1 of 1 marks a counting test packet, which carries no length field; any other p1 is a
      // pattern test packet.
      case DSPPacket.TSTRX_NTF: msg.add("type", (pkt.p1 != 1) ? "RX.TESTPKT.PAT" : "RX.TESTPKT.CNT");
                              msg.add("scheme", pkt.p2);
                              if (pkt.p1 != 1)
                                msg.add("length", pkt.p3);
                              msg.add("errors", pkt.p4 & 0xffffL);
                              msg.add("total", pkt.p4>>16);
                              msg.add("id", pkt.seq);
                              send(msg);
                              break;

      case DSPPacket.REC_NTF: switch (pkt.p1) {
                                case 1: msg.add("type", "REC.CORR1"); break;
                                case 2: msg.add("type", "REC.CORR2"); break;
                                case 3: msg.add("type", "REC.CORR3"); break;
                                case 4: msg.add("type", "REC.BB");    break;
                                case 5: msg.add("type", "REC.PB");    break;
                                case 6: msg.add("type", "REC.AGC");   break;
                                // Unknown recording sources are still forwarded, with the raw p1
                                // appended to the type.
                                default: msg.add("type", "REC.UNKNOWN:" + pkt.p1);
                              }
                              msg.add("length", pkt.p3);
                              send(msg);
                              break;

      case DSPPacket.PKTDROP_NTF: msg.add("type", "RX.PKT.DROP");
                              msg.add("reason", pkt.p1);
                              msg.add("scheme", pkt.p2);
                              send(msg);
                              break;

      // p1 of 1 timestamps a reception and any other value a transmission; ticks are scaled by
      // clockScale into time.
      case DSPPacket.CLOCK_NTF: msg.add("type", (pkt.p1 == 1) ? "RX.PKT.TIME" : "TX.PKT.TIME");
                              long t = (pkt.p3<<32) | pkt.p4;
                              msg.add("ticks", t);
                              msg.add("time", Math.round(t * clockScale));
                              msg.add("id", pkt.seq);
                              msg.add("evcount", pkt.p2);
                              send(msg);
                              break;
    }
  }

  /**
   * gets or sets a modem parameter.
   *
   * @param family parameter family
   * @param parameter parameter
   * @param value new value (null for get)
   * @return reply value (null if unsuccessful)
   */
  private Long getSetParam(int family, int parameter, Long value) {
    // create DSP command
    int cmd = (value == null) ? DSPPacket.GET_REQ : DSPPacket.SET_REQ;
    // The family occupies the upper 16 bits and the parameter the lower: family 1 with
    // ModemParam.TX_ATT (4) gives key 0x10004.
    int key = (family << 16) | parameter;
    DSPPacket pkt = new DSPPacket(cmd, 0, 0, key, (value == null) ? 0 : value.longValue());
    FAPIMessage msg = createMessage(ACLMessage.REQUEST, dsp, pkt.encode());

    // wait for reply
    FAPIMessage reply = request(msg, timeout);
    if (reply == null || reply.getPerformative() != ACLMessage.INFORM)
      return null;
    pkt = reply.getDSPPacket();
    if (pkt == null) {
      error("Bad DSP response");
      return null;
    }
    // A nonzero p1 in the reply is a DSP error status and is logged with the packet.
    if (pkt.p1 != 0) {
      error("DSP response: " + pkt.toString());
      return null;
    }
    // The reply must echo the request command with 0x80 set and the same key in p3; p4 then holds
    // the parameter's value.
    if (pkt.cmd == (0x80|cmd) && pkt.p3 == key)
      return new Long(pkt.p4);
    return null;
  }

  /**
   * executes a DSP command.
   *
   * @param pkt DSP packet
   * @return success
   */
  private boolean execDSPCmd(DSPPacket pkt) {
    // The command is saved because pkt is reassigned to the reply below.
    int cmd = pkt.cmd;
    FAPIMessage msg = createMessage(ACLMessage.REQUEST, dsp, pkt.encode());
    FAPIMessage reply = request(msg, timeout);
    if (reply == null || reply.getPerformative() != ACLMessage.INFORM)
      return false;
    pkt = reply.getDSPPacket();
    if (pkt == null) {
      error("Bad DSP response");
      return false;
    }
    if (pkt.p1 != 0) {
      error("DSP response: " + pkt.toString());
      return false;
    }
    // Unlike getSetParam, only the echoed command is checked, since these commands carry no key.
    if (pkt.cmd == (0x80|cmd))
      return true;
    return false;
  }

}
