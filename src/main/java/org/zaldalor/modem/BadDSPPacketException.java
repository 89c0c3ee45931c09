package org.zaldalor.modem;

/**
 * Thrown when a buffer cannot be decoded as a DSP packet.
 */
public class BadDSPPacketException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Creates the exception from the error met while decoding.
   *
   * @param cause decoding error
   */
  public BadDSPPacketException(Throwable cause) {
    super(cause);
  }

}
