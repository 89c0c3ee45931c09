/*
 * Starts two modems and checks that the repeater on the second sends a broadcast back to its
 * sender, but not one whose source is the denied address 3. The second modem's arguments are the
 * README's SECOND list followed by the repeater's options, with the repeater agent appended to the
 * agent list from etc/modem.properties.
 */
package org.zaldalor.modem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zaldalor.modem.RunningModem.Console;

/**
 * The second modem also runs the repeater, as the README shows, with broadcast on and source 3
 * denied.
 */
public class RepeaterTest {

  private static RunningModem modem1, modem2;

  @BeforeClass
  public static void start() throws Exception {
    modem1 = new RunningModem("modem1", 5100);
    String agents = RunningModem.agents() + ";rpt:org.zaldalor.modem.net.Repeater";
    // SECOND holds 10 strings, so the array has 16 and the three extra name/value pairs fill
    // indexes 10 to 15.
    String[] args = new String[RunningModem.SECOND.length + 6];
    System.arraycopy(RunningModem.SECOND, 0, args, 0, RunningModem.SECOND.length);
    System.arraycopy(new String[] {"-agents", agents, "-rpt.broadcast", "1", "-rpt.src-deny", "3"}, 0,
        args, RunningModem.SECOND.length, 6);
    modem2 = new RunningModem("repeater", 5101, args);
  }

  @AfterClass
  public static void stop() throws Exception {
    modem1.stop();
    modem2.stop();
  }

  @Test
  public void repeatsAllowedBroadcasts() throws Exception {
    Console a = modem1.console();
    for (Console c : new Console[] {a, modem2.console()}) {
      c.command("AT~PP.1.ENABLE=1", "OK");
      c.command("AT~LP.ENABLE=1", "OK");
    }
    // Sends 4 bytes to destination 0; the data follows as one hex line, and the OK comes only
    // after it.
    a.send("AT~LTX.PKT=0,0,4");
    a.command("0A0B0C0D", "OK");
    // modem 1 hears its own packet again
    a.expect("~LRX\\.PKT=1,0,0,4,1,\\d+");
    a.expect("0A0B0C0D");
    // from a denied source
    a.command("AT~LP.ADDR=3", "OK");
    a.send("AT~LTX.PKT=0,0,4");
    a.command("1A1B1C1D", "OK");
    a.expectNone("~LRX\\.PKT.*", 5000);
  }

}
