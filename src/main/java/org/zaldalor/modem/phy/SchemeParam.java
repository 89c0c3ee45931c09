/*
 * Integer constants used as "parameter" indices in get and set requests. Names in this class are
 * resolved for any nonzero family, while family 0 uses ModemParam. There are no constants for 3 or
 * 6.
 */
package org.zaldalor.modem.phy;

public class SchemeParam {
  public static final int MTYPE               =  0;
  public static final int ENABLE              =  1;
  public static final int FEC                 =  2;
  public static final int PKTLEN              =  4;
  public static final int TX_TRIG             =  5;

  public static final int PR_DEF              =  7;
  public static final int PR_GAP              =  8;
  public static final int PR_ATT              =  9;

  public static final int DC_ENABLE           = 10;
  public static final int DC_LFM_SLOPE        = 11;
  public static final int DC_LFM_MAP          = 12;

  public static final int MAX_PKTLEN          = 13;

  public static final int PKT_DURATION        = 14;
  public static final int TESTPKT             = 15;
  public static final int RX_COUNT            = 16;
  public static final int TX_COUNT            = 17;
  public static final int RX_DROPPED          = 18;
  public static final int RX_RAW              = 19;
  public static final int TX_RAW              = 20;
  public static final int PR_LEN              = 21;
  public static final int PR_DURATION         = 22;
  public static final int TX_PROC_TIME        = 23;
  public static final int RX_PROC_TIME        = 24;

  /**
   * The IOFDM group uses the same numbers, 256 to 262, as the OFDM group below, so a name from
   * either group sends the same index to the phy agent.
   */
  public static final int IOFDM_NC            = 256;
  public static final int IOFDM_NP            = 257;
  public static final int IOFDM_NS            = 258;
  public static final int IOFDM_NZ            = 259;
  public static final int IOFDM_SCRAMBLER     = 260;
  public static final int IOFDM_ALT           = 261;
  public static final int IOFDM_PAPR          = 262;

  public static final int OFDM_NC             = 256;
  public static final int OFDM_NP             = 257;
  public static final int OFDM_NS             = 258;
  public static final int OFDM_NZ             = 259;
  public static final int OFDM_SCRAMBLER      = 260;
  public static final int OFDM_MPSK           = 261;
  public static final int OFDM_PAPR           = 262;
  /**
   * Only the OFDM group has a constant at 263; the IOFDM group has no counterpart for it.
   */
  public static final int OFDM_DMODE          = 263;

}
