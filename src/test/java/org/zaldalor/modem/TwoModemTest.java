/*
 * Starts two simulated modems, address 1 with the defaults and address 2 with the README's SECOND
 * arguments, and checks link, MAC, MACA, physical and ranging AT commands end to end over their
 * consoles. Both modems are shared by all tests and set up once with physical and link layers on
 * and a packet length of 18. @Before drops queued console lines so each test sees only its own
 * output, and tests restore what they change, such as snooping, notifications, CRC and link
 * enable.
 */
package org.zaldalor.modem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zaldalor.modem.RunningModem.Console;
import org.zaldalor.modem.link.Link;

/**
 * AT commands between two simulated modems, 1000 m apart, started as the README does.
 */
public class TwoModemTest {

  private static RunningModem modem1, modem2;
  private static Console a, b;

  @BeforeClass
  public static void start() throws Exception {
    modem1 = new RunningModem("modem1", 5100);
    modem2 = new RunningModem("modem2", 5101, RunningModem.SECOND);
    a = modem1.console();
    b = modem2.console();
    for (Console c : new Console[] {a, b}) {
      c.command("AT~PP.1.ENABLE=1", "OK");
      c.command("AT~LP.ENABLE=1", "OK");
      c.command("AT~PP.1.PKTLEN=18", "OK");
    }
  }

  @AfterClass
  public static void stop() throws Exception {
    modem1.stop();
    modem2.stop();
  }

  @Before
  public void clear() {
    a.clear();
    b.clear();
  }

  @Test
  public void linkPackets() throws Exception {
    // Sends 4 bytes to modem 2; the data follows as a hex line before the OK.
    a.send("AT~LTX.PKT=2,0,4");
    a.command("0A0B0C0D", "OK");
    // Source 1, destination 2, then the length 4.
    b.expect("~LRX\\.PKT=1,2,0,4,1,\\d+");
    b.expect("0A0B0C0D");
    // not for modem 2: seen only while snooping
    a.send("AT~LTX.PKT=3,0,2");
    a.command("0E0F", "OK");
    // Destination 3 is not modem 2's address, so nothing may show for 3 s.
    b.expectNone("~LRX\\.PKT.*", 3000);
    b.command("AT~LP.SNOOP=1", "OK");
    a.send("AT~LTX.PKT=3,0,2");
    a.command("1E1F", "OK");
    // While snooping, the same kind of packet shows with destination 3 under the SNOOP name.
    b.expect("~LRX\\.PKT\\.SNOOP=1,3,0,2,1,\\d+");
    b.command("AT~LP.SNOOP=0", "OK");
    // notifications off
    b.command("AT~LNTF=0", "OK");
    a.send("AT~LTX.PKT=2,0,1");
    a.command("2F", "OK");
    // With link notifications off, no line starting with ~LRX may come at all.
    b.expectNone("~LRX.*", 3000);
    b.command("AT~LNTF=1", "OK");
  }

  @Test
  public void timeStampedLinkPackets() throws Exception {
    a.send("AT~LTX.PKT.TS=2,0,2");
    a.command("3A3B", "OK");
    // substring(12) skips the 12 characters of "~LRX.TIME48="; "~LRX.TIME16=" has the same length.
    long t48 = Long.parseLong(b.expect("~LRX\\.TIME48=\\d+").substring(12));
    b.expect("~LRX\\.PKT=1,2,0,2,1,\\d+");
    a.send("AT~LTX.PKT.TS16=2,0,2");
    a.command("4A4B", "OK");
    long t16 = Long.parseLong(b.expect("~LRX\\.TIME16=\\d+").substring(12));
    b.expect("~LRX\\.PKT=1,2,0,2,1,\\d+");
    // both in microseconds of modem 1's clock, 16-bit stamps in units of 64 us
    assertEquals(0, t16 % Link.TIME16_MULT);
    // A 48-bit stamp above 1500000 us shows modem 1's clock has run for more than 1.5 s.
    assertTrue(t48 > 1500000);
    // a stamped packet too long for the frame fails, and the receiver stays on
    a.send("AT~LTX.PKT.TS=2,0,10");
    a.command("0102030405060708090A", "ERROR");
    // A packet from modem 2 back to modem 1 must still arrive after the failed send.
    b.send("AT~LTX.PKT=1,0,1");
    b.command("5F", "OK");
    a.expect("~LRX\\.PKT=2,1,0,1,1,\\d+");
  }

  @Test
  public void physicalPacketsAtTheOtherModem() throws Exception {
    a.command("AT~PTX.TESTPKT", "OK");
    b.expect("~PRX\\.PKT\\.TIME=\\d+,0,\\d+,\\d+");
    b.expect("~PRX\\.PKT=18,1,\\d+,0,0");
    b.command("AT~PP.1.TESTPKT=1", "OK");
    a.command("AT~PTX.TESTPKT", "OK");
    // In count mode only a statistics line with the count 1 comes, not the packet lines.
    b.expect("~PRX\\.TESTPKT\\.CNT=1,\\d+,0,144");
    // data with statistics: the test pattern itself
    b.command("AT~PP.1.TESTPKT=2", "OK");
    a.command("AT~PTX.TESTPKT", "OK");
    b.expect("~PRX\\.TESTPKT\\.PAT=18,1,\\d+,0,144");
    // The pattern starts 9FB6CD, and its 6 digits plus 30 more make the 36 hex digits of 18 bytes.
    b.expect("9FB6CD\\w{30}");
    b.command("AT~PP.1.TESTPKT=0", "OK");
    // a clear while a packet is processed, sent or received leaves the DSP able to go on
    a.command("AT~PTX.TESTPKT", "OK");
    // The clears come right after a send starts, 450 ms into a send, and once modem 2 has reported
    // a packet's time; each is followed by a 1 s pause.
    a.command("AT~PCLR", "OK");
    Thread.sleep(1000);
    a.command("AT~PTX.TESTPKT", "OK");
    Thread.sleep(450);
    a.command("AT~PCLR", "OK");
    Thread.sleep(1000);
    // Drops lines left by aborted packets, so the expect matches only this packet.
    b.clear();
    a.command("AT~PTX.TESTPKT", "OK");
    b.expect("~PRX\\.PKT\\.TIME=.*");
    b.command("AT~PCLR", "OK");
    Thread.sleep(1000);
    b.clear();
    a.command("AT~PTX.TESTPKT", "OK");
    b.expect("~PRX\\.PKT=18,1,\\d+,0,0");
  }

  @Test
  public void simpleMac() throws Exception {
    // A packet sent through the MAC arrives at modem 2 as an ordinary link packet.
    a.send("AT~MTX.PKT=2,0,3");
    a.command("5A5B5C", "OK");
    b.expect("~LRX\\.PKT=1,2,0,3,1,\\d+");
    b.expect("5A5B5C");
    a.send("AT~MTX.PKT.TS=2,0,3");
    a.command("6A6B6C", "OK");
    b.expect("~LRX\\.TIME48=\\d+");
    b.expect("6A6B6C");
    a.command("AT~MCLR", "OK");
  }

  @Test
  public void maca() throws Exception {
    // Link notifications are off, yet modem 2's console still shows the MACA frame as a hex line.
    b.command("AT~LNTF=0", "OK");
    a.send("AT~STX.PKT=2,3");
    a.command("7A7B7C", "OK");
    // the MACA data packet: type 131, sequence and batch numbers, then the data
    b.expect("83\\w{4}7A7B7C");
    // while the link is off, MACA keeps the packet and retries after its backoff time
    a.command("AT~LP.ENABLE=0", "OK");
    // Only log text written after this point is searched below.
    int from = modem1.read().length();
    a.send("AT~STX.PKT=2,2");
    a.command("8A8B", "OK");
    Thread.sleep(1000);
    String log = modem1.read().substring(from);
    // Splitting with limit -1 gives one more piece than there are matches, so exactly one link
    // error is logged within 1 s.
    assertEquals(log, 1, log.split("Link layer returned error", -1).length - 1);
    a.command("AT~LP.ENABLE=1", "OK");
    // Once the link is on again, the kept packet is retried and arrives.
    b.expect("83\\w{4}8A8B");
    b.command("AT~LNTF=1", "OK");
    // a bad packet has no destination
    a.command("AT~LP.CRC=0", "OK");
    a.send("AT~LTX.PKT=2,0,1");
    a.command("9A", "OK");
    b.expect("~LRX\\.BADPKT=1");
    a.command("AT~LP.CRC=1", "OK");
    Thread.sleep(500);
    assertFalse(modem2.read().contains("Exception"));
  }

  @Test
  public void ranging() throws Exception {
    assertTrue(a.command("AT~RP?", "OK").contains("SOUNDSPEED"));
    // the first exchange warms the simulators up; the second is measured
    for (int i = 0; i < 2; i++) {
      a.command("AT~RSYNC=2", "OK");
      // substring(9) skips "~RSYNC=2,"; modem 2 must report the negated offset for modem 1.
      long ofs = Long.parseLong(a.expect("~RSYNC=2,-?\\d+").substring(9));
      assertNear(1000, a.expect("~RRANGE=2,.*"));
      assertEquals(-ofs, Long.parseLong(b.expect("~RSYNC=1,-?\\d+").substring(9)));
      assertNear(1000, b.expect("~RRANGE=1,.*"));
    }
    // The query lists the stored offset from the exchanges above.
    assertTrue(a.command("AT~RSYNC.2?", "OK").stream().anyMatch(s -> s.matches("~RSYNC=2,-?\\d+")));
    a.command("AT~RREQ=2", "OK");
    assertNear(1000, a.expect("~RRANGE=2,.*"));
    Thread.sleep(2000);
    // With the trailing 1, both modems report a range, b first.
    a.command("AT~RBEACON=2,1", "OK");
    assertNear(1000, b.expect("~RRANGE=1,.*"));
    assertNear(1000, a.expect("~RRANGE=2,.*"));
    Thread.sleep(2000);
    b.command("AT~RNTF=0", "OK");
    // With ranging notifications off on modem 2, a beacon without the trailing 1 shows nothing
    // there for 4 s.
    a.command("AT~RBEACON=2", "OK");
    b.expectNone("~RRANGE.*", 4000);
    b.command("AT~RNTF=1", "OK");
    a.command("AT~RCLR=2", "OK");
    // After RCLR the stored offset for modem 2 reads "none".
    assertTrue(a.command("AT~RSYNC.2?", "OK").contains("~RSYNC=2,none"));
  }

  @Test
  public void syncPassedOnFromASnoopedNotification() throws Exception {
    // A third modem, address 3, at x 500 between the other two, with its own ports.
    RunningModem modem3 = new RunningModem("modem3", 5102, "-port", "1200", "-tcp.port", "5102",
        "-lnk.address", "3", "-maca.address", "3", "-dsp.x-pos", "500");
    try {
      Console c = modem3.console();
      c.command("AT~PP.1.ENABLE=1", "OK");
      c.command("AT~LP.ENABLE=1", "OK");
      c.command("AT~PP.1.PKTLEN=18", "OK");
      c.command("AT~RSYNC=2", "OK");
      b.expect("~RSYNC=3,-?\\d+");
      // modem 3 hears modem 1's notification to modem 2 and tells modem 1 its offset
      c.command("AT~LP.SNOOP=1", "OK");
      a.command("AT~RSYNC=2", "OK");
      // Modem 3 hears the exchange only while snooping, and its offset for modem 1 must be the
      // negative of modem 1's for modem 3.
      long ofs = Long.parseLong(c.expect("~RSYNC=1,-?\\d+").substring(9));
      assertEquals(-ofs, Long.parseLong(a.expect("~RSYNC=3,-?\\d+").substring(9)));
    } finally {
      modem3.stop();
    }
  }

  private static void assertNear(double range, String line) {
    // Parses the text after the first comma, so "~RRANGE=2,1003.5" gives 1003.5, which passes
    // within 100 of 1000.
    double r = Double.parseDouble(line.substring(line.indexOf(',') + 1));
    assertEquals(line, range, r, 100);
  }

}
