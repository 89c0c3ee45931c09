package org.zaldalor.modem;

/**
 * Number, hex and timing helpers shared by the agents.
 */
public class Utils {

  /**
   * Parses a decimal number, or a hexadecimal one starting with 0x.
   *
   * @param s text to parse
   * @return value
   * @throws NumberFormatException if s is null or not a number
   */
  public static int parseInt(String s) {
    return (int) parseLong(s);
  }

  /**
   * Parses a decimal number, or a hexadecimal one starting with 0x.
   *
   * @param s text to parse
   * @return value
   * @throws NumberFormatException if s is null or not a number
   */
  public static long parseLong(String s) {
    if (s != null && (s.startsWith("0x") || s.startsWith("0X")))
      return Long.parseLong(s.substring(2), 16);
    return Long.parseLong(s);
  }

  /**
   * Sleeps for the given time; an interruption ends the sleep early.
   *
   * @param ms time in milliseconds
   */
  public static void sleep(long ms) {
    try {
      if (ms > 0) Thread.sleep(ms);
    } catch (InterruptedException ex) {
      // ignore
    }
  }

  /**
   * Converts a hex string, two digits a byte, into bytes.
   *
   * @param s hex string
   * @return bytes
   * @throws NumberFormatException if s has an odd length or a character that is not a hex digit
   */
  public static byte[] hexStringToBytes(String s) {
    if (s.length() % 2 != 0)
      throw new NumberFormatException("Odd length of hex string: " + s);
    byte[] buf = new byte[s.length() / 2];
    for (int i = 0; i < buf.length; i++) {
      int hi = Character.digit(s.charAt(2 * i), 16);
      int lo = Character.digit(s.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0)
        throw new NumberFormatException("Bad hex string: " + s);
      buf[i] = (byte) ((hi << 4) | lo);
    }
    return buf;
  }

  /**
   * Converts bytes into an upper case hex string, two digits a byte.
   *
   * @param buf bytes
   * @return hex string
   */
  public static String bytesToHexString(byte[] buf) {
    StringBuilder s = new StringBuilder(2 * buf.length);
    for (byte b : buf)
      s.append(String.format("%02X", b & 0xff));
    return s.toString();
  }

}
