package org.zaldalor.modem;

import java.io.ByteArrayInputStream;

/**
 * Reads big-endian fields from a protocol data unit, the reading twin of {@link OutputPDU}.
 */
public class InputPDU extends ByteArrayInputStream {

  public InputPDU(byte[] buf) {
    super(buf);
  }

  public int read8u() {
    return read() & 0xff;
  }

  public int read16u() {
    return (read8u() << 8) | read8u();
  }

  public int read16() {
    return (short) read16u();
  }

  public int read32() {
    return (read16u() << 16) | read16u();
  }

  public long read48u() {
    return ((long) read16u() << 32) | (read32() & 0xffffffffL);
  }

  public long read48() {
    // the sign bit 47 is moved to bit 63 and shifted back
    return (read48u() << 16) >> 16;
  }

  @Override
  public int read(byte[] buf) {
    return read(buf, 0, buf.length);
  }

  /**
   * @return total length of the PDU in bytes
   */
  public int length() {
    return count;
  }

}
