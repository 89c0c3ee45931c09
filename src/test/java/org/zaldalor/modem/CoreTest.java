/*
 * Checks, without starting agents, how ATCommand splits command lines, how FAPIMessage keeps
 * content, named fields and data apart, and that InputPDU reads back what OutputPDU writes.
 */
package org.zaldalor.modem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jade.lang.acl.ACLMessage;

import org.junit.Test;

/**
 * Rules of the message, command line and PDU classes that every agent relies on.
 */
public class CoreTest {

  @Test
  public void parsesCommandLines() {
    ATCommand c = new ATCommand("AT~PREC.CORR2=64", "~P");
    assertArrayEquals(new String[] {"REC", "CORR2"}, c.cmd);
    assertArrayEquals(new int[] {64}, c.param);
    // '=' comes before '?', so the command word ends there; "FEC?" is no integer, so param stays
    // null and the handler reads the line itself.
    c = new ATCommand("AT~PP.2.PKTLEN=64,FEC?", "~P");
    assertArrayEquals(new String[] {"P", "2", "PKTLEN"}, c.cmd);
    assertNull(c.param);
    c = new ATCommand("AT~RSYNC.3?", "~R");
    assertArrayEquals(new String[] {"SYNC", "3"}, c.cmd);
    assertNull(c.param);
    // 0x10 goes through Utils.parseInt as hex, giving 16.
    assertArrayEquals(new int[] {2, 0x10}, new ATCommand("AT~RBEACON=2,0x10", "~R").param);
  }

  @Test
  public void keepsDataApartFromContentAndFields() {
    FAPIMessage msg = new FAPIMessage(ACLMessage.REQUEST);
    msg.setContent("get");
    msg.add("id", 1L << 40);
    assertNull(msg.getData());
    assertFalse(msg.containsData());
    assertNull(msg.getDSPPacket());
    assertNull(msg.getAsInteger("value"));
    assertEquals(7, msg.getAsInteger("value", 7));
    assertEquals(1L << 40, msg.getAsLong("id", 0));
    // An empty array counts as data, but it is under the 16 bytes getDSPPacket needs, so no packet
    // comes back.
    msg.setData(new byte[0]);
    assertTrue(msg.containsData());
    assertNull(msg.getDSPPacket());
    DSPPacket pkt = new DSPPacket(DSPPacket.TX_REQ, 2, 1, 9, 0xFFFFFFFFL);
    pkt.data = new byte[] {1, 2, 3};
    msg.setDSPPacket(pkt);
    DSPPacket got = msg.getDSPPacket();
    // The decoded packet's text differs only in showing 16 bytes where 3 were set.
    assertEquals(pkt.toString().replace("3 bytes", "16 bytes"), got.toString());
    assertEquals("get", msg.getContent());
    // replies are matched by conversation id alone
    FAPIMessage rsp = msg.createReply();
    assertEquals(msg.getConversationId(), rsp.getConversationId());
    assertNull(rsp.get("id"));
    assertNotEquals(msg.getConversationId(), new FAPIMessage(ACLMessage.REQUEST).getConversationId());
  }

  @Test
  public void readsWhatOutputPDUWrites() {
    // 21 bytes in all: 1 + 2 + 2 + 4 + 6 + 6; read48 restores the sign of -5 by shifting bit 47 up
    // to bit 63 and back.
    OutputPDU out = new OutputPDU(16);
    out.write8(0xFE);
    out.write16(-2);
    out.write16(0xFFFE);
    out.write32(-3);
    out.write48(-5L);
    out.write48(0xFFFFFFFFFFFFL);
    InputPDU in = new InputPDU(out.toByteArray());
    assertEquals(21, in.length());
    assertEquals(0xFE, in.read8u());
    assertEquals(-2, in.read16());
    assertEquals(0xFFFE, in.read16u());
    assertEquals(-3, in.read32());
    assertEquals(-5L, in.read48());
    assertEquals(0xFFFFFFFFFFFFL, in.read48u());
  }

}
