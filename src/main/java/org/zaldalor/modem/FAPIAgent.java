package org.zaldalor.modem;

import jade.core.AID;
import jade.core.Agent;
import jade.core.ServiceException;
import jade.core.behaviours.CyclicBehaviour;
import jade.core.messaging.TopicManagementHelper;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.SearchConstraints;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.domain.FIPAException;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;
import jade.util.Logger;

import java.util.logging.Level;

/**
 * Common superclass for FAPI agents.
 */
public class FAPIAgent extends Agent {

  /** Warnings topic */
  public static final String WARNINGS = "warnings";
  /** Parameter set action */
  public static final String PARAM_SET = "set";
  /** Parameter get action */
  public static final String PARAM_GET = "get";

  /** Logger */
  protected java.util.logging.Logger log = Logger.getMyLogger(getClass().getName());
  /** Warnings topic */
  protected AID warningsTopic;
  /** Modem address */
  protected int address = Modem.getAddress();
  /** State for the service registered */
  protected boolean serviceRegistered = false;

  /**
   * Every incoming message is wrapped and passed to handleMessage. block() suspends the behaviour
   * until the next message arrives instead of spinning. An exception from a handler is logged and
   * the loop carries on.
   */
  protected void setup() {
    // register default message handlers
    addBehaviour(new CyclicBehaviour(this) {
      public void action() {
        try {
          ACLMessage amsg = myAgent.receive();
          if (amsg == null) block();
          else {
            FAPIMessage msg = new FAPIMessage(amsg);
            handleMessage(msg);
          }
        }
        catch (Exception ex) {
          stackDump(ex);
        }
      }
    });
  }

  protected void takeDown() {
    try {
      // Deregisters only if registerService succeeded. Failures during shutdown are ignored.
      if (serviceRegistered)
        DFService.deregister(this);
    }
    catch (Exception ex) {
      // do nothing
    }
  }

  // agent property helpers -----------------------------------------------------------------------


  public String getAgentProperty(String name, String defVal) {
    // Unqualified names are prefixed with the agent's local name, and an address-specific entry
    // wins. Agent dsp at address 5 reading timeout checks dsp.timeout@5 first, then dsp.timeout.
    if (!name.contains(".")) {
      String aname = getAID().getLocalName();
      name = aname + "." + name;
    }
    if (address > 0) {
      String s = getProperty(name + "@" + address, null);
      if (s != null)
        return stripComments(s);
    }
    return stripComments(getProperty(name, defVal));
  }

  /**
   * Text after '#' is a comment and the rest is trimmed. Null stays null so callers can fall back
   * to their defaults.
   */
  private String stripComments(String s) {
    if (s == null) return null;
    int pos = s.indexOf('#');
    if (pos < 0) return s.trim();
    return s.substring(0, pos).trim();
  }


  public int getAgentProperty(String name, int defVal) {
    String s = getAgentProperty(name, null);
    if (s == null) return defVal;
    // An unparsable value is logged and replaced by the default. A missing one falls back
    // silently.
    try {
      return Utils.parseInt(s);
    }
    catch (NumberFormatException ex) {
      log.warning("Invalid property value '" + s + "' for " + name);
      return defVal;
    }
  }

  public double getAgentProperty(String name, double defVal) {
    String s = getAgentProperty(name, null);
    if (s == null) return defVal;
    try {
      return Double.parseDouble(s);
    }
    catch (NumberFormatException ex) {
      log.warning("Invalid property value '" + s + "' for " + name);
      return defVal;
    }
  }

  // message creation helpers -----------------------------------------------------------------------

  /**
   * Creates an outgoing FAPI message of given performative.
   *
   * @param perf performative
   * @param sendto agent to send to
   *
   * @return FAPI message with specified performative
   */
  public FAPIMessage createMessage(int perf, AID sendto) {
    FAPIMessage msg = new FAPIMessage(perf);
    msg.addReceiver(sendto);
    return msg;
  }

  /**
   * Creates an outgoing FAPI message of given performative.
   *
   * @param perf performative
   * @param sendto agent to send to
   * @param s ASCII string to be assigned as the message content
   *
   * @return FAPI message with specified performative
   */
  public FAPIMessage createMessage(int perf, AID sendto, String s) {
    FAPIMessage msg = createMessage(perf, sendto);
    msg.setContent(s);
    return msg;
  }

  /**
   * Creates an outgoing FAPI message of given performative.
   *
   * @param perf performative
   * @param sendto agent to send to
   * @param data buffer to be assigned as the message data
   *
   * @return FAPI message with specified performative
   */
  public FAPIMessage createMessage(int perf, AID sendto, byte[] data) {
    FAPIMessage msg = createMessage(perf, sendto);
    msg.setData(data);
    return msg;
  }

  /**
   * Creates a message template for a reply to the specified outgoing message.
   *
   * @param msg original message being replied to
   *
   * @return message template
   */
  public MessageTemplate replyFor(FAPIMessage msg) {
    // Replies are matched by conversation id alone.
    return MessageTemplate.MatchConversationId(msg.getConversationId());
  }

  /**
   * Returns null if the topic service is unavailable.
   */
  public AID getTopic(String name) {
    try {
      TopicManagementHelper helper = (TopicManagementHelper)getHelper(TopicManagementHelper.SERVICE_NAME);
      return helper.createTopic(name);
    }
    catch (ServiceException ex) {
      stackDump("Unable to get topic: " + name, ex);
      return null;
    }
  }

  public void subscribeTopic(String name) {
    try {
      TopicManagementHelper helper = (TopicManagementHelper)getHelper(TopicManagementHelper.SERVICE_NAME);
      AID topic = helper.createTopic(name);
      helper.register(topic);
    }
    catch (ServiceException ex) {
      stackDump("Unable to subscribe to topic: " + name, ex);
    }
  }

  // error/warning handling --------------------------------------------------------------------------

  public void info(String s) {
    s = "[" + getClass().getSimpleName() + "] " + s;
    log.info(s);
  }

  public void warning(String s) {
    s = "[" + getClass().getSimpleName() + "] " + s;
    log.warning(s);
    // The warnings topic is looked up on the first warning or error.
    if (warningsTopic == null)
      warningsTopic = getTopic(WARNINGS);
    FAPIMessage msg = createMessage(ACLMessage.INFORM, warningsTopic, "warning");
    msg.add("message", s);
    send(msg);
  }

  public void error(String s) {
    s = "[" + getClass().getSimpleName() + "] " + s;
    log.severe(s);
    if (warningsTopic == null)
      warningsTopic = getTopic(WARNINGS);
    FAPIMessage msg = createMessage(ACLMessage.INFORM, warningsTopic, "error");
    msg.add("message", s);
    send(msg);
  }

  public void stackDump(Throwable ex) {
    String s = "[" + getClass().getSimpleName() + "] Stack trace:";
    log.log(Level.WARNING, s, ex);
  }

  public void stackDump(String msg, Throwable ex) {
    String s = "[" + getClass().getSimpleName() + "] " + msg + "\nStack trace:";
    log.log(Level.WARNING, s, ex);
  }
  
  // messaging helpers -------------------------------------------------------------------------------

  /**
   * Sends the specified outgoing message.
   *
   * @param msg outgoing FAPI message
   */
  public void send(FAPIMessage msg) {
    send(msg.getACLMessage());
  }

  /**
   * Sends the specified outgoing message, and waits for a reply with a specified timeout.
   *
   * @param msg outgoing FAPI message
   * @param timeout timeout in milliseconds to wait for reply
   *
   * @return reply as a FAPI message if it arrives within the timeout period, otherwise null
   */
  public FAPIMessage request(FAPIMessage msg, long timeout) {
    send(msg);
    // Blocks this agent's thread for up to timeout ms, and no other behaviour runs in the
    // meantime.
    ACLMessage reply = blockingReceive(replyFor(msg), timeout);
    if (reply == null) return null;
    return new FAPIMessage(reply);
  }

  public boolean registerService(String name, String type) {
    DFAgentDescription dfd = new DFAgentDescription();
    dfd.setName(getAID());
    ServiceDescription sd = new ServiceDescription();
    sd.setType(type);
    sd.setName(name);
    dfd.addServices(sd);
    try {
      DFService.register(this, dfd);
      // Set only on success, so takeDown deregisters only what was registered.
      serviceRegistered = true;
      return true;
    }
    catch (FIPAException fe) {
      // do nothing
    }
    return false;
  }

  public AID[] findService(String type) {
    DFAgentDescription dfd = new DFAgentDescription();
    ServiceDescription sd = new ServiceDescription();
    sd.setType(type);
    dfd.addServices(sd);
    SearchConstraints ALL = new SearchConstraints();
    // A limit of -1 asks the directory for all matches.
    ALL.setMaxResults(new Long(-1));
    try {
      DFAgentDescription[] result = DFService.search(this, dfd, ALL);
      AID[] agents = new AID[result.length];
      for (int i = 0; i < result.length; i++)
        agents[i] = result[i].getName();
      return agents;
    }
    catch (FIPAException fe) {
      // do nothing
    }
    // Returns null on a directory failure, and an empty array when nothing matches.
    return null;
  }

  protected void handleMessage(FAPIMessage msg) throws Exception {
    // handle messages here, do not catch any exceptions there - that's handled by the caller
  }

  /**
   * Returns true only when the request was a set or a get and a reply was sent. A negative result
   * from setParam or getParam is sent back as FAILURE.
   */
  protected boolean handleParamRequest(FAPIMessage rxmsg) {
    if (rxmsg.getPerformative() != ACLMessage.REQUEST)
      return false;
    String action = rxmsg.getContent();
    if (action == null)
      return false;
    if (action.equals(PARAM_SET)) {
      FAPIMessage rsp = rxmsg.createReply();
      rsp.setContent(action);
      int param = rxmsg.getAsInteger("parameter");
      int value = rxmsg.getAsInteger("value");
      value = setParam(param, value);
      if (value < 0)
        rsp.setPerformative(ACLMessage.FAILURE);
      else {
        rsp.setPerformative(ACLMessage.INFORM);
        rsp.add("parameter", param);
        rsp.add("value", value);
      }
      send(rsp);
      return true;
    }
    if (action.equals(PARAM_GET)) {
      FAPIMessage rsp = rxmsg.createReply();
      rsp.setContent(action);
      int param = rxmsg.getAsInteger("parameter");
      int value = getParam(param);
      if (value < 0)
        rsp.setPerformative(ACLMessage.FAILURE);
      else {
        rsp.setPerformative(ACLMessage.INFORM);
        rsp.add("parameter", param);
        rsp.add("value", value);
      }
      send(rsp);
      return true;
    }
    return false;
  }

  /**
   * The result is sent back as the value, and a negative result means failure. This default fails
   * every request unless overridden.
   */
  protected int setParam(int param, int value) {
    // do nothing
    return -1;
  }

  protected int getParam(int param) {
    // do nothing
    return -1;
  }

}
