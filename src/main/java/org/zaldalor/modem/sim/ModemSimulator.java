/*
 * Simulates a modem's DSP and FPGA as an agent. It answers DSP request packets carried in FAPI
 * messages, keeps a table of modem parameters and one table per scheme, and exchanges simulated
 * acoustic packets with other simulators over IP multicast. Transmit data enters dataBuf through
 * txPkt. The cyclic dspMainLoop moves it into a sigBuf slot for timed processing, waits for its
 * trigger to become TRIGGER_AUTO, and sends it with doTX. Received datagrams come from the
 * RxMonitor thread as messages to this agent. rxPkt delays them by preamble time plus travel time,
 * and IRQ claims a sigBuf slot. Timed behaviours then walk the buffer through reception and
 * processing until RxProcBehaviour notifies the topic. The buffer arrays and the procBusy,
 * fpgaBusy, rxOngoing and txMode flags are shared by these steps.
 */
package org.zaldalor.modem.sim;

import jade.core.AID;
import jade.core.Agent;
import jade.core.behaviours.CyclicBehaviour;
import jade.core.behaviours.WakerBehaviour;
import jade.lang.acl.ACLMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.zaldalor.modem.DSPPacket;
import org.zaldalor.modem.FAPIAgent;
import org.zaldalor.modem.FAPIMessage;
import org.zaldalor.modem.phy.ModemParam;
import org.zaldalor.modem.phy.SchemeParam;

public class ModemSimulator extends FAPIAgent {

  /**
   * Topic name that setup resolves into notify, the destination for record, clock, dropped-packet
   * and receive notifications.
   */
  public static final String NOTIFICATIONS = "dsp-ntf";
  /**
   * Schemes are numbered 1 to 64 and stored at row scheme-1. Scheme 0 in a set or get request
   * addresses modemParam instead.
   */
  private static final int MAX_SCHEMES = 64;
  private static final long REC_NTF_DELAY = 500;       // notification delay (in ms)
  private static final long FPGA_NTF_DELAY = 10;       // notification delay (in ms)
  /**
   * Fractions of the packet duration spent in simulated processing. For example, a 0.5 s packet
   * takes 100 ms of TX processing and 450 ms of RX processing.
   */
  private static final double TX_PROC_TIME_FACTOR = 0.2;
  private static final double RX_PROC_TIME_FACTOR = 0.9;

  /**
   * A PENDING_TX signal buffer waits until its trigger is reset to TRIGGER_AUTO. IRQ 0 to 2
   * releases CORR1 to CORR3, the alarm releases EXT, and a TRIG_REQ releases SW.
   */
  private static final int TRIGGER_AUTO = 0;
  private static final int TRIGGER_CORR1 = 1;
  private static final int TRIGGER_CORR2 = 2;
  private static final int TRIGGER_CORR3 = 3;
  private static final int TRIGGER_EXT = 4;
  private static final int TRIGGER_SW = 5;

  /**
   * TX path: PENDING_PROC in dataBuf, PROCESSING in both arrays, PENDING_TX, TRANSMITTING, then
   * freed or looped back as PENDING_PROC. RX path: RECEIVING, PENDING_PROC, PROCESSING, then
   * freed.
   */
  private enum BufferState {
    NONE,
    PENDING_PROC,
    PROCESSING,
    PENDING_TX,
    TRANSMITTING,
    RECEIVING
  }

  /**
   * One slot's payload and scheme. id is the request sequence for TX and the per-scheme receive
   * counter for RX. During processing the same object is referenced from both arrays.
   */
  private class Buffer {
    byte[] data = null;
    int scheme = 0;
    int trigger = TRIGGER_AUTO;
    long id = 0;
    BufferState state = BufferState.NONE;
  };

  /**
   * Indexed by ModemParam constants. Scheme rows are 512 wide: SchemeParam constants address the
   * low part, and getPktDuration reads indices 256 to 259 as Nc, Np, Ns and Nz.
   */
  private long[] modemParam = new long[256];
  private long[][] schemeParam = new long[MAX_SCHEMES][256*2];
  private int multicastPort;
  private String multicastAddr;
  private String multicastIface;
  private MulticastSocket socket;
  private InetSocketAddress group;
  private int idleDelay;
  /**
   * Three slots each, where null means free. The getFree methods return the lowest null index, and
   * clear nulls every slot.
   */
  private Buffer[] dataBuf = new Buffer[3];
  private Buffer[] sigBuf = new Buffer[3];
  /**
   * Only one simulated DSP job runs at a time. dspMainLoop sets this flag when it schedules
   * TxProcBehaviour or RxProcBehaviour, and their onWake clears it.
   */
  private boolean procBusy = false;
  private boolean fpgaBusy = false;
  /**
   * fpgaBusy covers both transmission and reception, while rxOngoing covers reception only. IRQ
   * drops overlapping packets with a notification on rxOngoing but silently on fpgaBusy.
   */
  private boolean rxOngoing = false;
  /**
   * Origin of the simulated microsecond clock used for timer status, clock notifications and alarm
   * times.
   */
  private long t0;
  /**
   * alarmTime is in simulated microseconds. alarm holds the pending AlarmBehaviour, or null when
   * there is none.
   */
  private long alarmTime;
  private AlarmBehaviour alarm = null;
  /**
   * Set by takeDown and doDelete to end the RxMonitor loop.
   */
  private boolean quit = false;
  /**
   * While true, doTX actually sends datagrams, and IRQ ignores arrivals unless LOOPBACK is 2.
   */
  private boolean txMode = false;
  private int posX;
  private int posY;
  private int posZ;
  private double soundSpeed;
  private AID notify;

  /*********************************************** Agent setup *****/

  @Override
  protected void setup() {
    // t0 is taken first so that every later clock reading is relative to agent start.
    super.setup();
    t0 = System.currentTimeMillis();
    notify = getTopic(NOTIFICATIONS);

    // setup simulator parameters and sane defaults
    initParams();

    // setup simulator properties
    posX = getAgentProperty("x-pos", 0);               // simulated X position
    posY = getAgentProperty("y-pos", 0);               // simulated Y position
    posZ = getAgentProperty("z-pos", 0);               // simulated Z position
    soundSpeed = getAgentProperty("sound-speed", 1540.0); // sound speed in seawater in m/s
    multicastPort = getAgentProperty("mcast-port", 5100);  // port on which to listen and broadcast for simulated acoustic
    multicastAddr = getAgentProperty("mcast-addr", "230.0.0.1");  // IP multicast address to use
    multicastIface = getAgentProperty("mcast-if", null);   // network interface to use for multicast, null for first available
    idleDelay = getAgentProperty("idle-delay", 1); // idle time in ms between checking for FPGA/DSP work while none available

    info("Using "+multicastAddr+":"+multicastPort+" for multicast");
    try {
      socket = new MulticastSocket(multicastPort);
      group = new InetSocketAddress(multicastAddr, multicastPort);
      // With mcast-if unset, the first enumerated interface is used. Otherwise the first whose
      // display name matches is used.
      Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
      boolean ok = false;
      while (ifs.hasMoreElements()) {
        NetworkInterface xface = ifs.nextElement();
        if (multicastIface!= null && !xface.getDisplayName().equals(multicastIface))
          continue;
        info("Binding multicast socket on interface "+xface.getDisplayName());
        socket.setNetworkInterface(xface);
        socket.joinGroup(group, xface);
        ok = true;
        break;
      }
      // When nothing matched, setup goes on with the socket open but not joined to the group.
      if (!ok) {
        log.severe("Network interface "+multicastIface+" not found!");
      }
    } catch (Exception ex) {
      log.severe(ex.toString());
      if (socket != null)
        socket.close();
      socket = null;
      group = null;
      // without its channel the simulated DSP cannot work
      doDelete();
      return;
    }

    // Polls dspMainLoop and idles only when it reports no pending work. JADE's block ends early
    // when a message arrives, so requests and datagrams are not held up by the idle wait.
    addBehaviour(new CyclicBehaviour() {
      @Override
      public void action() {
        if (!dspMainLoop() && idleDelay > 0)
          block(idleDelay);
      }
    });

    // start multicast receiver thread
    new RxMonitor().start();
  }

  @Override
  protected void takeDown() {
    // Closing the socket makes RxMonitor's blocked receive throw, after which its loop sees quit
    // and stops.
    quit = true;
    if (socket != null)
      socket.close();
  }

  @Override
  public void doDelete() {
    quit = true;
    if (socket != null)
      socket.close();
    super.doDelete();
  }

  /*********************************************** Message handling *****/

  @Override
  protected void handleMessage(FAPIMessage msg) {
    // Any performative other than REQUEST is treated as a multicast datagram forwarded by
    // RxMonitor.
    if (msg.getPerformative() == ACLMessage.REQUEST)
      handleRequest(msg);
    else
      rxPkt(msg);
  }

  /**
   * Every request carrying a DSP packet gets exactly one reply that echoes its seq, and an unknown
   * cmd gets NOT_UNDERSTOOD. A message without a packet gets no reply.
   */
  private void handleRequest(FAPIMessage msg) {
    DSPPacket req = msg.getDSPPacket();
    if (req == null)
     return;

    DSPPacket rsp = new DSPPacket();
    rsp.seq = req.seq;
    switch (req.cmd) {

      case DSPPacket.PING_REQ:
        rsp.cmd = DSPPacket.PING_RSP;
        break;

      case DSPPacket.VER_REQ:
        rsp.cmd = DSPPacket.VER_RSP;
        rsp.p3 = getBuild();
        break;

      case DSPPacket.SET_REQ:
        rsp.cmd = DSPPacket.SET_RSP;
        // p3 packs the scheme in its high 16 bits and the parameter in its low 16. For example,
        // 0x00030005 means scheme 3, parameter 5. The stored or derived value is echoed in p4, and
        // -1 means failure.
        long v = setParam(((int)(req.p3 >> 16)) & 0xFFFF, ((int)req.p3) & 0xFFFF, req.p4);
        if (v < 0) {
          rsp.p1 = 1;
        } else {
          rsp.p1 = 0;
          rsp.p3 = req.p3;
          rsp.p4 = v;
        }
        break;

      case DSPPacket.GET_REQ:
        rsp.cmd = DSPPacket.GET_RSP;
        long g = getParam(((int)(req.p3 >> 16)) & 0xFFFF, ((int)req.p3) & 0xFFFF);
        if (g < 0) {
          rsp.p1 = 1;
        } else {
          rsp.p1 = 0;
          rsp.p3 = req.p3;
          rsp.p4 = g;
        }
        break;

      case DSPPacket.TX_REQ:
        rsp.cmd = DSPPacket.TX_RSP;
        rsp.p1 = 0;
        // The test-packet branch is taken only when p1 is 2 or 3. A test packet takes its length
        // from PKTLEN, while normal data must state exactly that length in p3.
        if ((req.p1 >> 1) == 1) {
          // test packet
          if (!txTestPkt(req.p2, req.seq))
            rsp.p1 = 1;
        } else {
          // normal TX
          if (req.p3 != getPktLen(req.p2)) {
            rsp.p1 = 1;
          } else if (!txPkt(req.p2, req.data, req.seq)) {
            rsp.p1 = 1;
          }
        }
        break;

      case DSPPacket.CLR_REQ:
        rsp.cmd = DSPPacket.CLR_RSP;
        rsp.p1 = 0;
        clear();
        break;

      case DSPPacket.RSTCNT_REQ:
        rsp.cmd = DSPPacket.RSTCNT_RSP;
        rsp.p1 = 0;
        resetCounts(req.p2);
        break;

      case DSPPacket.REC_REQ:
        rsp.cmd = DSPPacket.REC_RSP;
        rsp.p1 = 0;
        int dlen = 0;
        // p1 of 0 records nothing. Values 1 to 7 record p3 rounded down to a multiple of 4, so
        // 1023 becomes 1020. Values above 7 report an error and also record nothing.
        if (req.p1 > 7)
          rsp.p1 = 1;
        else if (req.p1 != 0)
          dlen = 4 * (int)(req.p3 / 4);
        record(req.p1, dlen);
        break;

      case DSPPacket.TRIG_REQ:
        rsp.cmd = DSPPacket.TRIG_RSP;
        rsp.p1 = 0;
        trigger();
        break;

      case DSPPacket.FPGA_REQ:
        rsp.cmd = DSPPacket.FPGA_RSP;
        rsp.p1 = 0;
        // The length is rounded up to a multiple of 16, so 20 becomes 32. A length of 0 stays 0,
        // and then fpgaCmd sends no notification.
        dlen = (int)req.p3;
        while (dlen % 16 != 0)
          dlen++;
        // msg is passed so that the delayed FPGA notification goes back to the requester rather
        // than to the topic.
        fpgaCmd(req.p2, req.p4, req.p1, dlen, req.seq, msg);
        break;

      default:
        rsp = null;
    }
    // The reply is sent right away. Notifications scheduled above arrive later, after their delay.
    FAPIMessage reply = msg.createReply();
    if (rsp == null) {
      reply.setPerformative(ACLMessage.NOT_UNDERSTOOD);
    } else {
      reply.setPerformative(ACLMessage.INFORM);
      reply.setDSPPacket(rsp);
    }
    send(reply);
  }

  /********************************************* FPGA interface *****/

  private void initParams() {
    // these are default values emulating the usual behaviour
    modemParam[ModemParam.TRSW_MODE] = 2;
    modemParam[ModemParam.TX_ATT] = 36;
    modemParam[ModemParam.RX_FC] = 27000;
    modemParam[ModemParam.TX_FC] = 27000;
    modemParam[ModemParam.CORR_ENABLE] = 1;
    modemParam[ModemParam.CORR1_THR] = 10000000;
    modemParam[ModemParam.CORR2_THR] = 10000000;
    modemParam[ModemParam.CORR3_THR] = 10000000;
    modemParam[ModemParam.CORR1_TMPL] = 0x364300;
    modemParam[ModemParam.CORR2_TMPL] = 0x464300;
    modemParam[ModemParam.CORR3_TMPL] = 0x564300;
    modemParam[ModemParam.MAXSIGLEN] = 0x01FFFF;
    modemParam[ModemParam.TX_DELAY] = 100;
    // Every scheme gets the same defaults. ENABLE is left at 0 in each row, and RX_ENABLE in
    // modemParam is left at 0. txPkt and IRQ therefore refuse work until these are set. PR_DEF
    // 0x100 selects CORR1_TMPL.
    for (int i = 0; i < MAX_SCHEMES; i++) {
      schemeParam[i][SchemeParam.MTYPE] = 1;
      schemeParam[i][SchemeParam.FEC] = 3;
      schemeParam[i][SchemeParam.PKTLEN] = 9;
      schemeParam[i][SchemeParam.TX_TRIG] = 0;
      schemeParam[i][SchemeParam.PR_DEF] = 0x100;
      schemeParam[i][SchemeParam.PR_GAP] = 32;
      schemeParam[i][256] = 0x80;
      schemeParam[i][257] = 0xFB;
      schemeParam[i][258] = 5;
      schemeParam[i][259] = 0;
      schemeParam[i][260] = 56995;
      schemeParam[i][261] = 1;
    }
  }

  /**
   * The resolution is that of the millisecond clock: 1.5 s after setup gives 1500000.
   */
  private long currentTimeMicros() {
    return (System.currentTimeMillis() - t0)*1000L;
  }

  private long getBuild() {
    return 0x11b0000L;
  }

  /**
   * Returns the value in effect, or -1 on a bad scheme or index. MAXSIGLEN and the four derived
   * scheme values are computed, never stored, and their current value is returned in place of the
   * request.
   */
  private long setParam(int scheme, int param, long value) {
    if (scheme == 0) {
      if (param < 0 || param >= modemParam.length)
        return -1L;
      if (param == ModemParam.MAXSIGLEN)
        return modemParam[ModemParam.MAXSIGLEN];    // read-only parameter
      // Only a value of 1 puts the switch in transmit mode. Every other value clears txMode.
      if (param == ModemParam.TRSW_MODE) {
        if (value == 1)
          txMode = true;
        else
          txMode = false;
      }
      modemParam[param] = value;
    } else if (scheme > 0 && scheme <= MAX_SCHEMES) {
      if (param < 0 || param >= schemeParam[0].length)
        return -1L;
      if (param == SchemeParam.MAX_PKTLEN) {
        return getMaxPktLen(scheme);
      } else if (param == SchemeParam.PKT_DURATION) {
        // Durations are reported in whole milliseconds, rounded by ms.
        return (int)ms(getPktDuration(scheme));
      } else if (param == SchemeParam.PR_LEN) {
        return getPreambleLength(scheme);
      } else if (param == SchemeParam.PR_DURATION) {
        return (int)ms(getPreambleDuration(scheme));
      }
      schemeParam[scheme - 1][param] = value;
    } else {
      return -1L;
    }
    return value;
  }

  /**
   * Mirrors the validation and derived values of setParam, without side effects.
   */
  private long getParam(int scheme, int param) {
    if (scheme == 0) {
      if (param < 0 || param >= modemParam.length)
        return -1L;
      return modemParam[param];
    } else if (scheme > 0 && scheme <= MAX_SCHEMES) {
      if (param < 0 || param >= schemeParam[0].length)
        return -1L;
      if (param == SchemeParam.MAX_PKTLEN) {
        return getMaxPktLen(scheme);
      } else if (param == SchemeParam.PKT_DURATION) {
        return (int)ms(getPktDuration(scheme));
      } else if (param == SchemeParam.PR_LEN) {
        return getPreambleLength(scheme);
      } else if (param == SchemeParam.PR_DURATION) {
        return (int)ms(getPreambleDuration(scheme));
      }
      return schemeParam[scheme - 1][param];
    } else {
      return -1L;
    }
  }

  /**
   * Releases only the lowest-indexed buffer waiting for a software trigger, unlike the alarm,
   * which releases all EXT buffers.
   */
  private void trigger() {
    for (int i = 0; i < sigBuf.length; i++) {
      if (sigBuf[i] != null && sigBuf[i].state == BufferState.PENDING_TX && sigBuf[i].trigger == TRIGGER_SW) {
        sigBuf[i].trigger = TRIGGER_AUTO;
        return;
      }
    }
  }

  /**
   * An out-of-range scheme is ignored, yet handleRequest still reports success.
   */
  private void resetCounts(int scheme) {
    if (scheme < 1 || scheme > MAX_SCHEMES)
      return;
    schemeParam[scheme - 1][SchemeParam.RX_COUNT] = 0;
    schemeParam[scheme - 1][SchemeParam.TX_COUNT] = 0;
    schemeParam[scheme - 1][SchemeParam.RX_DROPPED] = 0;
  }

  /**
   * Busy flags are left alone. Pending behaviours find their slots null and just end their phase.
   */
  private void clear() {
    for (int i = 0; i < dataBuf.length; i++)
      dataBuf[i] = null;
    for (int i = 0; i < sigBuf.length; i++)
      sigBuf[i] = null;
  }

  private boolean txTestPkt(int scheme, long seq) {
    if (scheme < 1 || scheme > MAX_SCHEMES)
      return false;
    byte[] testbuf = new byte[getPktLen(scheme)];
    // Byte i is ((0x1F + 23 i) mod 256) - 128. For example, i=0 gives -97 and i=1 gives -74.
    for (int i = 0; i < testbuf.length; i++)
      testbuf[i] = (byte)(((0x1F + i*0x17) % 0x100) - 0x80);
    return txPkt(scheme, testbuf, seq);
  }

  private boolean txPkt(int scheme, byte[] buf, long seq) {
    if (scheme < 1 || scheme > MAX_SCHEMES)
      return false;
    // A scheme must be enabled before it can transmit.
    if (schemeParam[scheme - 1][SchemeParam.ENABLE] == 0)
      return false;

    // try allocating a data buffer
    int b = getFreeDataBuf();
    // All three data slots are in use, so the caller reports failure and the data is not queued.
    if (b < 0)
      return false;
    dataBuf[b] = new Buffer();
    dataBuf[b].scheme = scheme;
    // Stored without copying. The caller has already checked the length against PKTLEN.
    dataBuf[b].data = buf;
    dataBuf[b].id = seq;
    dataBuf[b].state = BufferState.PENDING_PROC;
    // The initial trigger comes from the scheme's TX_TRIG, so the default 0 transmits as soon as
    // the FPGA is free.
    dataBuf[b].trigger = (int)schemeParam[scheme - 1][SchemeParam.TX_TRIG];

    return true;
  }

  /**
   * The alarm commands take effect even when no data is requested. The response buffer is
   * zero-filled except for ds 0x07 and the timer, whose content is cut to len.
   */
  private void fpgaCmd(int cmd, long data, int ds, int len, long seq, FAPIMessage req) {

    // set or enable alarm before delivering response
    if (cmd == 0xC06)
      setAlarm(data);
    else if (cmd == 0xC07)
      enableAlarm(data);

    // nothing to return
    if (len == 0)
      return;
    byte[] buf = new byte[len];

    // Only the first 16 bytes are filled, or fewer if len is smaller.
    if (ds == 0x07) {
      // simulate version message
      byte[] tmp = new byte[16];
      int pos = 0;
      tmp[pos++] = (byte)0;
      tmp[pos++] = (byte)0;
      tmp[pos++] = (byte)0x1B;
      tmp[pos++] = (byte)0;
      tmp[pos++] = (byte)0;
      tmp[pos++] = (byte)0;
      tmp[pos++] = (byte)0x1B;
      tmp[pos++] = (byte)0;
      tmp[pos++] = (byte)0xDE;
      tmp[pos++] = (byte)0xAD;
      tmp[pos++] = (byte)0xBE;
      tmp[pos++] = (byte)0xEF;
      tmp[pos++] = (byte)0x55;
      tmp[pos++] = (byte)0;
      tmp[pos++] = (byte)0;
      tmp[pos++] = (byte)0;
      System.arraycopy(tmp, 0, buf, 0, Math.min(len, tmp.length));
    } else if (ds == DSPPacket.FPGA_DS_TIMER) {
      // simulate DSP status message (returns current time)
      byte[] tmp = new byte[64];
      long time = currentTimeMicros();
      int pos = 0;
      tmp[pos++] = (byte)0x10;
      tmp[pos++] = (byte)0x03;
      // The low 48 bits of the clock follow big-endian. For example, 0x0123456789AB becomes 01 23
      // 45 67 89 AB.
      tmp[pos++] = (byte)((time >> 40) & 0xFFL);
      tmp[pos++] = (byte)((time >> 32) & 0xFFL);
      tmp[pos++] = (byte)((time >> 24) & 0xFFL);
      tmp[pos++] = (byte)((time >> 16) & 0xFFL);
      tmp[pos++] = (byte)((time >> 8) & 0xFFL);
      tmp[pos++] = (byte)((time) & 0xFFL);
      System.arraycopy(tmp, 0, buf, 0, Math.min(len, tmp.length));
    }

    // delayed response (FPGA)
    DSPPacket ntf = new DSPPacket(DSPPacket.FPGA_NTF, ds, 0, len, 0, seq);
    // The notification carries ds in p1, len in p3 and the request seq. DelayedNtfBehaviour turns
    // that seq into the conversation id.
    ntf.data = buf;
    addBehaviour(new DelayedNtfBehaviour(this, ntf, FPGA_NTF_DELAY, req.getSender()));
  }

  private void record(int type, int len) {
    if (len == 0)
      return;
    // Recorded samples are simulated as zeros delivered to the topic after REC_NTF_DELAY.
    DSPPacket ntf = new DSPPacket(DSPPacket.REC_NTF, type, 0, len, 0);
    ntf.data = new byte[len];  // zero-filled data
    addBehaviour(new DelayedNtfBehaviour(this, ntf, REC_NTF_DELAY, notify));
  }

  /****************************************** Packet processing *****/

  private int getPktLen(int scheme) {
    if (scheme < 1 || scheme > MAX_SCHEMES)
      return 0;
    return (int)schemeParam[scheme - 1][SchemeParam.PKTLEN];
  }

  private int getMaxPktLen(int scheme) {
    if (scheme < 1 || scheme > MAX_SCHEMES)
      return 0;
    // Fd is two thirds of TX_FC: 27000 gives 18000 samples per second.
    double Fd = modemParam[ModemParam.TX_FC] * 2L / 3.0;
    // Buffer capacity in seconds, using integer halving. With defaults, 131071/2 = 65535 and
    // 65535/18000 ≈ 3.64 s.
    double buflen = modemParam[ModemParam.MAXSIGLEN]/2L / Fd;
    int n = 0;
    // Finds the first length whose duration exceeds the capacity, so n-1 is the largest that fits.
    // If even an empty packet does not fit, the result is -1.
    while (buflen >= getPktDuration(scheme, n))
      n++;
    return n - 1;
  }

  private double getPktDuration(int scheme) {
    return getPktDuration(scheme, getPktLen(scheme));
  }

  /**
   * With default FEC 3, both rate factors apply, giving 4/23, and n is padded to a multiple of 3.
   * Example n=9: bits ≈ 72·23/4 = 414, and Ndc = (128-0)/2 = 64, so L = ceil(414/64) = 7.
   */
  private double getPktDuration(int scheme, int n) {
    if (scheme < 1 || scheme > MAX_SCHEMES)
      return 0;
    double codeRate = 1;
    if ((schemeParam[scheme - 1][SchemeParam.FEC] & 1) != 0) {
      codeRate *= (12.0/23.0);
      while (n % 3 != 0)
        n++;
    }
    if ((schemeParam[scheme - 1][SchemeParam.FEC] & 2) != 0)
      codeRate *= (1.0/3.0);
    int bits = (int)(8*n / codeRate);
    int Nc = (int)schemeParam[scheme - 1][256];
    int Np = (int)schemeParam[scheme - 1][257];
    int Ns = (int)schemeParam[scheme - 1][258];
    int Nz = (int)schemeParam[scheme - 1][259];
    int Ndc = (Nc - Nz)/2;
    // Ceiling division. When bits or Ndc is not positive, L is 0 and the duration is just preamble
    // plus gap.
    int L = (Ndc <= 0) ? 0 : (bits + Ndc - 1)/Ndc;
    if ((bits <= 0) || (Ndc <= 0))
      L = 0;
    int nSamples = getPreambleLength(scheme);
    nSamples += schemeParam[scheme - 1][SchemeParam.PR_GAP];
    // Continuing the example: 768 + 32 + 2·7·(128+251+5) = 6176 samples, and 6176/18000 ≈ 0.343 s.
    nSamples += 2*L*(Nc + Np + Ns);
    double Fd = modemParam[ModemParam.TX_FC] * 2L / 3.0;
    return nSamples / Fd;
  }

  private double getPreambleDuration(int scheme) {
    if (scheme < 1 || scheme > MAX_SCHEMES)
      return 0;
    int nSamples = getPreambleLength(scheme);
    double Fd = modemParam[ModemParam.TX_FC] * 2L / 3.0;
    return nSamples / Fd;
  }

  /**
   * Bits 8 to 11 of PR_DEF pick template 1, 2 or 3. Any other value means no preamble, which gives
   * length 0.
   */
  private long getPreamble(int scheme) {
    if (scheme < 1 || scheme > MAX_SCHEMES)
      return 0;
    int pre = ((int)(schemeParam[scheme - 1][SchemeParam.PR_DEF] >> 8)) & 0x0F;
    switch (pre) {
      case 1:
        return modemParam[ModemParam.CORR1_TMPL];
      case 2:
        return modemParam[ModemParam.CORR2_TMPL];
      case 3:
        return modemParam[ModemParam.CORR3_TMPL];
      default:
        return 0;
    }
  }

  /**
   * The low 12 bits of the template give its length in samples. The default CORR1_TMPL gives 0x300
   * = 768 samples, or about 42.7 ms at 18000 samples per second.
   */
  private int getPreambleLength(int scheme) {
    return (int)getPreamble(scheme) & 0x0FFF;
  }

  private int getFreeDataBuf() {
    for (int i = 0; i < dataBuf.length; i++)
      if (dataBuf[i] == null)
        return i;
    return -1;
  }

  private int getFreeSigBuf() {
    for (int i = 0; i < sigBuf.length; i++)
      if (sigBuf[i] == null)
        return i;
    return -1;
  }

  /**
   * Rounds seconds to whole milliseconds: 0.3431 gives 343.
   */
  private long ms(double t) {
    return Math.round(1000d*t);
  }

  /****************************************** Receiver processing *****/

  private void sendClockNtf(int dir, int scheme, long id) {
    // For dir 1 (reception), the timestamp is moved back by the preamble duration. Otherwise it is
    // moved back by the full packet duration, which places it at the start of the signal.
    long time = currentTimeMicros();
    if (dir == 1)
      time -= getPreambleDuration(scheme)*1000000d;
    else
      time -= getPktDuration(scheme)*1000000d;
    // The 64-bit time is split into high and low 32-bit halves in p3 and p4.
    DSPPacket ntf = new DSPPacket(DSPPacket.CLOCK_NTF, dir, 0, (time >> 32) & 0xFFFFFFFFL, time & 0xFFFFFFFFL, id);
    FAPIMessage msg = createMessage(ACLMessage.INFORM, notify);
    msg.setDSPPacket(ntf);
    send(msg);
  }

  /**
   * IRQ uses reason 9 when a reception is already ongoing and reason 4 when the signal buffers are
   * full.
   */
  private void sendDroppedPktNtf(int scheme, int reason) {
    DSPPacket ntf = new DSPPacket(DSPPacket.PKTDROP_NTF, reason, scheme, 0, 0, 0);
    FAPIMessage msg = createMessage(ACLMessage.INFORM, notify);
    msg.setDSPPacket(ntf);
    send(msg);
  }

  private void rxPkt(FAPIMessage msg) {
    ModemPacket pkt = new ModemPacket(msg.getData());
    // Straight-line distance between the sender's coordinates carried in the packet and this
    // modem's configured position.
    double range = Math.sqrt((pkt.srcX - posX)*(pkt.srcX - posX) +
                             (pkt.srcY - posY)*(pkt.srcY - posY) +
                             (pkt.srcZ - posZ)*(pkt.srcZ - posZ));
    // The preamble must equal one of the three correlator templates exactly. Anything else is
    // ignored without notice.
    int irq;
    if (pkt.preamble == modemParam[ModemParam.CORR1_TMPL])
      irq = 0;
    else if (pkt.preamble == modemParam[ModemParam.CORR2_TMPL])
      irq = 1;
    else if (pkt.preamble == modemParam[ModemParam.CORR3_TMPL])
      irq = 2;
    else
      return;
    int nSamples = (int)pkt.preamble & 0x0FFF;
    double Fd = modemParam[ModemParam.TX_FC] * 2L / 3.0;
    // Arrival is simulated after the preamble has played out plus travel time. For example, 1540 m
    // at 1540 m/s with 768 samples gives 1.0427 s, or 1043 ms.
    double dt = nSamples / Fd + range / soundSpeed;
    addBehaviour(new DelayedIRQBehaviour(this, irq, pkt, ms(dt)));
  }

  private int resolveScheme(int irq) {
    // irq 0 needs PR_DEF exactly 0x100, so other bits set in PR_DEF stop a match. The
    // lowest-numbered enabled scheme wins.
    long prdef = (irq + 1) << 8;
    for (int i = 1; i <= MAX_SCHEMES; i++)
      if ((schemeParam[i - 1][SchemeParam.ENABLE] != 0) && (schemeParam[i - 1][SchemeParam.PR_DEF] == prdef))
        return i;
    return -1;
  }

  /**
   * Checks run when the delayed interrupt fires, not when the datagram arrived, so parameter
   * changes in between apply.
   */
  private void IRQ(int irq, ModemPacket pkt) {
    if (modemParam[ModemParam.RX_ENABLE] == 0)
      return;
    if (modemParam[ModemParam.LOOPBACK] != 2 && txMode)
      return;
    // Correlator-triggered transmissions are released even if the packet itself is then dropped
    // below.
    for (int i = 0; i < sigBuf.length; i++)
      if (sigBuf[i] != null && sigBuf[i].state == BufferState.PENDING_TX && sigBuf[i].trigger == TRIGGER_CORR1 + irq)
        sigBuf[i].trigger = TRIGGER_AUTO;
    int scheme = resolveScheme(irq);
    if (scheme < 0)
      return;
    // A packet shorter than the scheme's PKTLEN is dropped without a count.
    if (pkt.data == null || pkt.data.length < getPktLen(scheme))
      return;
    if (rxOngoing) {
      // dropped since reception already ongoing
      schemeParam[scheme-1][SchemeParam.RX_DROPPED]++;
      sendDroppedPktNtf(scheme, 9);
      return;
    }
    if (modemParam[ModemParam.LOOPBACK] != 2 && fpgaBusy) {
      return;
    }
    int b = getFreeSigBuf();
    if (b < 0) {
      // dropped since signal buffers are full
      schemeParam[scheme-1][SchemeParam.RX_DROPPED]++;
      sendDroppedPktNtf(scheme, 4);
      return;
    }
    int len = getPktLen(scheme);
    sigBuf[b] = new Buffer();
    sigBuf[b].scheme = scheme;
    sigBuf[b].state = BufferState.RECEIVING;
    sigBuf[b].data = new byte[len];
    // Only PKTLEN bytes are kept, and any extra bytes are discarded.
    System.arraycopy(pkt.data, 0, sigBuf[b].data, 0, len);
    // The id is the receive counter before increment, so the first packet of a scheme is 0.
    sigBuf[b].id = (int)schemeParam[scheme - 1][SchemeParam.RX_COUNT]++;
    fpgaBusy = true;
    rxOngoing = true;
    if (modemParam[ModemParam.CLOCK_NTF] != 0)
      sendClockNtf(1, scheme, sigBuf[b].id);
    // The preamble time already elapsed in rxPkt's delay, so only the remainder is waited. With
    // defaults this is 0.343 - 0.0427 ≈ 0.300 s.
    double dt = getPktDuration(scheme) - getPreambleDuration(scheme);
    addBehaviour(new RxBehaviour(this, b, ms(dt)));
  }

  /****************************************** FPGA/DSP Main loop *****/

  private boolean dspMainLoop() {
    // Reports true when any buffer needed work, even if no slot was free, so the cyclic behaviour
    // keeps polling rather than idling.
    boolean work = false;

    // is DSP free to schedule some work?
    if (!procBusy) {

      // check if there is any received data to be processed
      for (int i = 0; i < sigBuf.length; i++)
        if (sigBuf[i] != null && sigBuf[i].state == BufferState.PENDING_PROC) {
          work = true;

          // allocate a data buffer to work on
          int b = getFreeDataBuf();
          // If no data slot is free, the next received buffer is tried, which also fails.
          // Reception waits until a slot frees up.
          if (b >= 0) {
            // The same object now sits in both arrays, and RxProcBehaviour frees both slots.
            dataBuf[b] = sigBuf[i];

            // schedule processing
            sigBuf[i].state = BufferState.PROCESSING;
            procBusy = true;

            // schedule a behaviour to simulate DSP processing (allowing RX section to process next frame)
            double dt = RX_PROC_TIME_FACTOR*getPktDuration(sigBuf[i].scheme);
            addBehaviour(new RxProcBehaviour(this, i, b, ms(dt)));
            break;
          }
        }
    }

    // is DSP free to schedule some more work?
    if (!procBusy) {

      // check if there is any transmit data to be processed
      for (int i = 0; i < dataBuf.length; i++)
        if (dataBuf[i] != null && dataBuf[i].state == BufferState.PENDING_PROC) {
          work = true;

          // allocate a signal buffer to work on
          int b = getFreeSigBuf();
          if (b >= 0) {
            // Because of the break below, only the lowest-indexed pending transmit buffer is
            // considered on each call.
            sigBuf[b] = dataBuf[i];

            // schedule processing
            dataBuf[i].state = BufferState.PROCESSING;
            procBusy = true;

            // schedule a behaviour to simulate DSP processing
            double dt = TX_PROC_TIME_FACTOR*getPktDuration(dataBuf[i].scheme);
            addBehaviour(new TxProcBehaviour(this, i, b, ms(dt)));
          }
          break;
        }
    }

    // is FPGA free to schedule TX work?
    for (int i = 0; i < sigBuf.length; i++) {
      // Once fpgaBusy is set, later iterations skip, so at most one transmission starts per call.
      if (!fpgaBusy && sigBuf[i] != null && sigBuf[i].state == BufferState.PENDING_TX && sigBuf[i].trigger == TRIGGER_AUTO) {
        work = true;

        // schedule transmission
        schemeParam[sigBuf[i].scheme - 1][17]++;
        sigBuf[i].state = BufferState.TRANSMITTING;
        fpgaBusy = true;
        // In TRSW_MODE 2 the switch is flipped first, and sending waits TX_DELAY ms (100 by
        // default) via DelayedTxBehaviour.
        if (modemParam[ModemParam.TRSW_MODE] == 2 && !txMode) {
          txMode = true;
          addBehaviour(new DelayedTxBehaviour(this, i, modemParam[ModemParam.TX_DELAY]));
        } else
          doTX(i);
      }
    }

    // let the caller decide whether to idle
    return work;
  }

  /**
   * The buffer goes through the full transmit timing even when txMode is false and no datagram
   * leaves.
   */
  private void doTX(int i) {
    // schedule a behaviour to simulate transmission (to idle until transmission is complete)
    double dt = getPktDuration(sigBuf[i].scheme);
    addBehaviour(new TxBehaviour(this, i, ms(dt)));

    // send the packet on the multicast channel
    ModemPacket pkt = new ModemPacket();
    pkt.data = sigBuf[i].data;
    pkt.preamble = getPreamble(sigBuf[i].scheme);
    pkt.srcX = posX;
    pkt.srcY = posY;
    pkt.srcZ = posZ;
    // The outgoing packet carries this modem's position and the scheme's preamble template, which
    // receivers use for range and IRQ selection.
    byte[] outbuf = pkt.toByteArray();
    try {
      DatagramPacket packet = new DatagramPacket(outbuf, outbuf.length, group);
      if (txMode)
        socket.send(packet);
    } catch (IOException ex) {
      log.severe(ex.toString());
    }
  }

  /****************************************** Alarms *****/

  private void setAlarm(long time) {
    // A pending alarm is re-armed against the new time. Otherwise the time waits for an enable
    // command.
    alarmTime = time;
    if (alarm != null)
      enableAlarm(0x80);
  }

  /**
   * Any pending alarm is cancelled first. Bit 0x80 of the mask arms a new one, and an enable
   * without it only disarms.
   */
  private void enableAlarm(long mask) {
    if (alarm != null) {
      alarm.stop();
      alarm = null;
    }
    if (((int)mask & 0x80) != 0) {
      long t = currentTimeMicros();
      if (alarmTime <= t) {
        log.warning("Alarm time in the past");
      } else {
        // Delay in ms is (alarmTime - now)/1000 + 1. For example, 2000500 µs at 1000000 gives 1001
        // ms, so truncation never fires it early.
        alarm = new AlarmBehaviour(this, (alarmTime - t)/1000L + 1L);
        addBehaviour(alarm);
      }
    }
  }

  /**************************************************** Threads *****/

  private class RxMonitor extends Thread {

    /**
     * Each datagram is read into a 1500-byte buffer and forwarded as an INFORM to this agent,
     * which handleMessage routes to rxPkt. Read errors are logged and the loop continues until
     * quit is set.
     */
    @Override
    public void run() {
      AID aid = getAID();
      while (!quit) {
        byte[] buf = new byte[1500];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        try {
          socket.receive(packet);
        } catch (IOException ex) {
          log.severe(ex.toString());
          continue;
        }
        FAPIMessage msg = createMessage(ACLMessage.INFORM, aid);
        msg.setData(packet.getData());
        send(msg);
      }
    }
  }

  /**************************************************** Behaviours *****/

  private class DelayedNtfBehaviour extends WakerBehaviour {

    /**
     * Used for both FPGA and record notifications. The conversation id is built from the packet's
     * seq.
     */
    private DSPPacket ntf;
    private AID dst;

    public DelayedNtfBehaviour(Agent agent, DSPPacket ntf, long timeout, AID dst) {
      super(agent, timeout);
      this.ntf = ntf;
      this.dst = dst;
    }

    @Override
    protected void onWake() {
      FAPIMessage msg = createMessage(ACLMessage.INFORM, dst);
      msg.setDSPPacket(ntf);
      msg.setConversationId("fpga-cid:"+ntf.seq);
      send(msg);
    }
  }

  /**
   * Ends TX processing: it frees the data slot and leaves the signal buffer waiting for its
   * trigger.
   */
  private class TxProcBehaviour extends WakerBehaviour {

    private int db, sb;

    public TxProcBehaviour(Agent agent, int db, int sb, long timeout) {
      super(agent, timeout);
      this.db = db;
      this.sb = sb;
    }

    @Override
    protected void onWake() {
      // processing ends also when a clear has dropped the buffer
      procBusy = false;
      // The data slot was cleared during processing, so nothing moves on.
      if (dataBuf[db] == null)
        return;
      dataBuf[db] = null;
      sigBuf[sb].state = BufferState.PENDING_TX;
    }
  }

  /**
   * Waits out the transmit/receive switch delay before sending.
   */
  private class DelayedTxBehaviour extends WakerBehaviour {

    private int sb;

    public DelayedTxBehaviour(Agent agent, int sb, long timeout) {
      super(agent, timeout);
      this.sb = sb;
    }

    @Override
    protected void onWake() {
      // Undoes the txMode and fpgaBusy settings made in dspMainLoop, since no transmission will
      // follow.
      if (sigBuf[sb] == null) {
        // cleared before it was sent
        txMode = false;
        fpgaBusy = false;
        return;
      }
      doTX(sb);
    }
  }

  /**
   * Ends a transmission. In TRSW_MODE 2 it returns the switch to receive, and sends the
   * end-of-transmit clock notification.
   */
  private class TxBehaviour extends WakerBehaviour {

    private int sb;

    public TxBehaviour(Agent agent, int sb, long timeout) {
      super(agent, timeout);
      this.sb = sb;
    }

    @Override
    protected void onWake() {
      // transmission ends also when a clear has dropped the buffer
      if (modemParam[ModemParam.TRSW_MODE] == 2)
        txMode = false;
      fpgaBusy = false;
      if (sigBuf[sb] == null)
        return;

      if (modemParam[ModemParam.CLOCK_NTF] != 0)
        sendClockNtf(0, sigBuf[sb].scheme, sigBuf[sb].id);

      // With RX_ENABLE and LOOPBACK 1, the sent data is requeued as a received packet, cut to
      // PKTLEN, with a new id from the scheme row's index 16 counter.
      if (modemParam[ModemParam.RX_ENABLE] != 0 && modemParam[ModemParam.LOOPBACK] == 1) {
        sigBuf[sb].state = BufferState.PENDING_PROC;
        byte[] data = sigBuf[sb].data;
        int len = getPktLen(sigBuf[sb].scheme);
        sigBuf[sb].data = new byte[len];
        System.arraycopy(data, 0, sigBuf[sb].data, 0, len);
        sigBuf[sb].id = (int)schemeParam[sigBuf[sb].scheme - 1][16]++;
        if (modemParam[ModemParam.CLOCK_NTF] != 0)
          sendClockNtf(1, sigBuf[sb].scheme, sigBuf[sb].id);
      } else {
        sigBuf[sb] = null;
      }
    }
  }

  /**
   * Ends a reception. It frees both FPGA flags and hands the buffer to the DSP loop.
   */
  private class RxBehaviour extends WakerBehaviour {

    private int sb;

    public RxBehaviour(Agent agent, int sb, long timeout) {
      super(agent, timeout);
      this.sb = sb;
    }

    @Override
    protected void onWake() {
      // reception ends also when a clear has dropped the buffer
      fpgaBusy = false;
      rxOngoing = false;
      if (sigBuf[sb] == null)
        return;
      sigBuf[sb].state = BufferState.PENDING_PROC;
    }
  }

  private class DelayedIRQBehaviour extends WakerBehaviour {

    private ModemPacket pkt;
    private int irq;

    public DelayedIRQBehaviour(Agent agent, int irq, ModemPacket pkt, long timeout) {
      super(agent, timeout);
      this.pkt = pkt;
      this.irq = irq;
    }

    @Override
    protected void onWake() {
      IRQ(irq, pkt);
    }
  }

  /**
   * Fires at the armed time and releases every buffer waiting for an external trigger.
   */
  private class AlarmBehaviour extends WakerBehaviour {

    public AlarmBehaviour(Agent agent, long timeout) {
      super(agent, timeout);
    }

    @Override
    protected void onWake() {
      alarm = null;
      for (int i = 0; i < sigBuf.length; i++)
        if (sigBuf[i] != null && sigBuf[i].state == BufferState.PENDING_TX && sigBuf[i].trigger == TRIGGER_EXT)
          sigBuf[i].trigger = TRIGGER_AUTO;
    }
  }

  /**
   * TESTPKT picks the notification. 0 sends the data as RX_NTF. 1 sends TSTRX_NTF with p4 =
   * bits<<16 | err, so 9 bytes gives 0x480000. 2 sends both. Any other value sends nothing. The
   * buffers are freed in all cases.
   */
  private class RxProcBehaviour extends WakerBehaviour {

    private int db, sb;

    public RxProcBehaviour(Agent agent, int sb, int db, long timeout) {
      super(agent, timeout);
      this.db = db;
      this.sb = sb;
    }

    @Override
    protected void onWake() {
      procBusy = false;
      if (sigBuf[sb] == null)
        return;

      // create and send DSP notification
      DSPPacket ntf = null;
      int err = 0;
      Buffer buf = dataBuf[db];
      switch ((int) schemeParam[buf.scheme - 1][SchemeParam.TESTPKT]) {
        case 0:  // raw binary data output
          ntf = new DSPPacket(DSPPacket.RX_NTF, 0, buf.scheme, buf.data.length, 0, buf.id);
          ntf.data = buf.data;
          break;
        case 1:  // decode statistics
          ntf = new DSPPacket(DSPPacket.TSTRX_NTF, 1, buf.scheme, 0, (buf.data.length * 8) << 16 | err, buf.id);
          break;
        case 2:  // output data with statistics
          ntf = new DSPPacket(DSPPacket.TSTRX_NTF, 2, buf.scheme, buf.data.length, (buf.data.length* 8) << 16 | err, buf.id);
          ntf.data = buf.data;
          break;
        default:
          // nothing to further do
      }
      if (ntf != null) {
        FAPIMessage msg = createMessage(ACLMessage.INFORM, notify);
        msg.setDSPPacket(ntf);
        send(msg);
      }

      // free up the buffers
      dataBuf[db] = null;
      sigBuf[sb] = null;
    }
  }
}
