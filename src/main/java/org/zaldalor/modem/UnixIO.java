/*
 * Native bindings for Unix open, read, write, ioctl and close, implemented in the library unixio,
 * which is loaded when the class is first initialized; the O_ constants are flag values for open.
 */
package org.zaldalor.modem;

public class UnixIO {

  public static final int O_RDONLY = 0;
  public static final int O_WRONLY = 1;
  public static final int O_RDWR = 2;
  public static final int O_APPEND = 8;
  public static final int O_CREAT = 512;
  public static final int O_TRUNC = 1024;

  static {
    System.loadLibrary("unixio");
  }

  public static native int open(String path, int flags);
  /**
   * SDIOLink treats a null result as no data read.
   */
  public static native byte[] read(int fd, int count);
  public static native int write(int fd, byte[] buf);
  public static native void ioctl_vl(int fd, long request);
  public static native void ioctl_vli(int fd, long request, int arg);
  public static native void ioctl_vll(int fd, long request, long arg);
  public static native int ioctl_il(int fd, long request);
  public static native long ioctl_ll(int fd, long request);
  public static native int close(int fd);

}
