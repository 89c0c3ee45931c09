package org.zaldalor.modem;

/**
 * One parsed AT command line.
 */
public class ATCommand {

  /** The line as typed */
  public String line;
  /** Command word after AT and the handler prefix, split at '.' */
  public String[] cmd;
  /** Integers after '=', split at ','; null if there is no '=' or they are not all integers */
  public int[] param = null;

  /**
   * Parses a command line, for example "AT~PREC.CORR2=64" with prefix "~P" gives cmd
   * {"REC", "CORR2"} and param {64}.
   *
   * @param line command line
   * @param prefix handler prefix following "AT"
   */
  public ATCommand(String line, String prefix) {
    this.line = line;
    String s = line.substring(2 + prefix.length());
    int end = s.length();
    int eq = s.indexOf('=');
    int q = s.indexOf('?');
    if (eq >= 0) end = eq;
    if (q >= 0 && q < end) end = q;
    cmd = s.substring(0, end).split("\\.");
    if (eq < 0) return;
    String[] p = s.substring(eq + 1).split(",", -1);
    int[] v = new int[p.length];
    try {
      for (int i = 0; i < p.length; i++)
        v[i] = Utils.parseInt(p[i].trim());
      param = v;
    } catch (NumberFormatException ex) {
      // not all integers: the handler reads the line itself
    }
  }

}
