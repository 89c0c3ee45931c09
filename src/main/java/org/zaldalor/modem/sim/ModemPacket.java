/*
 * Converts a simulated modem packet to and from bytes, with the constructor and toByteArray
 * sharing one header-then-payload layout.
 */
package org.zaldalor.modem.sim;

import org.zaldalor.modem.InputPDU;
import org.zaldalor.modem.OutputPDU;

public class ModemPacket {
  public byte[] data;
  public long preamble;
  public int srcX, srcY, srcZ;

  public ModemPacket() {
  }

  public ModemPacket(byte[] buf) {
    InputPDU pdu = new InputPDU(buf);
    // 16-byte header: preamble followed by source x, y, z
    data = new byte[pdu.length()-16];
    // Masking reads the preamble as unsigned, so a value with the top bit set stays positive.
    preamble = pdu.read32() & 0xFFFFFFFFL;
    srcX = pdu.read32();
    srcY = pdu.read32();
    srcZ = pdu.read32();
    pdu.read(data);
  }

  public byte[] toByteArray() {
    OutputPDU pdu = new OutputPDU(data.length+16);
    // Only the low 32 bits are written, matching the masked read.
    pdu.write32((int)preamble);
    pdu.write32(srcX);
    pdu.write32(srcY);
    pdu.write32(srcZ);
    pdu.write(data);
    return pdu.toByteArray();
  }

}
