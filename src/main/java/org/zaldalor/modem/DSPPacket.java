package org.zaldalor.modem;

/**
 * This class represents a DSP packet, used for communication with the DSP over the SDIO.
 */
public class DSPPacket {
  
  // dsp packet command codes --------------------------------------------------
  
  /** packet type: PING_REQ */
  public final static int PING_REQ        = 0x00;
  /** packet type: VER_REQ */
  public final static int VER_REQ         = 0x01;
  /** packet type: SET_REQ */
  public final static int SET_REQ         = 0x02;
  /** packet type: GET_REQ */
  public final static int GET_REQ         = 0x03;
  /** packet type: TX_REQ */
  public final static int TX_REQ          = 0x04;
  /** packet type: CLR_REQ */
  public final static int CLR_REQ         = 0x05;
  /** packet type: RSTCNT_REQ */
  public final static int RSTCNT_REQ      = 0x06;
  /** packet type: REC_REQ */
  public final static int REC_REQ         = 0x07;
  /** packet type: TRIG_REQ */
  public final static int TRIG_REQ        = 0x09;
  /** packet type: FPGA_REQ */
  public final static int FPGA_REQ        = 0x0A;
  /** packet type: SET_CORR_REQ */
  public final static int SET_CORR_REQ    = 0x0B;
  /** packet type: HANG_REQ */
  public final static int HANG_REQ        = 0x0C;
  
  /** packet type: PING_RSP */
  public final static int PING_RSP        = 0x80;
  /** packet type: VER_RSP */
  public final static int VER_RSP         = 0x81;
  /** packet type: SET_RSP */
  public final static int SET_RSP         = 0x82;
  /** packet type: GET_RSP */
  public final static int GET_RSP         = 0x83;
  /** packet type: TX_RSP */
  public final static int TX_RSP          = 0x84;
  /** packet type: CLR_RSP */
  public final static int CLR_RSP         = 0x85;
  /** packet type: RSTCNT_RSP */
  public final static int RSTCNT_RSP      = 0x86;
  /** packet type: REC_RSP */
  public final static int REC_RSP         = 0x87;
  /** packet type: TRIG_RSP */
  public final static int TRIG_RSP        = 0x89;
  /** packet type: FPGA_RSP */
  public final static int FPGA_RSP        = 0x8A;
  /** packet type: SET_CORR_RSP */
  public final static int SET_CORR_RSP    = 0x8B;
  
  /** packet type: ERROR */
  public final static int ERROR_RSP       = 0xFF;

  /** packet type: NOP_NTF */
  public final static int NOP_NTF         = 0x00;
  /** packet type: RX_NTF */
  public final static int RX_NTF          = 0x01;
  /** packet type: TSTRX_NTF */
  public final static int TSTRX_NTF       = 0x02;
  /** packet type: REC_NTF */
  public final static int REC_NTF         = 0x03;
  /** packet type: PKTDROP_NTF */
  public final static int PKTDROP_NTF     = 0x05;
  /** packet type: CLOCK_NTF */
  public final static int CLOCK_NTF       = 0x06;
  /** packet type: DBG_NTF */
  public final static int DBG_NTF         = 0x07;
  /** packet type: FPGA_NTF */
  public final static int FPGA_NTF        = 0x08;
  
  // FPGA data sources
  public final static int FPGA_DS_ADC           = 0;
  public final static int FPGA_DS_UPSHIFTER     = 1;
  public final static int FPGA_DS_DOWNSHIFTER   = 2;
  public final static int FPGA_DS_CORR1         = 3;
  public final static int FPGA_DS_CORR2         = 4;
  public final static int FPGA_DS_CORR3         = 5;
  public final static int FPGA_DS_TIMER         = 6;
  public final static int FPGA_DS_TEMPERATURE   = 7;
  
  // dsp packet data fields -----------------------------------------------------
  
  /** packet field: cmd **/
  public int cmd;
  /** packet field: p1 **/
  public int p1;
  /** packet field: p2 **/
  public int p2;
  /** packet field: p3 **/
  public long p3;
  /** packet field: p4 **/
  public long p4;
  /** packet field: seq **/
  public long seq;
  /** packet field: data **/
  public byte[] data = null;
  
  // private data -------------------------------------------------------------
  
  protected static long seqgen = 0L;
  
  // constructor --------------------------------------------------------------

  /**
   * Default constructor.
   */
  public DSPPacket() {
    // cmd and seq are 0, and no sequence number is drawn.
    init(0,0,0,0,0,0);
  }
  
  /**
   * Constructor that initializes from specified fields.
   * @param cmd packet type
   * @param p1 p1 field
   * @param p2 p2 field
   * @param p3 p3 field
   * @param p4 p4 field
   * @param seq seq field
   */
  public DSPPacket(int cmd, int p1, int p2, long p3, long p4, long seq) {
    init(cmd, p1, p2, p3, p4, seq);
  }
  
  /**
   * Constructor that initializes from specified fields. A sequence number is generated automatically.
   * @param cmd packet type
   * @param p1 p1 field
   * @param p2 p2 field
   * @param p3 p3 field
   * @param p4 p4 field
   */
  public DSPPacket(int cmd, int p1, int p2, long p3, long p4) {
    // Draws the next number from a counter shared by all packets.
    init(cmd, p1, p2, p3, p4, generateSeq());
  }

  /**
   * Constructor that initializes from encoded packet.
   * @param buf buffer containing encoded packet
   * @throws BadDSPPacketException
   */
  public DSPPacket(byte[] buf) throws BadDSPPacketException {
    decode(buf);
  }

  // private initialization function ------------------------------------------
  private void init(int cmd, int p1, int p2, long p3, long p4, long seq) {
    this.cmd = cmd;
    this.p1 = p1;
    this.p2 = p2;
    this.p3 = p3;
    this.p4 = p4;
    this.seq = seq;
  }

  // encoding/decoding --------------------------------------------------------
  
  /**
   * Encodes packet into byte array.
   * @return encoded packet
   */
  public byte[] encode() {
    return encode(true);
  }
  
  /**
   * Encodes packet into byte array.
   * @param includeData flag indicating if data bundle must be included in encoded bytes
   * @return encoded packet
   */
  public byte[] encode(boolean includeData) {
    // calculate length of buffer and allocate buffer
    int dataLen = 0;
    // Data is zero-padded to a multiple of 16 bytes: 20 bytes become 32, giving a 48-byte buffer.
    if (data != null && includeData) {
      dataLen = data.length;
      if (dataLen%16 != 0) dataLen += 16 - (dataLen%16);
    }
    byte[] buf = new byte[16+dataLen];
    // copy dsp packet to buffer
    buf[0]  = (byte)cmd;
    // The header is a fixed 16 bytes in big-endian order. cmd and p1 take one byte, p2 takes two,
    // and p3, p4 and seq take four each. Higher bits are dropped.
    buf[1]  = (byte)p1;
    buf[2]  = (byte)((p2>>8)&0xff);
    buf[3]  = (byte)(p2&0xff);
    buf[4]  = (byte)((p3>>24)&0xff);
    buf[5]  = (byte)((p3>>16)&0xff);
    buf[6]  = (byte)((p3>>8)&0xff);
    buf[7]  = (byte)(p3&0xff);
    buf[8]  = (byte)((p4>>24)&0xff);
    buf[9]  = (byte)((p4>>16)&0xff);
    buf[10] = (byte)((p4>>8)&0xff);
    buf[11] = (byte)(p4&0xff);
    buf[12] = (byte)((seq>>24)&0xff);
    buf[13] = (byte)((seq>>16)&0xff);
    buf[14] = (byte)((seq>>8)&0xff);
    buf[15] = (byte)(seq&0xff);
    if (data!=null && includeData)
      System.arraycopy(data, 0, buf, 16, data.length);
    return buf;
  }

  /**
   * Decodes packet from given buffer.
   * @param buf buffer containing encoded packet
   * @throws BadDSPPacketException
   */
  public void decode(byte[] buf) throws BadDSPPacketException {
    try {
      // Fields are read as unsigned, so byte 0xFF becomes 255 and the 32-bit fields stay
      // non-negative in a long.
      cmd   = buf[0] & 0xff;
      p1    = buf[1] & 0xff;
      p2    = ((buf[2] & 0xff)<<8) + (buf[3] & 0xff);
      p3    = ((buf[4] & 0xffL)<<24) + ((buf[5] & 0xffL)<<16) + ((buf[6] & 0xffL)<<8) + (buf[7] & 0xffL);
      p4    = ((buf[8] & 0xffL)<<24) + ((buf[9] & 0xffL)<<16) + ((buf[10] & 0xffL)<<8) + (buf[11] & 0xffL);
      seq   = ((buf[12] & 0xffL)<<24) + ((buf[13] & 0xffL)<<16) + ((buf[14] & 0xffL)<<8) + (buf[15] & 0xffL);
      // Bytes beyond the 16-byte header are kept as data, padding included.
      if (buf.length > 16) {
        data = new byte[buf.length-16];
        System.arraycopy(buf, 16, data, 0, data.length);
      }
    } catch (Exception ex) {
      // A null buffer or one shorter than 16 bytes surfaces as BadDSPPacketException.
      throw new BadDSPPacketException(ex);
    }
  }
  
  /**
   * Checks whether packet is reply.
   * @return true if reply
   */
  public boolean isReply() {
    // Responses set bit 7 of cmd. Notification codes reuse request values, so RX_NTF and VER_REQ
    // are both 0x01, and a packet's kind depends on the direction it travels.
    if ((cmd & 0x80) == 0x80) return true;
    else return false;
  }
  
  /**
   * Generate sequence number
   * @return sequence number
   */
  public static long generateSeq() {
    // The counter is static and shared by all packets; the first value returned is 1.
    seqgen = (seqgen + 1L) & 0xffffffff;
    return seqgen; 
  }

  // toString -----------------------------------------------------------------
  
  /**
   * Creates string representation of packet.
   * @return string representation of packet
   */
  public String toString() {
    StringBuffer s = new StringBuffer();
    // Fields print in hex, except seq, which prints in decimal.
    s.append(Integer.toHexString(cmd));
    s.append('/');
    s.append(Integer.toHexString(p1));
    s.append(',');
    s.append(Integer.toHexString(p2));
    s.append(',');
    s.append(Long.toHexString(p3));
    s.append(',');
    s.append(Long.toHexString(p4));
    s.append('/');
    s.append(Long.toString(seq));
    if (data != null)
      s.append(" (data: "+data.length+" bytes)");
    return s.toString();
  }
}
