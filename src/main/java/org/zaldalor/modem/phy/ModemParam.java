package org.zaldalor.modem.phy;

/**
 * list of physical layer parameters supported by modems.
 */
public class ModemParam {

  /**
   * TRSW_MODE determines hardware transmit-receive switch mode.
   *
   * If parameter is:
   * - <tt>0</tt>, half duplex mode
   * - <tt>1</tt>, full duplex mode with both analog receivers
   * - <tt>2</tt>, full duplex mode with only the aux receiver
   * - <tt>3</tt>, full duplex mode with only the main receiver
   *
   * The parameter is in the <tt>phy</tt> family.
   *
   * @see Physical#RECORD
   */
  public static final int TRSW_MODE = 2;

  /**
   * TX_ATT determines transmit power attenuation.
   *
   * The parameter is in the <tt>phy</tt> family.
   *
   * @see Physical#TRANSMIT
   */
  public static final int TX_ATT = 4;

  /**
   * LOOPBACK enables or disables DSP soft loopback (if supported).
   *
   * The parameter is in the <tt>phy</tt> family.
   *
   * @see Physical#TRANSMIT
   */
  public static final int LOOPBACK = 7;

  /**
   * RX_ENABLE enables or disables DSP receiver.
   *
   * The parameter is in the <tt>phy</tt> family.
   */
  public static final int RX_ENABLE = 8;

  /**
   * RX_FC sets the receiver center frequency (in Hz).
   *
   * The parameter is in the <tt>phy</tt> family.
   *
   * @see Physical#TRANSMIT
   */
  public static final int RX_FC = 9;

  /**
   * TX_FC sets the transmit center frequency (in Hz).
   *
   * The parameter is in the <tt>phy</tt> family.
   *
   * @see Physical#TRANSMIT
   */
  public static final int TX_FC = 10;

  /**
   * CORR_ENABLE enables or disables correlators.
   *
   * The parameter is in the <tt>phy</tt> family.
   */
  public static final int CORR_ENABLE = 11;

  /**
   * CORR1_THR is the threshold for correlator 1.
   *
   * The parameter is in the <tt>phy</tt> family.
   */
  public static final int CORR1_THR = 12;

  /**
   * CORR2_THR is the threshold for correlator 2.
   *
   * The parameter is in the <tt>phy</tt> family.
   */
  public static final int CORR2_THR = 13;

  /**
   * CORR3_THR is the threshold for correlator 3.
   *
   * The parameter is in the <tt>phy</tt> family.
   */
  public static final int CORR3_THR = 14;

  /**
   * CORR1_TMPL is the signal template for correlator 1.
   *
   * The parameter is in the <tt>phy</tt> family.
   */
  public static final int CORR1_TMPL = 15;

  /**
   * CORR2_TMPL is the signal template for correlator 2.
   *
   * The parameter is in the <tt>phy</tt> family.
   */
  public static final int CORR2_TMPL = 16;

  /**
   * CORR3_TMPL is the signal template for correlator 3.
   *
   * The parameter is in the <tt>phy</tt> family.
   */
  public static final int CORR3_TMPL = 17;

  /**
   * MAXSIGLEN determines maximum length of a signal that can be
   * processed.
   *
   * The parameter is in the <tt>phy</tt> family.
   */
  public static final int MAXSIGLEN = 18;

  /**
   * CLOCK_NTF enables or disables clock time reports from the DSP.
   *
   * The parameter is in the <tt>phy</tt> family.
   */
  public static final int CLOCK_NTF = 22;

  /**
   * TX_DELAY determines the delay to initiate transmission after a preamble
   * is generated (in microseconds).
   */
  public static final int TX_DELAY = 24;

  /**
   * CORR1_INHIBIT determines how long correlator 1 is disabled after the first
   * correlation (in microseconds).
   */
  public static final int CORR1_INHIBIT = 25;

  /**
   * CORR2_INHIBIT determines how long correlator 2 is disabled after the first
   * correlation (in microseconds).
   */
  public static final int CORR2_INHIBIT = 26;

  /**
   * CORR3_INHIBIT determines how long correlator 3 is disabled after the first
   * correlation (in microseconds).
   */
  public static final int CORR3_INHIBIT = 27;

  /**
   * REC_TRIG determines the pre-amble used for the waterfill type.
   *
   * The parameter is in the <tt>phy</tt> family.
   *
   * @see Physical#RECORD
   */
  public static final int REC_TRIG = 30;

  /**
   * FPGA_STATUS determines FPGA status.
   *
   * The parameter is in the <tt>phy</tt> family.
   */
  public static final int FPGA_STATUS = 31;

  /**
   * OCXO_ENABLE determines whether OCXO is enabled.
   *
   * The parameter is in the <tt>phy</tt> family.
   */
  public static final int OCXO_ENABLE = 32;

  /**
   * WETEND_GAIN determines the wet-end gain dB
   *
   * The parameter is in the <tt>phy</tt> family.
   *
   */
  public static final int WETEND_GAIN = 33;

  /**
   * FPGA_VREF determines current reference voltage input/output setting
   *
   * The parameter is in the <tt>phy</tt> family.
   *
   */
  public static final int FPGA_VREF = 34;

  /**
   * POWERAMP determines powerAmp ENABLE control
   *
   * The parameter is in the <tt>phy</tt> family.
   *
   */
  public static final int POWERAMP = 35;

  /**
   * WETEND_BITMASK is the bitmap to be written to low-speed serial to specify settings for the wetend
   *
   * The parameter is in the <tt>phy</tt> family.
   *
   */
  public static final int WETEND_BITMASK = 36;

}
