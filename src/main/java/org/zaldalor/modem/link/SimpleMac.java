package org.zaldalor.modem.link;

import jade.core.AID;
import jade.core.behaviours.CyclicBehaviour;
import jade.lang.acl.ACLMessage;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.zaldalor.modem.FAPIAgent;
import org.zaldalor.modem.FAPIMessage;

/**
 * Simple MAC layer that allows multiple layers above to share the modem.
 * Packets requested by higher layers are queued and passed on to the link
 * layer one at a time. If the link layer does not accept a packet, the
 * transmission is retried after a random backoff, and the packet is dropped
 * once the retry limit is reached.
 *
 * <p>A REQUEST with data queues the packet and is acknowledged immediately.
 * This only confirms that the packet was queued, not that it was transmitted
 * or received by the intended recipient(s).</p>
 *
 * <p>A special REQUEST/CLEAR can be used to clear all pending outgoing
 * packets in the queue.</p>
 *
 * @composed 1 - 1 jade.core.AID
 */
public class SimpleMac extends FAPIAgent {

  // message type definitions
  public static final String CLEAR = "clr";

  // aids we interact with
  private AID link;     // link layer to transmit on, default: "lnk"

  // configurable options
  private long timeout; // tx timeout (ms), default: 2000 ms
  private int maxBackoff;
  private int maxRetry;
  /**
   * Failed attempts for the packet at the head of the queue; reset whenever that packet leaves the
   * queue.
   */
  private int retry;

  // queue of messages to transmit
  private List<FAPIMessage> queue = new LinkedList<FAPIMessage>();
  private CyclicBehaviour queueMonitor;
  private Random rnd = new Random();

  @Override
  public void setup() {
    super.setup();
    info("$Id: SimpleMac.java 7886 2011-08-24 11:28:08Z DevUserTwo $");
    link = new AID(getAgentProperty("lnk", "lnk"), false);
    timeout = getAgentProperty("timeout", 2000);
    maxBackoff = getAgentProperty("max-backoff", 2000);
    maxRetry = getAgentProperty("max-retry", 1);
    retry = 0;
    queueMonitor = new CyclicBehaviour() {
      @Override
      public void action() {
        if (queue.isEmpty())
          block();    // nothing to tx, sit idle
        else if (!transmit())
          block((int)(maxBackoff*rnd.nextDouble()));    // could not tx, wait for a randomized period of time
      }
    };
    addBehaviour(queueMonitor);
  }

  @Override
  protected void handleMessage(FAPIMessage msg) {
    if (msg.getPerformative()==ACLMessage.REQUEST) {
      FAPIMessage rsp = msg.createReply();
      rsp.setPerformative(ACLMessage.NOT_UNDERSTOOD);
      if (msg.containsData()) {
        // Acknowledged as soon as it is queued, before any transmission is attempted.
        queue.add(msg);
        // Wakes the behaviour if it is blocked idle, so the packet is tried without waiting.
        queueMonitor.restart();
        rsp.setPerformative(ACLMessage.AGREE);
      } else {
        String action = msg.getContent();
        if (action != null && action.equals(CLEAR)) {
          queue.clear();
          rsp.setPerformative(ACLMessage.AGREE);
        }
      }
      send(rsp);
    }
  }

  private boolean transmit() {
    // Only the head packet is tried, so packets leave in arrival order.
    FAPIMessage msg = queue.get(0);

    // prepare a new message
    FAPIMessage req = createMessage(ACLMessage.REQUEST, link);
    String src = msg.get("source");
    if (src != null)
      req.add("source", src);
    req.add("destination", msg.getAsInteger("destination", 0));
    req.add("protocol", msg.getAsInteger("protocol", 0));
    Integer scheme = msg.getAsInteger("scheme");
    if (scheme != null)
      req.add("scheme", scheme.intValue());
    // Any nonzero time-stamp is passed on as 1.
    if (msg.getAsInteger("time-stamp", 0) != 0)
      req.add("time-stamp", 1);
    req.setData(msg.getData());
    FAPIMessage reply = request(req, timeout);
    if (reply != null && reply.getPerformative() == ACLMessage.AGREE) {
      queue.remove(0);
      retry=0;
      return true;
    }

    // remove message if retry fails too much
    if (maxRetry > 0) {
      retry++;
      if (retry>=maxRetry) {
        queue.remove(0);
        retry=0;
      }
    }
    return false;
  }

}
