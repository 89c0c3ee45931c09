package org.zaldalor.modem.link;

/**
 * Identifiers for get and set requests to the Maca agent. Each value must match a case in
 * Maca.handleRequest, and MacaCommands looks them up by name.
 */
public class MacaParam {

  ///////////// public parameter identifiers

  /** Protocol timeout. */
  public static final int TIMEOUT         = 0;

  /** Number of retries. */
  public static final int RETRY_LIMIT     = 1;

  /** Backoff time between retries. */
  public static final int BACKOFF_TIME    = 2;

  /** Number for frames to send together without and break i.e. in batch*/
  public static final int BATCH_SIZE      = 3;

  /** Turn on RTS-CTS i.e. request clear to send. */
  public static final int RTS_CTS         = 4;

  /** Provide Acknowledgment. */
  public static final int ACK             = 5;

  /** Provide the control packet transmission scheme. */
  public static final int SCHEME_CTRL    = 6;

  /** Provide the data packet transmission scheme. */
  public static final int SCHEME_DATA    = 7;

  /** Network size information. */
  public static final int NETWORK_SIZE    = 8;

  /** Enable the MACA agent. */
  public static final int ENABLE = 9;

}
