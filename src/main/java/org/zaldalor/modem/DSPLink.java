package org.zaldalor.modem;

import jade.core.AID;
import jade.core.Agent;
import jade.core.behaviours.TickerBehaviour;
import jade.core.behaviours.WakerBehaviour;
import jade.lang.acl.ACLMessage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.zaldalor.modem.phy.ModemParam;

/**
 * The <code>DSPLink</code> agent provides access to low level commands being sent to an attached digital signal processor.
 * Requests carrying a DSP packet are forwarded to the DSP and the DSP's reply is returned to the requester.
 * Notifications from the DSP are published on the notification topic.
 * Parameters successfully set on the DSP are stored, and restored to the DSP after it is rebooted.
 * The DSP is sent ping packets at regular intervals, and is rebooted after a number of consecutive response timeouts.
 * 
 * <h2>Configuration parameters</h2>
 * <table>
 * <tr><td><b>name</b></td><td><b>type</b></td><td><b>description</b></td><td><b>default</b></td></tr>
 * <tr><td>timeout</td><td>long</td><td>timeout in ms to wait for a DSP response</td><td>1000ms</td></tr>
 * <tr><td>read-delay</td><td>long</td><td>delay between successive DSP readings (in ms)</td><td>100ms</td></tr>
 * <tr><td>data-delay</td><td>long</td><td>delay between successive tries to read data bundled with DSP packet (in ms)</td><td>100ms</td></tr>
 * <tr><td>data-retry</td><td>int</td><td>number of retries to read data bundled with DSP packet</td><td>10</td></tr>
 * <tr><td>heartbeat</td><td>long</td><td>how often should the DSP be pinged (in ms); 0=disable</td><td>2000ms</td></tr>
 * <tr><td>reboot-threshold</td><td>int</td><td>number of consecutive timeouts to trigger DSP reboot; 0=disable</td><td>3</td></tr>
 * <tr><td>power-off-delay</td><td>long</td><td>delay between power off and power on (in ms)</td><td>1000</td></tr>
 * <tr><td>pre-boot-delay</td><td>long</td><td>delay between power on and DSP boot (in ms)</td><td>100</td></tr>
 * <tr><td>post-boot-delay</td><td>long</td><td>delay between DSP boot and restoring PP registers (in ms)</td><td>100</td></tr>
 * <tr><td>fpga-file</td><td>String</td><td>FPGA configuration file, loaded at start; none=FPGA left off</td><td>none</td></tr>
 * <tr><td>dsp1-file</td><td>String</td><td>DSP1 boot file, booted at start and on reboot; none=DSP1 left off</td><td>none</td></tr>
 * </table>
 */
public class DSPLink extends FAPIAgent {
  
  /** Notification topic */
  public static final String NOTIFICATIONS = "dsp-ntf";
  
  // references
  private SDIOLink sdio;
  
  // configuration
  private long timeout;       // timeout for packets sent from host
  private long readDelay;     // delay for reading packets from DSP
  private int dataDelay;      // delay for reading data packets
  private int dataRetries;    // retries for reading data packets
  private AID notify;         // notification topic
  /**
   * Requests awaiting a DSP reply, keyed by packet seq. A second request with the same seq
   * replaces the first. FPGA_REQ entries stay after their reply and leave only when the matching
   * FPGA_NTF arrives or the cleanup timeout fires.
   */
  private Map<Long,FAPIMessage> pending = new HashMap<Long,FAPIMessage>();
  private String dbgbuf = null;
  private long heartbeat;
  private int rebootThreshold;
  private int timeoutCount;
  /**
   * Time the last packet was read from the DSP. A ping is sent only once the DSP has been silent
   * for longer than heartbeat ms.
   */
  private long lastDSPAlive;
  private long dspPowerOffDelay;
  private long dspPreBootDelay;
  private long dspPostBootDelay;
  /**
   * Keys are p3 and values p4 of successful SET_RSP packets. The map is cleared whenever the DSP
   * is seen powered off.
   */
  private Map<Long,Long> params = new HashMap<Long,Long>();   // parameters set on the DSP, restored after a reboot

  /**
   * Timeout behaviour to cleanup a pending host request.
   */
  private class CleanupBehaviour extends WakerBehaviour {
    
    private Long seq;
    
    public CleanupBehaviour(Agent a, long timeout, Long seq) {
      super(a, timeout);
      this.seq = seq;
    }
    
    /**
     * Fires timeout ms after the request was written. An entry still present means no reply
     * arrived. FPGA_REQ entries are dropped without counting, because their reply does not end
     * them. The count is cleared when a reboot is triggered or a pending request gets its reply.
     */
    protected void onWake() {
      FAPIMessage omsg = pending.remove(seq);
      if (omsg != null) {
        DSPPacket opkt = omsg.getDSPPacket();
        if (opkt == null || opkt.cmd != DSPPacket.FPGA_REQ) {
          warning("DSP response timeout /"+seq);
          if (rebootThreshold > 0) {
            timeoutCount++;
            if (timeoutCount >= rebootThreshold) {
              timeoutCount = 0;
              // This runs on the agent's own thread, so the reboot sleeps hold up every other
              // behaviour, DSP reads included.
              rebootDSP();
            }
          }
        }
      }
    }
  }
  
  @Override
  protected void setup() {
    super.setup();
    info("$Id: DSPLink.java 8004 2011-09-06 10:59:51Z devuser $");
    // read configuration
    timeout = getAgentProperty("timeout", 1000);
    readDelay = getAgentProperty("read-delay", 100);
    dataDelay = getAgentProperty("data-delay", 100);
    dataRetries = getAgentProperty("data-retry", 10);
    heartbeat = getAgentProperty("heartbeat", 2000);
    rebootThreshold = getAgentProperty("reboot-threshold", 3);
    dspPowerOffDelay = getAgentProperty("power-off-delay", 1000);
    dspPreBootDelay = getAgentProperty("pre-boot-delay", 100);
    dspPostBootDelay = getAgentProperty("post-boot-delay", 100);
    lastDSPAlive = 0;
    timeoutCount = 0;
    notify = getTopic(NOTIFICATIONS);
    
    // obtain reference to SDIO adapter
    try {
      // Without the adapter the agent deletes itself and returns before the polling ticker is
      // registered.
      sdio = SDIOLink.getInstance();
    }
    catch (Exception ex) {
      log.severe(ex.toString());
      doDelete();
      return;
    }
    catch (Error ex) {
      // errors while obtaining the adapter are handled the same way
      log.severe(ex.toString());
      doDelete();
      return;
    }

    // power and load the FPGA and DSP1 from their firmware files
    try {
      String fpgaFile = getAgentProperty("fpga-file", null);
      if (fpgaFile != null) {
        sdio.powerFPGA(true);
        sdio.configFPGA(new File(fpgaFile));
      }
      String dspFile = getAgentProperty("dsp1-file", null);
      if (dspFile != null) {
        sdio.powerDSP1(true);
        Utils.sleep(dspPreBootDelay);
        sdio.bootDSP1(new File(dspFile));
      }
    }
    catch (Exception ex) {
      log.severe("Unable to load firmware: "+ex);
      doDelete();
      return;
    }
    
    // register behaviour to handle notifications from DSP
    addBehaviour(new TickerBehaviour(this, readDelay) {
      // Polls the DSP every readDelay ms, so heartbeat checks are only as fine-grained as
      // readDelay.
      protected void onTick() {
        try {
          processDataFromDSP();
          if (heartbeat > 0) {
            long t = System.currentTimeMillis();
            if (!sdio.isDSP1PoweredOn()) {
              // While the DSP is powered off the clock is kept current, so the first ping after
              // power-on waits a full heartbeat.
              lastDSPAlive = t;
              // also clear list of stored params so we don't restore params on next boot
              if (!params.isEmpty()) params.clear();
            }
            else if (t - lastDSPAlive > heartbeat) {
              lastDSPAlive = t;
              pingDSP();
            }
          }
        }
        catch (Exception ex) {
          stackDump(ex);
        }
      }
    });
  }
  
  // FAPI message handlers ----------------------------------------------------

  @Override
  protected void handleMessage(FAPIMessage msg) {
    // get DSP packet from message
    DSPPacket pkt = msg.getDSPPacket();
    // Messages without a DSP packet are ignored and get no reply.
    if (pkt == null) return;
    
    // add to map of requests sent by applications
    log.fine(">DSP> "+pkt.toString());
    Long seq = new Long(pkt.seq);
    // Registered before the write, so the reply read on a later tick finds it.
    pending.put(seq, msg);
    // setup cleanup behaviour
    addBehaviour(new CleanupBehaviour(this, timeout, seq));
    // send to DSP
    sdio.writeDSP1(pkt);
  }
  
  private void dbgOut(byte[] data) {
    int end;
    for (end = 15; end > 0; end--) if (data[end] != 0) break;
    if (end > 0) {
      String s = new String(data, 1, end);
      if (dbgbuf == null) dbgbuf = s;
      else dbgbuf = dbgbuf.concat(s);
    }
    if (end < 15 && dbgbuf != null) {
      if (dbgbuf.startsWith("@E:"))
        error("[DSP] "+dbgbuf.substring(3));
      else if (dbgbuf.startsWith("@W:"))
        warning("[DSP] "+dbgbuf.substring(3));
      else
        info("[DSP] "+dbgbuf);
      dbgbuf = null;
    }
  }
  
  private void processDataFromDSP() {
    // read packet from DSP
    DSPPacket pkt = sdio.readDSP1();
    if (pkt == null) return;
    lastDSPAlive = System.currentTimeMillis();
    log.fine("<DSP< "+pkt.toString());
    FAPIMessage msg = null;
    
    // Replies have bit 7 of cmd set. A SET_RSP with p1 of 0 is stored so it can be replayed after
    // a reboot.
    if (pkt.isReply()) {
      // response from DSP
      if (pkt.cmd == DSPPacket.SET_RSP && pkt.p1 == 0) {
        // write succeeded => store param for later restore after a reboot
        params.put(pkt.p3, pkt.p4);
      }
      
      // find locally issued request that might be waiting for this response
      Long seq = new Long(pkt.seq);
      FAPIMessage omsg = pending.get(seq);
      // A reply whose seq is no longer pending, for example after its cleanup timeout, is only
      // reported.
      if(omsg == null) {
        error("Unexpected response packet from DSP");
      }
      else {
        // the DSP answered, so earlier timeouts are no longer consecutive
        timeoutCount = 0;
        // create reply message
        if (omsg.getSender() != null) { // not local request
          // Requests made by doDSP have no sender, so their replies are consumed here.
          msg = omsg.createReply();
          msg.setPerformative(ACLMessage.INFORM);
        }
        // send data if required
        DSPPacket opkt = omsg.getDSPPacket();
        // FPGA_REQ stays pending until its FPGA_NTF arrives.
        if (opkt == null || opkt.cmd != DSPPacket.FPGA_REQ) pending.remove(seq);
        // Data bundled with the request is written only after the DSP accepts the header with p1
        // of 0.
        if (opkt != null && opkt.data != null && pkt.p1 == 0) {
          log.fine(">DSP> (data: "+opkt.data.length+" bytes)");
          sdio.writeDSP1(opkt.data);
        }
      }
    }
    else {
      // notification from DSP
      
      // check for data from DSP
      if (pkt.cmd == DSPPacket.RX_NTF || pkt.cmd == DSPPacket.REC_NTF ||
          pkt.cmd == DSPPacket.TSTRX_NTF || pkt.cmd == DSPPacket.FPGA_NTF) {
        // read bundled data
        int nquads = (int)(pkt.p3 / 16);
        // p3 is the data length in bytes, read as whole 16-byte blocks: p3=40 gives 3 blocks, or
        // 48 bytes.
        if (pkt.p3 % 16 != 0) nquads++;
        if (nquads > 0) {
          pkt.data = sdio.readDSP1(nquads*16, dataRetries, dataDelay);
          if (pkt.data == null)
            error("Missing data in DSP notification");
          else {
            log.fine("<DSP< data ("+pkt.data.length+" bytes)");
            // A short or missing read is reported, but the notification is still forwarded.
            if (pkt.data.length != nquads*16)
              error("Insufficient data in DSP notification");
          }
        }
      }
      
      // reply back to pending host requests if DSP notifies completion
      if (pkt.cmd == DSPPacket.FPGA_NTF) {
        Long seq = new Long(pkt.seq);
        FAPIMessage omsg = pending.remove(seq);
        // An FPGA_NTF goes back to the requester whose FPGA_REQ has the same seq. If there is
        // none, it goes to the notification topic.
        if (omsg == null) msg = createMessage(ACLMessage.INFORM, notify);
        else msg = createMessage(ACLMessage.INFORM, omsg.getSender());
      }
      // prepare DSP notification to be sent to subscribers
      else if (pkt.cmd != DSPPacket.DBG_NTF) {
        msg = createMessage(ACLMessage.INFORM, notify);
      }
      // debug output from DSP is only logged
      else {
        // data is null for DBG_NTF here, so encode returns only the 16-byte header.
        dbgOut(pkt.encode());
      }
    }
    
    // send to interested subscribers/requestors
    if (msg != null) {
      // FPGA_NTF messages carry the packet seq in their conversation id.
      if (pkt.cmd == DSPPacket.FPGA_NTF)
        msg.setConversationId("fpga-cid:"+pkt.seq);
      msg.setDSPPacket(pkt);
      send(msg);
    }
  }
  
  // DSP functions ------------------------------------------------------------
  
  private void doDSP(DSPPacket pkt, long timeout) {
    // A local request has no sender, so its reply is not forwarded, but a missed reply still
    // counts toward a reboot.
    FAPIMessage msg = new FAPIMessage(ACLMessage.REQUEST);
    log.fine(">DSP> "+pkt.toString());
    Long seq = new Long(pkt.seq);
    pending.put(seq, msg);
    addBehaviour(new CleanupBehaviour(this, timeout, seq));
    sdio.writeDSP1(pkt);
  }
  
  private void pingDSP() {
    // Each ping draws a fresh seq.
    doDSP(new DSPPacket(DSPPacket.PING_REQ, 0, 0, 0, 0), timeout);
  }
  
  private void rebootDSP() {
    warning("Trying to reboot DSP...");
    try {
      // The order is power off, power on, boot, then restore, with the configured delay between
      // each step.
      sdio.powerDSP1(false);
      Utils.sleep(dspPowerOffDelay);
      sdio.powerDSP1(true);
      Utils.sleep(dspPreBootDelay);
      sdio.bootDSP1();
      Utils.sleep(dspPostBootDelay);
      long rxEnable = -1;
      // Replies are not awaited: the writes go out back to back and the replies are read by later
      // ticks. HashMap order leaves the restore order unspecified, except that RX_ENABLE goes last.
      for (Long p: params.keySet()) {
        long v = params.get(p).longValue();
        if (p.longValue() == ModemParam.RX_ENABLE) rxEnable = v;
        else {
          // The key is split into two 16-bit halves, so 0x00030005 logs as PP.3.5.
          log.fine("Restore PP."+((p>>16)&0xffff)+"."+(p&0xffff)+"="+v);
          doDSP(new DSPPacket(DSPPacket.SET_REQ, 0, 0, p.longValue(), v), 3*timeout);
        }
      }
      // receiver enable is restored last
      if (rxEnable >= 0) {
        log.fine("Restore PP.RX-ENABLE="+rxEnable);
        doDSP(new DSPPacket(DSPPacket.SET_REQ, 0, 0, ModemParam.RX_ENABLE, rxEnable), 3*timeout);
      }
      warning("DSP reboot completed");
    }
    catch (Exception ex) {
      // Parameters not yet written when the exception occurs are not restored.
      warning("DSP reboot failed!");
    }
  }
}
