package org.zaldalor.modem;

import jade.core.AID;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Base class of the AT command handlers. Each handler takes the commands that start with "AT"
 * and its prefix, for example "~P", and prints the notifications of its agent.
 *
 * A command is run by the public {@link ATCmd} method whose name matches the command word: '_'
 * stands for '.', a trailing 'q' for '?', a trailing 'z' for the end of the command word, and
 * otherwise the name is a prefix of the command word. So TX_PKTz takes "AT~LTX.PKT=..." but not
 * "AT~LTX.PKT.TS=...", and Pq takes "AT~LP?". The method returns true for OK and false for ERROR.
 */
public class CommandHandler {

  /** Interpreter agent that runs this handler */
  protected ATCommandInterpreter agent;
  /** Timeout in ms for requests to agents and for hex data lines */
  protected long timeout;

  final String prefix;
  boolean ntf = true;

  /**
   * @param prefix command prefix following "AT", for example "~P"
   * @param agent interpreter agent
   */
  public CommandHandler(String prefix, ATCommandInterpreter agent) {
    this.prefix = prefix;
    this.agent = agent;
    timeout = agent.getAgentProperty("timeout", 5000);
  }

  /**
   * Runs a command line through the handler method that matches it; the longest match wins.
   *
   * @param line command line starting with "AT" and this handler's prefix
   * @return true for OK, false for ERROR (also when no method matches)
   * @throws Exception if the handler method throws
   */
  boolean execute(String line) throws Exception {
    String word = line.substring(2 + prefix.length());
    Method best = null;
    int bestLen = -1;
    for (Method m : getClass().getDeclaredMethods()) {
      if (m.getAnnotation(ATCmd.class) == null) continue;
      String name = m.getName().replace('_', '.');
      boolean end = name.endsWith("z");
      if (end || name.endsWith("q"))
        name = name.substring(0, name.length() - 1) + (end ? "" : "?");
      if (!word.startsWith(name)) continue;
      if (end && word.length() > name.length() && "=?".indexOf(word.charAt(name.length())) < 0)
        continue;
      if (name.length() > bestLen) {
        best = m;
        bestLen = name.length();
      }
    }
    if (best == null) return false;
    return (Boolean) best.invoke(this, new ATCommand(line, prefix));
  }

  // output ---------------------------------------------------------------------------------------

  /**
   * Prints a line, or lines, on the console.
   *
   * @param s text to print
   */
  protected void output(String s) {
    agent.output(s);
  }

  /**
   * @return bytes from buf[ofs] to buf[ofs+len-1] in hex
   */
  protected String formatBytes(byte[] buf, int ofs, int len) {
    return Utils.bytesToHexString(Arrays.copyOfRange(buf, ofs, ofs + len));
  }

  // input ----------------------------------------------------------------------------------------

  /**
   * Reads the hex data that the user types on the line(s) after the command.
   *
   * @param len number of bytes expected
   * @return data, or null if it does not come within the timeout, is not hex or does not fit len
   */
  protected byte[] readHexData(int len) {
    StringBuilder hex = new StringBuilder();
    MessageTemplate mt = MessageTemplate.MatchPerformative(ACLMessage.REQUEST);
    while (hex.length() < 2 * len) {
      ACLMessage line = agent.blockingReceive(mt, timeout);
      if (line == null || line.getContent() == null) return null;
      String s = line.getContent().trim();
      if (!s.matches("[0-9A-Fa-f]*")) return null;
      hex.append(s);
    }
    if (hex.length() != 2 * len) return null;
    return Utils.hexStringToBytes(hex.toString());
  }

  // agent requests -------------------------------------------------------------------------------

  /**
   * Sends a request and waits for its reply.
   *
   * @param msg request
   * @return true if the reply is AGREE
   */
  protected boolean sendAndCheckAck(FAPIMessage msg) {
    FAPIMessage reply = agent.request(msg, timeout);
    return reply != null && reply.getPerformative() == ACLMessage.AGREE;
  }

  /**
   * Looks up a parameter number by the name of a public static final int field of cls, with '-'
   * read as '_', or reads it as a plain number.
   *
   * @return parameter number, or -1 if unknown
   */
  protected int parseParam(Class<?> cls, String name) {
    try {
      Field f = cls.getField(name.replace('-', '_'));
      if (isParam(f)) return f.getInt(null);
    } catch (NoSuchFieldException | IllegalAccessException ex) {
      // not a name
    }
    try {
      return Utils.parseInt(name);
    } catch (NumberFormatException ex) {
      return -1;
    }
  }

  /**
   * @return names of the parameters in cls, one a line
   */
  protected String getParamHelp(Class<?> cls) {
    StringBuilder s = new StringBuilder();
    for (Field f : cls.getFields())
      if (isParam(f)) {
        if (s.length() > 0) s.append('\n');
        s.append(f.getName());
      }
    return s.toString();
  }

  private static boolean isParam(Field f) {
    int mod = f.getModifiers();
    return f.getType() == int.class && Modifier.isStatic(mod) && Modifier.isFinal(mod);
  }

  /**
   * Handles "P.name=value" (set) and "P.name?" (get) for an agent's parameters, and prints the
   * agent's answer as prefix+"P.parameter=value".
   *
   * @param aid agent
   * @param cls class whose constants name the parameters
   * @param c command
   * @return true if the agent answered INFORM
   */
  protected boolean handleParams(AID aid, Class<?> cls, ATCommand c) {
    if (c.cmd.length != 2) return false;
    int p = parseParam(cls, c.cmd[1]);
    if (p < 0) return false;
    FAPIMessage msg;
    if (c.param != null && c.param.length == 1) {
      msg = agent.createMessage(ACLMessage.REQUEST, aid, FAPIAgent.PARAM_SET);
      msg.add("value", c.param[0]);
    } else if (c.param == null && c.line.endsWith("?")) {
      msg = agent.createMessage(ACLMessage.REQUEST, aid, FAPIAgent.PARAM_GET);
    } else return false;
    msg.add("parameter", p);
    FAPIMessage reply = agent.request(msg, timeout);
    if (reply == null || reply.getPerformative() != ACLMessage.INFORM) return false;
    output(prefix + c.cmd[0] + "." + reply.get("parameter") + "=" + reply.get("value"));
    return true;
  }

  // notifications --------------------------------------------------------------------------------

  /**
   * Handles NTF=0|1, which turns this handler's notification lines off or on.
   *
   * @return false for any other value
   */
  protected boolean handleNtfCmd(ATCommand c) {
    if (c.param == null || c.param.length != 1 || (c.param[0] != 0 && c.param[0] != 1))
      return false;
    ntf = c.param[0] == 1;
    return true;
  }

  /**
   * Prints a notification, if it is one of this handler's.
   *
   * @param msg notification
   * @return true if this handler took the notification
   */
  protected boolean processNotification(FAPIMessage msg) {
    return false;
  }

}
