package org.zaldalor.modem;

import jade.core.AID;
import jade.lang.acl.ACLMessage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.zaldalor.modem.link.LinkCommands;
import org.zaldalor.modem.link.MacaCommands;
import org.zaldalor.modem.link.RangingCommands;
import org.zaldalor.modem.link.SimpleMacCommands;
import org.zaldalor.modem.phy.PhysicalCommands;

/**
 * AT command interpreter agent. Each line typed on the console arrives as a REQUEST with the line
 * as content, and is run by the command handler whose prefix follows "AT"; the result is printed
 * as OK or ERROR. "AT" alone is OK, and "AT?" lists every command and notification. Notifications
 * from the agents are printed by the handlers whose notifications are on.
 *
 * <h2>Configuration parameters</h2>
 * <table>
 * <tr><td><b>name</b></td><td><b>type</b></td><td><b>description</b></td><td><b>default</b></td></tr>
 * <tr><td>tcp</td><td>String</td><td>console agent that prints the output</td><td>tcp</td></tr>
 * <tr><td>timeout</td><td>long</td><td>timeout in ms for agent requests and hex data lines</td><td>5000ms</td></tr>
 * </table>
 */
public class ATCommandInterpreter extends FAPIAgent {

  private AID console;
  private List<CommandHandler> handlers = new ArrayList<CommandHandler>();

  @Override
  protected void setup() {
    super.setup();
    console = new AID(getAgentProperty("tcp", "tcp"), false);
    handlers.add(new PhysicalCommands(this));
    handlers.add(new LinkCommands(this));
    handlers.add(new SimpleMacCommands(this));
    handlers.add(new MacaCommands(this));
    handlers.add(new RangingCommands(this));
  }

  @Override
  protected void handleMessage(FAPIMessage msg) {
    if (msg.getPerformative() == ACLMessage.REQUEST && msg.getContent() != null) {
      output(execute(msg.getContent().trim()) ? "OK" : "ERROR");
    } else if (msg.getPerformative() == ACLMessage.INFORM) {
      for (CommandHandler h : handlers)
        if (h.ntf && h.processNotification(msg)) break;
    }
  }

  /**
   * Prints a line, or lines, on the console.
   *
   * @param s text to print
   */
  void output(String s) {
    send(createMessage(ACLMessage.INFORM, console, s));
  }

  private boolean execute(String line) {
    if (line.equals("AT")) return true;
    if (line.equals("AT?")) {
      help();
      return true;
    }
    for (CommandHandler h : handlers) {
      if (!line.startsWith("AT" + h.prefix)) continue;
      try {
        return h.execute(line);
      } catch (Exception ex) {
        log.fine("Command failed: " + line + " (" + ex + ")");
        return false;
      }
    }
    return false;
  }

  private void help() {
    for (CommandHandler h : handlers) {
      for (Method m : h.getClass().getDeclaredMethods())
        if (m.getAnnotation(ATCmd.class) != null) output(m.getAnnotation(ATCmd.class).value());
      for (Method m : h.getClass().getDeclaredMethods())
        if (m.getAnnotation(ATNtf.class) != null) output(m.getAnnotation(ATNtf.class).value());
    }
  }

}
