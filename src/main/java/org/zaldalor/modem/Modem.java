/*
 * Loads settings once from etc/modem.properties, relative to the working directory, when the class
 * is first used, and serves them through typed getters that fall back to the caller's default; an
 * unreadable file leaves every getter on its default.
 */
package org.zaldalor.modem;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Properties;

public class Modem {

  private static Properties props = new Properties();
  static {
    try (FileInputStream in = new FileInputStream("etc/modem.properties")) {
      props.load(in);
    } catch (IOException e) {
      // defaults are used if the properties file cannot be read
    }
  }
  
  public static int getAddress() {
    try {
      InetAddress ip = Inet4Address.getLocalHost();
      byte[] ipnum = ip.getAddress();
      return ipnum[3] & 0xff;
    } catch (Exception e) {
      return -1;
    }
  }
  
  public static String getProperty(String key, String defVal) {
    return props.getProperty(key, defVal);
  }
  
  public static int getProperty(String key, int defVal) {
    String s = props.getProperty(key);
    try {
      // A missing key passes null here; whenever Utils.parseInt throws, defVal is returned.
      return Utils.parseInt(s);
    } catch (Exception ex) {
      return defVal;
    }
  }
  
  public static long getProperty(String key, long defVal) {
    String s = props.getProperty(key);
    try {
      return Utils.parseLong(s);
    } catch (Exception ex) {
      return defVal;
    }
  }
  
}
