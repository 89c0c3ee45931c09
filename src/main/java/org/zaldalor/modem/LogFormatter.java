/*
 * Formats each log record as one pipe-separated line of current epoch milliseconds, source class,
 * source method, level and message, then appends the stack trace of any attached exception.
 */
package org.zaldalor.modem;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

  @Override
  public String format(LogRecord record) {
    // The timestamp is taken at formatting time, and getMessage gives the raw message with no
    // parameter substitution.
    String s = new StringBuilder(System.currentTimeMillis() + "")
    .append("|")
    .append(record.getSourceClassName())
    .append("|")
    .append(record.getSourceMethodName())
    .append("|")
    .append(record.getLevel())
    .append("|")
    .append(record.getMessage())
    .append("\n")
    .toString();
    Throwable t = record.getThrown();
    if (t != null) {
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      s += sw.toString();
    }
    return s;
  }
  
}
