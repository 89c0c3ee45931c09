package org.zaldalor.modem.link;

/**
 * Ranging agent parameters.
 */
public class RangingParam {

  /**
   * Parameter indexes read by setParam and getParam in Ranging; they must stay distinct.
   */
  public static final int SOUNDSPEED = 0; // int: soundspeed to assume (m/s)
  public static final int ENABLE = 1;     // boolean: enable/disable ranging

}
