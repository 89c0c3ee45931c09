/*
 * Runs AT command lines against one modem started once for the whole class, and checks both the
 * final OK or ERROR and the lines printed before it, which command returns as a list. The modem
 * and console are static and shared, so a setting changed by one test stays for the next:
 * agentParameters sets DEF_SCHEME back to 1, and newClientTakesOver swaps in a new console that
 * any later test then uses. The time helper and expect read values back from printed lines.
 */
package org.zaldalor.modem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zaldalor.modem.RunningModem.Console;
import org.zaldalor.modem.link.LinkCommands;
import org.zaldalor.modem.link.MacaCommands;
import org.zaldalor.modem.link.RangingCommands;
import org.zaldalor.modem.link.SimpleMacCommands;
import org.zaldalor.modem.phy.PhysicalCommands;

/**
 * AT commands on the console of one simulated modem started as the README does.
 */
public class ConsoleTest {

  private static RunningModem modem;
  private static Console c;

  /**
   * Started once, so every test talks to the same modem and agents.
   */
  @BeforeClass
  public static void start() throws Exception {
    modem = new RunningModem("console", 5100);
    c = modem.console();
  }

  @AfterClass
  public static void stop() throws Exception {
    modem.stop();
  }

  @Test
  public void answersHelpAndErrors() throws Exception {
    c.command("AT", "OK");
    // AT? prints every annotation text; a text may hold several lines, so each one is looked up on
    // its own below.
    List<String> help = c.command("AT?", "OK");
    List<String> texts = new ArrayList<String>();
    // The same five handler classes the interpreter registers, read the same way its help does, so
    // a new annotated method is checked here as well.
    for (Class<?> cls : new Class<?>[] {PhysicalCommands.class, LinkCommands.class,
        SimpleMacCommands.class, MacaCommands.class, RangingCommands.class})
      for (Method m : cls.getDeclaredMethods()) {
        if (m.getAnnotation(ATCmd.class) != null) texts.add(m.getAnnotation(ATCmd.class).value());
        if (m.getAnnotation(ATNtf.class) != null) texts.add(m.getAnnotation(ATNtf.class).value());
      }
    for (String t : texts)
      for (String line : t.split("\n"))
        assertTrue(line, help.contains(line));
    // Neither line is taken by a handler: the first matches no handler's prefix, and the second
    // does not start with AT.
    c.command("AT~FOO", "ERROR");
    c.command("HELLO", "ERROR");
  }

  @Test
  public void physicalParameters() throws Exception {
    // Replies name family and parameter by number, so PKTLEN of family 2 shows as ~PP.2.4.
    assertEquals("[~PP.2.4=9]", c.command("AT~PP.2.PKTLEN?", "OK").toString());
    assertEquals("[~PP.2.1=1]", c.command("AT~PP.2.ENABLE=1", "OK").toString());
    // the family carries over to the next item; names take '-' for '_'; numbers work as names
    assertEquals("[~PP.2.4=12, ~PP.2.2=3]", c.command("AT~PP.2.PKTLEN=12,FEC?", "OK").toString());
    // Without a family number the parameter goes to family 0.
    assertEquals("[~PP.0.4=36]", c.command("AT~PP.TX-ATT?", "OK").toString());
    assertEquals("[~PP.0.9=27000]", c.command("AT~PP.0.9?", "OK").toString());
    // ~PP? alone lists the parameter names, one a line, with '_' kept.
    assertTrue(c.command("AT~PP?", "OK").containsAll(List.of("PKTLEN", "TX_ATT", "LOOPBACK")));
    // An unknown name or a family that is not a number both give ERROR.
    c.command("AT~PP.2.NOPE?", "ERROR");
    c.command("AT~PP.X.PKTLEN?", "ERROR");
  }

  @Test
  public void agentParameters() throws Exception {
    // These handlers use handleParams, which prints prefix, P and the parameter number, with no
    // family level.
    assertTrue(c.command("AT~LP?", "OK").contains("SNOOP"));
    assertEquals("[~LP.5=0]", c.command("AT~LP.SNOOP?", "OK").toString());
    // parseParam reads DEF-SCHEME as DEF_SCHEME.
    assertEquals("[~LP.2=3]", c.command("AT~LP.DEF-SCHEME=3", "OK").toString());
    assertEquals("[~LP.2=3]", c.command("AT~LP.2?", "OK").toString());
    c.command("AT~LP.DEF_SCHEME=1", "OK");
    assertEquals("[~RP.0=1500]", c.command("AT~RP.SOUNDSPEED=1500", "OK").toString());
    assertEquals("[~RP.1=1]", c.command("AT~RP.ENABLE?", "OK").toString());
    assertEquals("[~SP.3=1]", c.command("AT~SP.BATCH_SIZE=1", "OK").toString());
    assertEquals("[~SP.0=2000]", c.command("AT~SP.TIMEOUT?", "OK").toString());
    c.command("AT~SP.NOPE?", "ERROR");
    // Neither =value nor a trailing '?', so handleParams returns false.
    c.command("AT~RP.ENABLE", "ERROR");
  }

  @Test
  public void physicalActions() throws Exception {
    c.command("AT~PCLR", "OK");
    c.command("AT~PRST.CNT=1", "OK");
    // After a 200 ms sleep the clock read through ~PTIME? must have grown.
    long t1 = time();
    Thread.sleep(200);
    assertTrue(time() > t1);
    c.command("AT~PTRIG", "OK");
    c.command("AT~PTRIG=" + (time() + 500000), "OK");
    // With NTF=0 a recording prints its header and then the samples as one hex line: 128 digits
    // for BB=64.
    c.command("AT~PREC.NTF=0", "OK");
    c.command("AT~PREC.BB=64", "OK");
    c.expect("~PREC.BB=64");
    assertEquals(128, c.expect("[0-9A-F]+").length());
    // With 1 only a STATS line is expected, here all zero with -Inf; with 2 a STATS line comes
    // before the header; 3 is refused.
    c.command("AT~PREC.NTF=1", "OK");
    c.command("AT~PREC.BB=256", "OK");
    c.expect("~PREC.BB.STATS=0,0,0,0,0,-Inf");
    c.command("AT~PREC.NTF=2", "OK");
    c.command("AT~PREC.CORR2=256", "OK");
    c.expect("~PREC.CORR2.STATS=.*");
    c.expect("~PREC.CORR2=256");
    c.command("AT~PREC.NTF=3", "ERROR");
    c.command("AT~PREC.CANCEL", "OK");
    // PNTF=0 clears the ~P handler's ntf flag, so the interpreter skips it and no ~PREC line may
    // arrive for 1000 ms.
    c.command("AT~PNTF=0", "OK");
    c.command("AT~PREC.BB=64", "OK");
    c.expectNone("~PREC.*", 1000);
    c.command("AT~PNTF=1", "OK");
    c.command("AT~PREC.AGC=64", "OK");
    c.expect("~PREC.AGC=64");
    c.expect("0+");
  }

  /**
   * Splitting "~PTIME=a,b" at '=' and ',' gives [~PTIME, a, b]; a is returned.
   */
  private long time() throws InterruptedException {
    String[] t = c.command("AT~PTIME?", "OK").get(0).split("[=,]");
    assertEquals("~PTIME", t[0]);
    return Long.parseLong(t[1]);
  }

  @Test
  public void transmitsWithHexData() throws Exception {
    c.command("AT~PP.1.ENABLE=1", "OK");
    c.command("AT~PP.CLOCK-NTF=1", "OK");
    c.command("AT~PTX.TESTPKT", "OK");
    c.expect("~PTX.PKT.TIME=.*");
    // send writes the command without waiting; readHexData then reads the next line(s), and the
    // status seen after the hex line is the command's.
    c.send("AT~PTX.PKT=9");
    // 16 digits fall short of the 18 that 9 bytes need, so readHexData waits for another line
    // until the timeout and returns null.
    c.command("0102030405060708", "ERROR");           // too short
    c.send("AT~PTX.PKT=9");
    c.command("0102030405060708GG", "ERROR");         // not hex
    c.send("AT~PTX.PKT=9");
    // 20 digits end the read loop but differ from 2*9, so the data is refused.
    c.command("01020304050607080910", "ERROR");       // too long
    c.send("AT~PTX.PKT=9");
    c.send("0102030405");                             // data may take more than one line
    c.command("06070809", "OK");
    c.command("AT~PTX.PKT=9", "ERROR");               // data never comes
    // the simulator's DSP takes no correlator template
    c.send("AT~PCORR1=4");
    c.command("01020304", "ERROR");
  }

  @Test
  public void newClientTakesOver() throws Exception {
    // Connecting a second client drops the first; c is moved to the new console so any later test
    // still has a live one.
    Console second = modem.connect();
    c.expect("\\[Connection dropped\\]");
    second.command("AT", "OK");
    c = second;
  }

  @Test
  public void logsInLogFormatterForm() throws Exception {
    // read gives the modem's log so far; each line that starts with a number must have five '|'
    // separated fields: number, class, method, upper case level and message.
    String log = modem.read();
    assertFalse(log, log.contains("Exception"));
    assertTrue(log, log.matches("(?s).*\\d+\\|org\\.zaldalor\\.modem\\.\\w+\\|info\\|INFO\\|\\[TCPServer\\].*"));
    for (String line : log.split("\n"))
      if (line.matches("\\d+\\|.*"))
        assertTrue(line, line.matches("\\d+\\|[\\w.$]+\\|[\\w$<>]+\\|[A-Z]+\\|.*"));
  }

}
