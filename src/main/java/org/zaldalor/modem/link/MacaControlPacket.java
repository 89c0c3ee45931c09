/*
 * Holds the header fields of a MACA control packet, with defaults for an acknowledged data packet
 * in a batch of one.
 */
package org.zaldalor.modem.link;

public class MacaControlPacket {
  public int ack = 1;
  public int type = Maca.TYPE_DATA;
  public int seqNo = 0;
  public int scheme = 1;
  public int batchSize = 1;
  public int batchNo = 0;
  public int statusMask = 0;

  public MacaControlPacket() {
  }

  public byte[] encode() {
    return new byte[10];
  }

  public boolean decode(byte[] pkt) {
    return false;
  }

}
