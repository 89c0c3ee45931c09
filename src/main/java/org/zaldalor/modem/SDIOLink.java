/*
 * Singleton driver for an SDIO device that powers and loads a CPLD, an FPGA and two DSPs and
 * exchanges 16-byte packets with the first DSP. The constructor opens the device through UnixIO,
 * resets it, powers only the CPLD and leaves DSP1 selected with 16-byte blocks; configFPGA and
 * bootDSP2 change target and block size for their transfer and then restore that state. The power
 * mask is cached and sent whole on each change, and the last firmware files are kept for the
 * no-argument reload methods.
 */
package org.zaldalor.modem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SDIOLink {

  // device path
  protected static final String device = "/dev/unet_sdio0";

  // IO control constants
  protected static final long IOCTL_RESET = 0x80;
  protected static final long IOCTL_SET_OCR = 0x81;
  protected static final long IOCTL_GET_OCR = 0x82;
  protected static final long IOCTL_SET_BLOCK_SIZE = 0x83;
  protected static final long IOCTL_GET_BLOCK_SIZE = 0x84;
  protected static final long IOCTL_SET_TIMEOUT = 0x85;
  protected static final long IOCTL_RCA_FPGA_CONFIG = 0x86;
  protected static final long IOCTL_RCA_FPGA_LINK = 0x87;
  protected static final long IOCTL_RCA_DSP1 = 0x88;
  protected static final long IOCTL_RCA_DSP2 = 0x89;
  protected static final long IOCTL_POWER = 0x90;

  // power masks
  protected static final int POWER_FPGA = 0x01;
  protected static final int POWER_DSP1 = 0x02;
  protected static final int POWER_DSP2 = 0x04;
  protected static final int POWER_CPLD = 0x08;

  // device file descriptor
  protected int fd;

  // singleton instance
  protected static SDIOLink instance = null;
  
  // retries
  protected int retries = 0;
  protected int retryDelay = 0;
  
  // miscellaneous parameters
  private long powerDelay;
  private long fpgaDelay1;
  private long fpgaDelay2;
  private long dspDelay1;
  private long dspDelay2;
  private long dspDelay3;
  private int dspDelay3Gap;

  // cached power mask, firmware files
  private int powerMask = POWER_CPLD;
  private File dsp1File = null;
  private File dsp2File = null;
  private File fpgaFile = null;
  
  protected SDIOLink() {
  }

  /**
   * Delays are in ms, read through Modem.getProperty with the literals shown as defaults.
   */
  protected SDIOLink(String device) throws IOException {
    powerDelay = Modem.getProperty("sdio.power-delay", 10L);
    fpgaDelay1 = Modem.getProperty("sdio.fpga-delay1", 10L);
    fpgaDelay2 = Modem.getProperty("sdio.fpga-delay2", 10L);
    dspDelay1 = Modem.getProperty("sdio.dsp-delay1", 200L);
    dspDelay2 = Modem.getProperty("sdio.dsp-delay2", 10L);
    dspDelay3 = Modem.getProperty("sdio.dsp-delay3", 1L);
    dspDelay3Gap = Modem.getProperty("sdio.dsp-delay3-gap", 128);
    this.fd = UnixIO.open(device, UnixIO.O_RDWR);
    if (this.fd < 0) throw new IOException("Device "+device+" not found");
    UnixIO.ioctl_vl(this.fd, SDIOLink.IOCTL_RESET);
    UnixIO.ioctl_vli(this.fd, SDIOLink.IOCTL_POWER, powerMask);
    sleep(powerDelay);
    UnixIO.ioctl_vl(this.fd, SDIOLink.IOCTL_RCA_DSP1);
    // Leaves the link on DSP1 with 16-byte blocks, the packet size readDSP1() expects.
    UnixIO.ioctl_vli(this.fd, SDIOLink.IOCTL_SET_BLOCK_SIZE, 16);
    // ensure that we are powered down when the JVM exits
    Runtime.getRuntime().addShutdownHook(new Thread() {
      // At JVM exit, powers off every rail and closes the descriptor.
      public void run() {
        close();
      }
    });
  }
  
  private void close() {
    // Works through the static instance, which is the object getInstance created.
    if (instance.fd >= 0) {
      UnixIO.ioctl_vli(instance.fd, SDIOLink.IOCTL_POWER, 0);
      UnixIO.close(instance.fd);
    }
  }

  /**
   * Class-level lock, so concurrent first calls open the device once; if the constructor throws,
   * instance stays null and the next call tries again.
   */
  public synchronized static SDIOLink getInstance() throws IOException {
    if (instance == null)
      instance = new SDIOLink(device);
    return instance;
  }

  protected void sleep(long ms) {
    try {
      if (ms > 0)
        Thread.sleep(ms);
    } catch (InterruptedException ex) {
      // ignore
    }
  }

  public synchronized void configFPGA(File file) throws IOException {
    // The file is cached only after the upload finishes, so a failed load keeps the previous file
    // for configFPGA().
    int len = (int) file.length();
    FileInputStream fis = new FileInputStream(file);
    byte[] cfgdata = new byte[len];
    fis.read(cfgdata);
    fis.close();
    UnixIO.ioctl_vl(this.fd, SDIOLink.IOCTL_RCA_FPGA_CONFIG);
    // Configuration data goes out in 512-byte blocks with settle delays before and after, then
    // DSP1 and 16-byte blocks are restored.
    UnixIO.ioctl_vli(this.fd, SDIOLink.IOCTL_SET_BLOCK_SIZE, 512);
    sleep(fpgaDelay1);
    UnixIO.write(this.fd, cfgdata);
    sleep(fpgaDelay2);
    UnixIO.ioctl_vl(this.fd, SDIOLink.IOCTL_RCA_DSP1);
    UnixIO.ioctl_vli(this.fd, SDIOLink.IOCTL_SET_BLOCK_SIZE, 16);
    fpgaFile = file;
  }
  
  /**
   * Before a first successful configFPGA(File) the cached file is null and file.length() throws
   * NullPointerException.
   */
  public void configFPGA() throws IOException {
    configFPGA(fpgaFile);
  }
  
  public synchronized void bootDSP1(File file) throws IOException {
    int len = (int) file.length();
    FileInputStream fis = new FileInputStream(file);
    // The file is split into a 1024-byte bootloader and the remaining program data, e.g. a
    // 5000-byte file gives 3976 program bytes.
    byte[] blData = new byte[1024];
    byte[] progData = new byte[len - 1024];
    fis.read(blData);
    fis.read(progData);
    fis.close();
    UnixIO.ioctl_vli(this.fd, SDIOLink.IOCTL_SET_BLOCK_SIZE, 512);
    blData = reverseBytes(blData);
    progData = reverseBytes(progData);
    sleep(dspDelay1);
    UnixIO.write(fd, blData);
    sleep(dspDelay2);
    UnixIO.ioctl_vli(this.fd, SDIOLink.IOCTL_SET_BLOCK_SIZE, 16);
    byte[] buf = new byte[16];
    // Program data goes out in 16-byte writes with zero padding at the end: 3976 bytes make 249
    // writes, the last holding 8 data bytes and 8 zeros.
    for (int i=0;i<progData.length;i+=16) {
      for (int j=0;j<16;j++) {
        if (i+j < progData.length)
          buf[j] = progData[i+j];
        else
          buf[j] = 0;
      }
      // i advances by 16, so with the default gap of 128 a dspDelay3 pause comes before every 8th
      // block, starting with the first.
      if (i % dspDelay3Gap == 0)
        sleep(dspDelay3);
      UnixIO.write(this.fd, buf);
    }
    dsp1File = file;
  }
  
  public void bootDSP1() throws IOException {
    bootDSP1(dsp1File);
  }
  
  public synchronized void bootDSP2(File file) throws IOException {
    // bootDSP1 overwrites dsp1File, so it is saved here and restored in finally; dsp2File changes
    // only on success.
    File tmp = dsp1File;
    UnixIO.ioctl_vl(this.fd, SDIOLink.IOCTL_RCA_DSP2);
    try {
      bootDSP1(file);
      dsp2File = dsp1File;
    } finally {
      // Reselects DSP1 even when the boot failed, so later reads and writes still go there.
      UnixIO.ioctl_vl(this.fd, SDIOLink.IOCTL_RCA_DSP1);
      dsp1File = tmp;
    }
  }
  
  public void bootDSP2() throws IOException {
    bootDSP2(dsp2File);
  }
  
  public synchronized void powerCPLD(boolean on) {
    // Changes one bit and resends the whole mask so other rails keep their state: with mask 0x08,
    // powerFPGA(true) sends 0x09.
    if (on)
      powerMask |= POWER_CPLD;
    else
      powerMask &= ~POWER_CPLD;
    UnixIO.ioctl_vli(this.fd, SDIOLink.IOCTL_POWER, powerMask);
  }

  public synchronized boolean isCPLDPoweredOn() {
    if ((powerMask & POWER_CPLD) != 0)
      return true;
    return false;
  }
  
  public synchronized void powerFPGA(boolean on) {
    if (on)
      powerMask |= POWER_FPGA;
    else
      powerMask &= ~POWER_FPGA;
    UnixIO.ioctl_vli(this.fd, SDIOLink.IOCTL_POWER, powerMask);
  }

  public synchronized boolean isFPGAPoweredOn() {
    if ((powerMask & POWER_FPGA) != 0)
      return true;
    return false;
  }

  public synchronized void powerDSP1(boolean on) {
    if (on)
      powerMask |= POWER_DSP1;
    else
      powerMask &= ~POWER_DSP1;
    UnixIO.ioctl_vli(this.fd, SDIOLink.IOCTL_POWER, powerMask);
  }

  public synchronized boolean isDSP1PoweredOn() {
    if ((powerMask & POWER_DSP1) != 0)
      return true;
    return false;
  }

  public synchronized void powerDSP2(boolean on) {
    if (on)
      powerMask |= POWER_DSP2;
    else
      powerMask &= ~POWER_DSP2;
    UnixIO.ioctl_vli(this.fd, SDIOLink.IOCTL_POWER, powerMask);
  }

  public synchronized boolean isDSP2PoweredOn() {
    if ((powerMask & POWER_DSP2) != 0)
      return true;
    return false;
  }

  public synchronized void writeDSP1(DSPPacket pkt) {
    byte[] buf = pkt.encode(false);
    UnixIO.write(fd, buf);
  }

  public synchronized void writeDSP1(byte[] buf) {
    UnixIO.write(fd, buf);
  }

  public DSPPacket readDSP1() {
    // A packet is returned only when exactly 16 bytes arrive within the retry budget and DSPPacket
    // accepts them; otherwise null.
    byte[] buf = readDSP1(16, retries, retryDelay);
    if (buf == null) return null;
    if (buf.length != 16) return null;
    try {
      return new DSPPacket(buf);
    } catch (BadDSPPacketException ex) {
      return null;
    }
  }

  public byte[] readDSP1(int bytes) {
    return readDSP1(bytes, retries, retryDelay);
  }

  public DSPPacket readDSP1(int count, int delay) {
    byte[] buf = readDSP1(16, count, delay);
    if (buf == null) return null;
    if (buf.length != 16) return null;
    try {
      return new DSPPacket(buf);
    } catch (BadDSPPacketException ex) {
      return null;
    }
  }

  /**
   * Makes count + 1 attempts, sleeping delay ms after each one that leaves data missing, so count
   * 3 and delay 10 wait about 40 ms before returning null; partial data is then discarded.
   */
  public synchronized byte[] readDSP1(int bytes, int count, int delay) {
    byte[] buf = new byte[bytes];
    int n = 0;
    for (int i=0; i<=count; i++) {
      // Asks only for the bytes still missing; a null from UnixIO.read counts as nothing received
      // this attempt.
      byte[] buf1 = UnixIO.read(fd, bytes-n);
      if (buf1 != null) {
        System.arraycopy(buf1, 0, buf, n, buf1.length);
        n += buf1.length;
        if (n == bytes)
          return buf;
      }
      sleep(delay);
    }
    return null;
  }

  public void setRetries(int count, int delay) {
    retries = count;
    retryDelay = delay;
  }

  /**
   * Swaps bytes 0 and 3 and bytes 1 and 2 of each 4-byte word in place, so 01 02 03 04 becomes 04
   * 03 02 01.
   */
  private byte[] reverseBytes(byte[] data) {
    for (int i=0; i<data.length; i+=4) {
      byte tmp = data[i];
      data[i] = data[i+3];
      data[i+3] = tmp;
      tmp = data[i+1];
      data[i+1] = data[i+2];
      data[i+2] = tmp;
    }
    return data;
  }

}
