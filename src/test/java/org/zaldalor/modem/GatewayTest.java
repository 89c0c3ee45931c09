/*
 * Starts one simulated modem through RunningModem on console port 5100, then drives it from this
 * JVM through ModemGateway's static calls and checks the results both in the gateway's replies and
 * on the modem's AT console. The single test keeps a fixed order: init before getAID,
 * subscribeTopic before blockingReceive, and shutdown last.
 */
package org.zaldalor.modem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jade.core.AID;
import jade.lang.acl.ACLMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zaldalor.modem.RunningModem.Console;
import org.zaldalor.modem.link.LinkParam;

/**
 * ModemGateway, from this JVM, against a simulated modem started as the README does.
 */
public class GatewayTest {

  private static RunningModem modem;

  @BeforeClass
  public static void start() throws Exception {
    modem = new RunningModem("gateway", 5100);
  }

  @AfterClass
  public static void stop() throws Exception {
    modem.stop();
  }

  /**
   * Builds a REQUEST to the given agent, with the action as content and LinkParam.ENABLE as the
   * parameter; a null value leaves the "value" field out, as a get needs.
   */
  private static FAPIMessage param(AID lnk, String action, Integer value) {
    FAPIMessage req = new FAPIMessage(ACLMessage.REQUEST);
    req.addReceiver(lnk);
    req.setContent(action);
    req.add("parameter", LinkParam.ENABLE);
    if (value != null) req.add("value", value);
    return req;
  }

  @Test
  public void requestsSubscribesAndReceives() throws Exception {
    Console c = modem.console();
    ModemGateway.init("localhost", 1099);
    AID lnk = ModemGateway.getAID("lnk");
    // The link starts disabled, so the reply's value reads "0" as a string.
    assertEquals("0", ModemGateway.request(param(lnk, "get", null)).get("value"));
    FAPIMessage rsp = ModemGateway.request(param(lnk, "set", 1));
    assertEquals(ACLMessage.INFORM, rsp.getPerformative());
    assertEquals("1", rsp.get("value"));
    // Reading the same parameter on the AT console shows the gateway's set reached the modem.
    assertTrue(c.command("AT~LP.ENABLE?", "OK").contains("~LP.1=1"));
    assertTrue(ModemGateway.subscribeTopic("phy-ntf"));
    // as in the README: the command is typed while the gateway waits
    ModemGateway.setTimeout(60000);
    Thread typist = new Thread(() -> {
      try {
        Thread.sleep(3000);
        c.command("AT~PREC.BB=256", "OK");
      } catch (InterruptedException ex) {
        // the test fails below
      }
    });
    typist.start();
    FAPIMessage ntf = ModemGateway.blockingReceive();
    typist.join();
    assertEquals("REC.BB", ntf.get("type"));
    assertEquals(256, ntf.getData().length);
    ModemGateway.setTimeout(1000);
    // With a 1 s timeout and nothing more pending, blockingReceive returns null.
    assertNull(ModemGateway.blockingReceive());
    // send does not wait for a reply, so the test pauses 1 s before reading the parameter on the
    // console.
    assertTrue(ModemGateway.send(param(lnk, "set", 0)));
    Thread.sleep(1000);
    assertTrue(c.command("AT~LP.ENABLE?", "OK").contains("~LP.1=0"));
    ModemGateway.shutdown();
  }

}
