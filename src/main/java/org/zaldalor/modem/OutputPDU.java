/*
 * Growable byte buffer that appends integers of 8, 16, 32 or 48 bits in big-endian order, keeping
 * only the low bits of each value.
 */
package org.zaldalor.modem;

import java.io.ByteArrayOutputStream;

public class OutputPDU extends ByteArrayOutputStream {

  public OutputPDU(int size) {
    super(size);
  }

  public void write8(int x) {
    this.write(x & 0xff);
  }
  
  public void write16(int x) {
    // Most significant byte first: write16(0x1234) appends 0x12 then 0x34, and bits above 16 are
    // dropped.
    this.write((x >> 8) & 0xff);
    this.write(x & 0xff);
  }
  
  public void write32(int x) {
    this.write((x >> 24) & 0xff);
    this.write((x >> 16) & 0xff);
    this.write((x >> 8) & 0xff);
    this.write(x & 0xff);
  }
  
  public void write48(long x) {
    this.write((int) ((x >> 40) & 0xff));
    this.write((int) ((x >> 32) & 0xff));
    this.write((int) ((x >> 24) & 0xff));
    this.write((int) ((x >> 16) & 0xff));
    this.write((int) ((x >> 8) & 0xff));
    this.write((int) (x & 0xff));
  }
  
  /**
   * Narrows OutputStream.write(byte[]) so it declares no IOException and callers need not catch
   * one.
   */
  @Override
  public void write(byte[] buf) {
    write(buf, 0, buf.length);
  }
  
}
