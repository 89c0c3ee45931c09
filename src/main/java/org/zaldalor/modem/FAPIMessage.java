package org.zaldalor.modem;

import jade.core.AID;
import jade.lang.acl.ACLMessage;

import java.util.UUID;

/**
 * Message exchanged by the FAPI agents: an ACL message with named fields and optional binary data.
 * Fields and data travel as user defined parameters of the ACL message, so the text content stays
 * free for the action or the console line.
 */
public class FAPIMessage {

  /** Name of the parameter holding the data, in hex */
  private static final String DATA = "data";

  private ACLMessage msg;

  /**
   * Creates a message with a new, unique conversation id, by which its replies are matched.
   *
   * @param performative ACL performative
   */
  public FAPIMessage(int performative) {
    msg = new ACLMessage(performative);
    msg.setConversationId(UUID.randomUUID().toString());
  }

  /**
   * Wraps a received ACL message.
   *
   * @param msg ACL message
   */
  public FAPIMessage(ACLMessage msg) {
    this.msg = msg;
  }

  // ACL message access ---------------------------------------------------------------------------

  /**
   * @return the wrapped ACL message
   */
  public ACLMessage getACLMessage() {
    return msg;
  }

  public void addReceiver(AID aid) {
    msg.addReceiver(aid);
  }

  public AID getSender() {
    return msg.getSender();
  }

  public int getPerformative() {
    return msg.getPerformative();
  }

  public void setPerformative(int performative) {
    msg.setPerformative(performative);
  }

  public String getContent() {
    return msg.getContent();
  }

  public void setContent(String s) {
    msg.setContent(s);
  }

  public String getConversationId() {
    return msg.getConversationId();
  }

  public void setConversationId(String id) {
    msg.setConversationId(id);
  }

  /**
   * Creates a reply with the same conversation id, addressed to the sender, with no fields or data.
   *
   * @return reply message
   */
  public FAPIMessage createReply() {
    return new FAPIMessage(msg.createReply());
  }

  // data -----------------------------------------------------------------------------------------

  /**
   * @param data binary data to carry (an empty array counts as data)
   */
  public void setData(byte[] data) {
    msg.addUserDefinedParameter(DATA, Utils.bytesToHexString(data));
  }

  /**
   * @return binary data, or null if none was set
   */
  public byte[] getData() {
    String s = msg.getUserDefinedParameter(DATA);
    return s == null ? null : Utils.hexStringToBytes(s);
  }

  public boolean containsData() {
    return msg.getUserDefinedParameter(DATA) != null;
  }

  /**
   * Carries an encoded DSP packet, header and bundled data, as the message data.
   *
   * @param pkt DSP packet
   */
  public void setDSPPacket(DSPPacket pkt) {
    setData(pkt.encode());
  }

  /**
   * @return DSP packet decoded from the message data, or null if there is none or it is no packet
   */
  public DSPPacket getDSPPacket() {
    byte[] buf = getData();
    if (buf == null || buf.length < 16) return null;
    try {
      return new DSPPacket(buf);
    } catch (BadDSPPacketException ex) {
      return null;
    }
  }

  // named fields ---------------------------------------------------------------------------------

  public void add(String name, String value) {
    msg.addUserDefinedParameter(name, value);
  }

  public void add(String name, int value) {
    add(name, Integer.toString(value));
  }

  public void add(String name, long value) {
    add(name, Long.toString(value));
  }

  public void add(String name, double value) {
    add(name, Double.toString(value));
  }

  /**
   * @param name field name
   * @return field value, or null if absent
   */
  public String get(String name) {
    return msg.getUserDefinedParameter(name);
  }

  /**
   * @param name field name
   * @return field value, or null if absent
   */
  public Integer getAsInteger(String name) {
    String s = get(name);
    return s == null ? null : Integer.valueOf(s);
  }

  /**
   * @param name field name
   * @param defVal value if the field is absent
   * @return field value
   */
  public int getAsInteger(String name, int defVal) {
    Integer v = getAsInteger(name);
    return v == null ? defVal : v.intValue();
  }

  /**
   * @param name field name
   * @return field value, or null if absent
   */
  public Long getAsLong(String name) {
    String s = get(name);
    return s == null ? null : Long.valueOf(s);
  }

  /**
   * @param name field name
   * @param defVal value if the field is absent
   * @return field value
   */
  public long getAsLong(String name, long defVal) {
    Long v = getAsLong(name);
    return v == null ? defVal : v.longValue();
  }

}
