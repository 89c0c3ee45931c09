#!/usr/bin/env python3
"""STAND-IN, not the real hardware: the modem's SDIO device /dev/unet_sdio0 with its DSP.

It opens a pseudo-terminal in raw mode with non-blocking reads (VMIN = VTIME = 0) and links the
device path to it while it runs, so that SDIOLink and UnixIO work on it unchanged; ioctls on it do
nothing. It reads the 16-byte packet headers of DSPPacket's layout and answers as a DSP:
- each request with its command | 0x80, p1 = 0 and the same seq;
- SET_REQ stores p4 under p3 and GET_REQ returns it (0 if never set);
- TX_REQ and SET_CORR_REQ are followed, after the reply, by p3 bytes of data padded to 16, which it
  consumes; while parameter 7 (loopback) is set, a transmitted frame comes back as an RX_NTF
  followed by its data;
- while parameter 22 (clock notifications) is set, each transmission, a test packet or a frame
  with data alike, is followed by a CLOCK_NTF with p1 = 0 and the seq of its TX_REQ, and each
  loopback RX_NTF is preceded by one with p1 = 1 and the seq of the RX_NTF; p3 and p4 hold the
  high and low 32 bits of its microsecond clock;
- REC_REQ of types 1 to 6 is followed by a REC_NTF of that type (p1) carrying a blank (zero)
  recording of the requested length rounded down to a multiple of 4 (p3), when that is not 0;
- FPGA_REQ is followed by an FPGA_NTF of the same seq carrying p3 bytes; for source 6, bytes 2..7
  hold a microsecond clock;
- HANG_REQ makes it stop answering until it is booted again;
- an all-zero block is boot or configuration data: it resets the stored parameters;
- an unknown request gets ERROR_RSP and a DBG_NTF whose text starts "@E:".

Usage: python3 stubs/dsp-device.py [device-path]   (default /dev/unet_sdio0; stop it with Ctrl-C)
"""
import os
import signal
import struct
import sys
import termios
import time
import tty

HEADER = struct.Struct('>BBHIII')   # cmd, p1, p2, p3, p4, seq
SET_REQ, GET_REQ, TX_REQ, REC_REQ, FPGA_REQ, SET_CORR_REQ, HANG_REQ = 0x02, 0x03, 0x04, 0x07, 0x0A, 0x0B, 0x0C
KNOWN_REQS = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x09, 0x0A, 0x0B, 0x0C}
ERROR_RSP, RX_NTF, REC_NTF, CLOCK_NTF, DBG_NTF, FPGA_NTF = 0xFF, 0x01, 0x03, 0x06, 0x07, 0x08
LOOPBACK = 7
CLOCK_NTF_PARAM = 22
FPGA_DS_TIMER = 6


def padded(data):
  return data + bytes(-len(data) % 16)


class DSP:

  def __init__(self, fd):
    self.fd = fd
    self.params = {}
    self.hung = False
    self.booting = False
    self.data_for = None    # (request header, bytes still to come) while bundled data is due
    self.data = b''
    self.rx_seq = 0
    self.t0 = time.time()

  def send(self, cmd, p1=0, p2=0, p3=0, p4=0, seq=0, data=b''):
    os.write(self.fd, HEADER.pack(cmd, p1, p2, p3 & 0xffffffff, p4 & 0xffffffff, seq) + padded(data))

  def block(self, blk):
    if self.data_for is not None:
      self.data += blk
      if len(self.data) >= self.data_for[1]:
        self.bundled(self.data_for[0], self.data)
        self.data_for = None
      return
    if blk == bytes(16):
      # boot or configuration data
      if not self.booting:
        print('boot or configuration data', flush=True)
      self.booting = True
      self.params.clear()
      self.hung = False
      return
    self.booting = False
    if self.hung:
      return
    cmd, p1, p2, p3, p4, seq = HEADER.unpack(blk)
    if cmd not in KNOWN_REQS:
      self.send(ERROR_RSP, seq=seq)
      self.debug('@E:Unknown request 0x%02X' % cmd)
      return
    if cmd == HANG_REQ:
      self.hung = True
      return
    if cmd == SET_REQ:
      self.params[p3] = p4
    elif cmd == GET_REQ:
      p4 = self.params.get(p3, 0)
    self.send(cmd | 0x80, 0, p2, p3, p4, seq)
    if cmd in (TX_REQ, SET_CORR_REQ) and p3 > 0:
      self.data_for = ((cmd, p1, p2, p3, seq), len(padded(bytes(p3))))
      self.data = b''
    elif cmd == TX_REQ:
      self.clock_ntf(0, seq)
    elif cmd == FPGA_REQ:
      data = bytearray(p3)
      if p1 == FPGA_DS_TIMER and p3 >= 8:
        data[2:8] = self.clock().to_bytes(6, 'big')
      self.send(FPGA_NTF, p1, 0, p3, 0, seq, bytes(data))
    elif cmd == REC_REQ and 1 <= p1 <= 6 and p3 >= 4:
      length = p3 // 4 * 4
      self.send(REC_NTF, p1, 0, length, 0, seq, bytes(length))

  def bundled(self, req, data):
    cmd, p1, p2, p3, seq = req
    if cmd == TX_REQ:
      self.clock_ntf(0, seq)
      if self.params.get(LOOPBACK, 0):
        self.rx_seq += 1
        self.clock_ntf(1, self.rx_seq)
        self.send(RX_NTF, 0, p2, p3, 0, self.rx_seq, data[:p3])

  def clock(self):
    return int((time.time() - self.t0) * 1e6)

  def clock_ntf(self, direction, seq):
    if self.params.get(CLOCK_NTF_PARAM, 0):
      ticks = self.clock()
      self.send(CLOCK_NTF, direction, 0, ticks >> 32, ticks, seq)

  def debug(self, text):
    # DBG_NTF carries 15 characters of text after its command byte; one with fewer ends the text
    raw = text.encode()
    for i in range(0, len(raw) + 1, 15):
      os.write(self.fd, bytes([DBG_NTF]) + raw[i:i + 15].ljust(15, b'\0'))


def main():
  path = sys.argv[1] if len(sys.argv) > 1 else '/dev/unet_sdio0'
  master, slave = os.openpty()
  tty.setraw(slave)
  attrs = termios.tcgetattr(slave)
  attrs[6][termios.VMIN] = 0
  attrs[6][termios.VTIME] = 0
  termios.tcsetattr(slave, termios.TCSANOW, attrs)
  if os.path.lexists(path):
    os.remove(path)
  os.symlink(os.ttyname(slave), path)
  signal.signal(signal.SIGTERM, lambda *args: sys.exit(0))
  print('DSP stand-in on ' + path + ' -> ' + os.ttyname(slave), flush=True)
  dsp = DSP(master)
  buf = b''
  try:
    while True:
      buf += os.read(master, 4096)
      while len(buf) >= 16:
        dsp.block(buf[:16])
        buf = buf[16:]
  except KeyboardInterrupt:
    pass
  finally:
    os.remove(path)


if __name__ == '__main__':
  main()
