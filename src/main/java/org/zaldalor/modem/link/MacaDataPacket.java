/*
 * Lays out a MACA data packet as a type byte, a sequence byte and a batch byte, followed by the
 * payload; Maca.doTx fills the fields and sends the bytes to the link layer.
 */
package org.zaldalor.modem.link;

import org.zaldalor.modem.InputPDU;
import org.zaldalor.modem.OutputPDU;

public class MacaDataPacket {
  private int type = Maca.TYPE_DATA;
  public int seqNo = 0;
  public int batchNo = 0;
  public byte[] data = null;

  public MacaDataPacket() {

  }

  public byte[] encode() {
    // doTx treats this null as an encoding failure.
    if (seqNo == 0 || batchNo == 0 || data == null)
      return null;
    // For example, a 5-byte payload gives an 8-byte packet.
    int pktlen = data.length + 3; // type, seqNo and batchNo bytes
    System.out.println("Total pktlen is " + pktlen);
    OutputPDU pkt = new OutputPDU(pktlen);
    pkt.write8(type);
    pkt.write8(seqNo);
    pkt.write8(batchNo);
    pkt.write(data);
    return pkt.toByteArray();
  }

  public boolean decode(byte[] pkt, int len) {
    InputPDU pdu = new InputPDU(pkt);
    type = pdu.read8u();
    seqNo = pdu.read8u();
    batchNo = pdu.read8u();
    return false;
  }
}
