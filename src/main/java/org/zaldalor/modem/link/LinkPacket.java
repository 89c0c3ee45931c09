package org.zaldalor.modem.link;

import org.zaldalor.modem.InputPDU;
import org.zaldalor.modem.OutputPDU;

/**
 * Implements a link protocol packet.
 */
public class LinkPacket {

  /**
   * Flag bits in the packet-type byte. The low four bits hold the protocol ID, so protocol must be
   * 0 to 15.
   */
  private static final int TIME48   = 0x80;
  private static final int TIME16   = 0x40;
  private static final int PROTOCOL_MASK = 0x0f;

  ///////////// definition of public fields

  /** Sender address. Default: 0. */
  public int src = 0;

  /** Destination (next hop) address. Default: 0. */
  public int dst = 0;

  /** Protocol ID. Default: 0 (data). */
  public int protocol = 0;

  /** 48-bit time stamp. Default: null. set to null to skip. */
  public Long time48 = null;

  /** 16-bit time stamp. Default: null. set to null to skip. */
  public Integer time16 = null;

  /** Payload. Default: null. set to null to skip. For data packets, this is the contents of the message. */
  public byte[] data = null;

  private int crcLen;

  ///////////// constructor

  /**
   * Constructs a new link packet.
   * @param crcBytes number of bytes used for CRC (0, 1 or 2)
   */
  public LinkPacket(int crcBytes) {
    crcLen = crcBytes;
  }

  /** Encodes this packet.
   * @param frameLen number of bytes to generate including CRC
   * @return encoded packet
   */
  public byte[] encode(int frameLen) {
    // The smallest frame holds the CRC plus the src, dst and type bytes. For example, crcLen 2
    // needs at least 5 bytes.
    if (frameLen < crcLen + 3)
      return null;
    if (protocol < 0 || protocol > PROTOCOL_MASK)
      return null;
    OutputPDU pdu = new OutputPDU(frameLen);
    int len = crcLen;
    int ptype = protocol;
    if (time48 != null)
      ptype |= TIME48;
    if (time16 != null)
      ptype |= TIME16;

    pdu.write8(src);
    pdu.write8(dst);
    pdu.write8(ptype);
    len = len+3;

    if (time48 != null) {
      len += 6;
      if (len > frameLen)
        return null;
      pdu.write48(time48);
    }
    if (time16 != null) {
      len += 2;
      if (len > frameLen)
        return null;
      pdu.write16(time16);
    }
    if (data != null && data.length != 0) {
      len += data.length;
      // Data packets (protocol 0) carry a length byte so decode can tell the payload from the zero
      // padding. This limits the payload to 255 bytes.
      if (protocol == 0)
        len++;
      if (len > frameLen)
        return null;
      if (protocol == 0) {
        if (data.length > 255)
          return null;
        pdu.write8(data.length);
      }
      pdu.write(data);
    }
    byte[] tmp = pdu.toByteArray();
    byte[] buf = new byte[frameLen];
    // Header and payload follow the CRC bytes. The rest of buf stays zero as padding up to
    // frameLen, and the CRC covers that padding too.
    System.arraycopy(tmp, 0, buf, crcLen, tmp.length);
    if (crcLen == 1)
      buf[0] = computeCRC8(buf, 1, buf.length-1);
    else if (crcLen == 2) {
      int crc = computeCRC16(buf, 2, buf.length-2);
      // The 16-bit CRC is stored high byte first.
      buf[0] = (byte) ((crc>>8) & 0xff);
      buf[1] = (byte) (crc & 0xff);
    }
    return buf;
  }

  /** Decodes a packet.
   * @param pkt received frame
   * @param len frame length
   * @return success or failure to decode the frame
   */
  public boolean decode(byte[] pkt, int len) {
    if (len < crcLen + 3)
      return false;
    if (pkt.length < len)
      return false;
    if (crcLen == 1) {
      // The CRC covers the bytes after the CRC field up to len, matching encode.
      byte crc = computeCRC8(pkt, 1, len-1);
      if (crc != pkt[0])
        return false;
    }
    else if (crcLen == 2) {
      int crc = computeCRC16(pkt, 2, len-2);
      if ((byte) ((crc>>8) & 0xff) != pkt[0])
        return false;
      if ((byte) (crc & 0xff) != pkt[1])
        return false;
    }
    InputPDU pdu = new InputPDU(pkt);
    pdu.skip(crcLen);
   
    src = pdu.read8u();
    dst = pdu.read8u();
    int ptype = pdu.read8u();
    
    // len now counts the bytes after the header. Each optional field subtracts its size, and a
    // negative result means the frame is truncated.
    len -= 3+crcLen;
    protocol = ptype & PROTOCOL_MASK;
    if ((ptype & TIME48) == 0)
      time48 = null;
    else {
      len -= 6;
      if (len < 0)
        return false;
      time48 = Long.valueOf(pdu.read48u());
    }
    if ((ptype & TIME16) == 0)
      time16 = null;
    else {
      len -= 2;
      if (len < 0)
        return false;
      time16 = Integer.valueOf(pdu.read16u());
    }

    // data packets carry an explicit payload length byte
    int dlen = len;
    if (protocol == 0) {
      if (len > 0) {
        dlen = pdu.read8u();
        len--;
      } else
        dlen = 0;
      // A length smaller than the remaining bytes just leaves padding unread. A larger one means
      // the frame is corrupt.
      if (dlen > len)
        return false;
    }
    
    // For protocols other than 0, the payload is every remaining byte, including any padding.
    data = new byte[dlen];
    if (dlen > 0)
      pdu.read(data);

    return true;
  }

  ///////////// private CRC computation
  
  private static int computeCRC(byte[] b, int ofs, int len, int poly, int mask, int hibit) {
    int sreg = 0;
    // The loop runs one extra time with a zero byte, which flushes the last data bits through the
    // register.
    for (int i = 0; i <= len; i++) {
      int cbyte = i<len ? b[ofs+i] : 0;
      for (int j = 0; j < 8; j++) {
        int bit = (cbyte & 0x80)>>>7;
        cbyte <<= 1;
        sreg = (sreg << 1) | bit;
        // The polynomial omits its top bit. hibit catches the bit shifted past the register width
        // before it is masked off.
        if ((sreg & hibit) != 0)
          sreg = (sreg & mask) ^ poly;
      }
    }
    return sreg;
  }

  private static short computeCRC16(byte[] b, int ofs, int len) {
    return (short) computeCRC(b, ofs, len,(1<<15)+(1<<10)+(1<<3),(1<<16)-1,1<<16);
  }

  private static byte computeCRC8(byte[] b, int ofs, int len) {
    return (byte) computeCRC(b, ofs, len, (1<<6)+(1<<4)+(1<<2)+(1<<1)+(1<<0), (1<<8)-1, 1<<8);
  }

}
