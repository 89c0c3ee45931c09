package org.zaldalor.modem.link;

/**
 * Parameter identifiers to use with {@code get} and {@code set}
 * performatives for link layer agent processes.
 */
public class LinkParam {
  
  ///////////// public read/write local parameters of an agent
  
  /** Modem address. */
  public static final int ADDR = 0;
  
  /** Enable flag. */
  public static final int ENABLE = 1;

  /** Default transmission scheme. */
  public static final int DEF_SCHEME = 2;
  
  /** Enable receiving packets addressed to me. */
  public static final int RX_ENABLE = 3;

  /** Number of CRC bytes to use. */
  public static final int CRC = 4;

  /** Snoop on all packets from PHY. */
  public static final int SNOOP = 5;

  /** Time stamp delay. */
  public static final int TSTX_DELAY = 7;

}
