/*
 * Static facade over JadeGateway: each call builds a one-shot behaviour, runs it in the gateway
 * agent with JadeGateway.execute, which waits for the behaviour to finish, and passes arguments
 * and results through the static drop fields. Every method that executes a behaviour holds the
 * sync lock for the whole set, execute and read sequence, so only one behaviour is in flight and
 * callers never see each other's values.
 */
package org.zaldalor.modem;

import jade.core.AID;
import jade.core.ServiceException;
import jade.core.behaviours.OneShotBehaviour;
import jade.core.messaging.TopicManagementHelper;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;
import jade.util.leap.Properties;
import jade.wrapper.gateway.JadeGateway;

public class ModemGateway {
 
  /**
   * Lock guarding msgdrop, strdrop and aiddrop.
   */
  private static Object sync = new String();
  private static ACLMessage msgdrop = null;
  private static String strdrop = null;
  private static AID aiddrop = null;
  /**
   * Milliseconds that request and blockingReceive wait for a message.
   */
  private static long timeout = 1000;
  
  public static void init(String host, int port) {
    Properties p = new Properties();
    p.setProperty("host", host);
    p.setProperty("port", ""+port);
    // TopicManagementService is needed by the helper lookup in subscribeTopic.
    p.setProperty("services", "jade.core.event.NotificationService;jade.core.messaging.TopicManagementService");
    JadeGateway.init(null, p);
  }
  
  public static boolean isGatewayActive() {
    return JadeGateway.isGatewayActive();
  }
  
  public static void shutdown() {
    JadeGateway.shutdown();
  }
  
  public static void setTimeout(long t) {
    timeout = t;
  }
  
  public static AID getAID(String name) {
    synchronized (sync) {
      strdrop = name;
      try {
        JadeGateway.execute(new OneShotBehaviour() {
          public void action() {
            // false marks the name as local, so JADE qualifies it with the platform name.
            aiddrop = new AID(strdrop, false);
          }
        });
      } catch (Exception ex) {
        ex.printStackTrace();
        aiddrop = null;
      }
      // Reads and resets the result so a later call cannot see a stale AID; after a failure this
      // is null.
      AID rc = aiddrop;
      aiddrop = null;
      return rc;
    }
  }
  
  public static boolean send(FAPIMessage msg) {
    synchronized (sync) {
      msgdrop = msg.getACLMessage();
      try {
        JadeGateway.execute(new OneShotBehaviour() {
          public void action() {
            // Runs on the gateway agent's thread while the caller waits in execute under sync.
            myAgent.send(msgdrop);
            msgdrop = null;
          }
        });
      } catch (Exception ex) {
        ex.printStackTrace();
        msgdrop = null;
        // false reflects only an exception from execute; delivery to the receiver is not
        // confirmed.
        return false;
      }
      return true;
    }
  }
  
  public static FAPIMessage request(FAPIMessage msg) {  
    FAPIMessage rsp = null;    
    synchronized (sync) {
      msgdrop = msg.getACLMessage();
      try {
        JadeGateway.execute(new OneShotBehaviour() {
          public void action() {
            myAgent.send(msgdrop);
            MessageTemplate mt = MessageTemplate.MatchConversationId(msgdrop.getConversationId());
            // Waits up to timeout ms for a message with the request's conversation id; on timeout
            // reply is null and the method returns null, while messages with other ids stay
            // queued.
            ACLMessage reply = myAgent.blockingReceive(mt, timeout);
            msgdrop = reply;
          }
        });
      } catch (Exception ex) {
        ex.printStackTrace();
        msgdrop = null;
      }
      if (msgdrop != null) {
        rsp = new FAPIMessage(msgdrop);
        msgdrop = null;
      }
    }
    return rsp;
  }
  
  public static boolean subscribeTopic(String name) {
    synchronized (sync) {
      strdrop = name;
      try {
        JadeGateway.execute(new OneShotBehaviour() {
          public void action() {
            try {
              TopicManagementHelper helper = (TopicManagementHelper)
              myAgent.getHelper(TopicManagementHelper.SERVICE_NAME);
              AID topic = helper.createTopic(strdrop);
              helper.register(topic);
            } catch (ServiceException ex) {
              ex.printStackTrace();
              // Nulling strdrop is how the behaviour reports failure back to the caller.
              strdrop = null;
            }
          }
        });
      } catch (Exception ex) {
        strdrop = null;
      }
      // A null name also lands here and returns false.
      if (strdrop == null)
        return false;
      strdrop = null;
      return true;
    }
  }
  
  public static FAPIMessage receive() {
    FAPIMessage rsp = null;
    synchronized (sync) {
      try {
        JadeGateway.execute(new OneShotBehaviour() {
          public void action() {
            // Non-blocking: yields null at once when the agent's queue is empty.
            msgdrop = myAgent.receive();
          }
        });
      } catch (Exception ex) {
        ex.printStackTrace();
        msgdrop = null;
      }
      if (msgdrop != null) {
        rsp = new FAPIMessage(msgdrop);
        msgdrop = null;
      }
    }
    return rsp;
  }
  
  public static FAPIMessage blockingReceive() {
    FAPIMessage rsp = null;
    synchronized (sync) {
      try {
        JadeGateway.execute(new OneShotBehaviour() {
          public void action() {
            // Takes any message, waiting up to timeout ms; null if none arrives.
            msgdrop = myAgent.blockingReceive(timeout);
          }
        });
      } catch (Exception ex) {
        ex.printStackTrace();
        msgdrop = null;
      }
      if (msgdrop != null) {
        rsp = new FAPIMessage(msgdrop);
        msgdrop = null;
      }
    }
    return rsp;
  }
  
}
