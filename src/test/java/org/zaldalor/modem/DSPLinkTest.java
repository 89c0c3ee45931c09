/*
 * Starts an external device process, waits for its device file, then starts the modem with DSPLink
 * in place of the simulator and a clock scale of 1024, and opens a gateway to send DSP packets
 * straight to the dsp agent. The tests go from console commands through loopback, to a forced hang
 * and reboot, to isolated response timeouts, and check results in the modem's log and in the
 * device's own log. Device and modem are shared by every test and stopped in the reverse order of
 * their start.
 */
package org.zaldalor.modem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zaldalor.modem.RunningModem.Console;

/**
 * The hardware path: DSPLink, SDIOLink and UnixIO on the device stand-in, started as the README
 * does.
 */
public class DSPLinkTest {

  private static Process device;
  private static File deviceLog = new File("target/dsp-device.log");
  private static RunningModem modem;

  @BeforeClass
  public static void start() throws Exception {
    device = new ProcessBuilder("python3", "stubs/dsp-device.py").redirectErrorStream(true)
        .redirectOutput(deviceLog).start();
    // Waits at most 50 times 100 ms for the device file; the modem is started either way.
    for (int i = 0; i < 50 && !new File("/dev/unet_sdio0").exists(); i++) Thread.sleep(100);
    // The usual agent list, with DSPLink put where sim.ModemSimulator was.
    modem = new RunningModem("dsplink", 5100, "-agents", RunningModem.agents().replace("sim.ModemSimulator", "DSPLink"),
        "-dsp.fpga-file", "stubs/fpga.bin", "-dsp.dsp1-file", "stubs/dsp1.bin", "-modem.clock-scale", "1024");
    ModemGateway.init("localhost", 1099);
  }

  @AfterClass
  public static void stop() throws Exception {
    ModemGateway.shutdown();
    modem.stop();
    device.destroy();
  }

  @Test
  public void requestsAndNotificationsReachTheDSP() throws Exception {
    Console c = modem.console();
    assertTrue(c.command("AT~PP.1.PKTLEN=9", "OK").contains("~PP.1.4=9"));
    assertTrue(c.command("AT~PP.1.PKTLEN?", "OK").contains("~PP.1.4=9"));
    assertTrue(c.command("AT~PTIME?", "OK").get(0).matches("~PTIME=\\d+,\\d+"));
    // Here the DSP takes a 4-byte correlator template, which the simulator refuses.
    c.send("AT~PCORR1=4");
    c.command("01020304", "OK");
    // With loopback on, the link's own transmission comes back as ~LRX.PKT followed by its data
    // line.
    c.command("AT~PP.LOOPBACK=1", "OK");
    c.command("AT~PP.1.ENABLE=1", "OK");
    c.command("AT~LP.ENABLE=1", "OK");
    c.send("AT~LTX.PKT=0,0,4");
    c.command("0A0B0C0D", "OK");
    c.expect("~LRX\\.PKT=1,0,0,4,1,\\d+");
    c.expect("0A0B0C0D");
    c.command("AT~PP.1.PKTLEN=18", "OK");
    c.send("AT~LTX.PKT.TS=0,0,3");
    c.command("112233", "OK");
    c.expect("~LRX\\.TIME48=\\d+");
    c.expect("~LRX\\.PKT=1,0,0,3,1,\\d+");
    // at 1024 us a tick, a stamp of 64 us units is past 2^24 after a second: (1024*ticks + 1500157)/64
    c.send("AT~LTX.PKT.TS16=0,0,3");
    c.command("445566", "OK");
    // substring(12) skips "~LRX.TIME16=", leaving only the stamp.
    assertEquals(15, Long.parseLong(c.expect("~LRX\\.TIME16=\\d+").substring(12)) / 64 % 16);
    c.command("AT~PREC.NTF=0", "OK");
    c.command("AT~PREC.BB=256", "OK");
    c.expect("~PREC\\.BB=256");
    c.expect("(00){256}");
    // past the link's waits for the transmissions' clock notifications
    Thread.sleep(4000);
    assertFalse(modem.read().contains("Packet transmission failed"));
  }

  @Test
  public void rebootsAHungDSPAndRestoresItsParameters() throws Exception {
    Console c = modem.console();
    c.command("AT~PP.2.PKTLEN=12", "OK");
    // The DSP answers ERROR_RSP to a request it does not know, and the link logs it as SEVERE.
    assertEquals(DSPPacket.ERROR_RSP, ModemGateway.request(toDSP(new DSPPacket(0x0D, 0, 0, 0, 0))).getDSPPacket().cmd);
    modem.awaitLog("SEVERE\\|\\[DSPLink\\] \\[DSP\\] Unknown request 0x0D", 5000);
    // After HANG_REQ the test waits up to 20 s for the reboot line; the device log must then show
    // the boot data sent twice, and PKTLEN 12, set before the hang, must read back.
    ModemGateway.send(toDSP(new DSPPacket(DSPPacket.HANG_REQ, 0, 0, 0, 0)));
    modem.awaitLog("DSP reboot completed", 20000);
    String log = new String(Files.readAllBytes(deviceLog.toPath()));
    assertEquals(log, 2, log.split("boot or configuration data").length - 1);
    assertTrue(c.command("AT~PP.2.PKTLEN?", "OK").contains("~PP.2.4=12"));
    // pings go on, answered
    Thread.sleep(5000);
    // Only log text after the reboot line is checked for timeouts.
    String after = modem.read().split("DSP reboot completed")[1];
    assertTrue(after, !after.contains("timeout"));
  }

  @Test
  public void isolatedTimeoutsDoNotRebootTheDSP() throws Exception {
    // Only log written from here on is counted.
    int from = modem.read().length();
    // Three rounds, seq 1001, 1003 and 1005, each with one answered request after a TX_REQ whose
    // data is left out.
    for (long seq = 1001; seq < 1007; seq += 2) {
      // the DSP takes the request after a TX_REQ whose data never comes for that data
      assertEquals(DSPPacket.TX_RSP, ModemGateway.request(toDSP(new DSPPacket(DSPPacket.TX_REQ, 0, 0, 16, 0, seq))).getDSPPacket().cmd);
      // Sent without waiting: this request goes unanswered each round, so three rounds give the
      // three response timeouts counted below, and none of them may lead to a reboot.
      ModemGateway.send(toDSP(new DSPPacket(DSPPacket.GET_REQ, 0, 0, 4, 0, seq + 100)));
      Thread.sleep(1500);
      assertEquals(DSPPacket.GET_RSP, ModemGateway.request(toDSP(new DSPPacket(DSPPacket.GET_REQ, 0, 0, 4, 0, seq + 1))).getDSPPacket().cmd);
    }
    Thread.sleep(1500);
    String log = modem.read().substring(from);
    assertEquals(log, 3, log.split("DSP response timeout").length - 1);
    assertFalse(log, log.contains("reboot"));
  }

  /**
   * Addresses a packet to the agent the gateway knows as dsp.
   */
  private static FAPIMessage toDSP(DSPPacket pkt) {
    FAPIMessage req = new FAPIMessage(16);
    req.addReceiver(ModemGateway.getAID("dsp"));
    req.setDSPPacket(pkt);
    return req;
  }

}
