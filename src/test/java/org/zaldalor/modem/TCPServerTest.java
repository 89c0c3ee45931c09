/*
 * Checks that the modem's console survives a client whose connection is reset. A second raw client
 * takes the console over, is closed with a reset, and the modem must then use less than 1000 ms of
 * processor time over a 2 s window and still answer AT from a new client.
 */
package org.zaldalor.modem;

import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console of a simulated modem started as the README does, when a client's connection fails.
 */
public class TCPServerTest {

  private static RunningModem modem;

  @BeforeClass
  public static void start() throws Exception {
    modem = new RunningModem("tcpserver", 5100);
  }

  @AfterClass
  public static void stop() throws Exception {
    modem.stop();
  }

  @Test
  public void closesAResetConnection() throws Exception {
    Socket client = new Socket("localhost", 5100);
    // The new client takes the console over, so the first Console sees the drop notice.
    modem.console().expect("\\[Connection dropped\\]");
    // Linger on with a zero timeout makes close send a TCP reset instead of a normal close.
    client.setSoLinger(true, 0);
    client.close();
    Thread.sleep(500);
    // The 500 ms pause lets the reset take effect before CPU time is sampled twice, 2 s apart.
    long cpu = modem.cpuMillis();
    Thread.sleep(2000);
    cpu = modem.cpuMillis() - cpu;
    assertTrue(cpu + " ms", cpu < 1000);
    // A fresh client must still get OK.
    modem.connect().command("AT", "OK");
  }

}
