/*
 * Handles AT commands under the "~P" prefix by turning each one into a FAPIMessage request to the
 * agent named by the "phy" property, and turns notifications from that agent back into "~P…" text
 * lines. Most commands hand the request to sendAndCheckAck and return its result. The TIME and
 * parameter commands instead wait for an INFORM reply and print fields from it. The recStats and
 * recDump flags are the only state shared between commands: REC_NTF sets them, and
 * processNotification reads them for every later "REC." notification.
 */
package org.zaldalor.modem.phy;

import jade.core.AID;
import jade.lang.acl.ACLMessage;

import org.zaldalor.modem.ATCmd;
import org.zaldalor.modem.ATCommand;
import org.zaldalor.modem.ATCommandInterpreter;
import org.zaldalor.modem.ATNtf;
import org.zaldalor.modem.CommandHandler;
import org.zaldalor.modem.FAPIMessage;
import org.zaldalor.modem.Utils;

public class PhysicalCommands extends CommandHandler {

  /**
   * Built once in the constructor from the agent property "phy" (default "phy"). Every request is
   * addressed here, and notifications from any other sender are rejected.
   */
  private AID phy;
  /**
   * Both flags start true, so recordings produce a stats line and a data dump until REC_NTF
   * changes them.
   */
  private boolean recStats = true;
  private boolean recDump = true;

  public PhysicalCommands(ATCommandInterpreter agent) {
    super("~P", agent);
    agent.subscribeTopic("phy-ntf");
    phy = new AID(agent.getAgentProperty("phy", "phy"), false);
  }

  @ATCmd("AT~PNTF=enable - enable/disable physical layer notifications")
  public boolean NTF(ATCommand c) {
    return handleNtfCmd(c);
  }

  @ATCmd("AT~PCLR - clear physical layer buffers")
  public boolean CLRz(ATCommand c) {
    // Any parameter at all makes the command invalid, and nothing is sent.
    if (c.param != null && c.param.length != 0) return false;
    FAPIMessage msg = agent.createMessage(ACLMessage.REQUEST, phy, "clr");
    return sendAndCheckAck(msg);
  }

  @ATCmd("AT~PRST.CNT=scheme - reset scheme counters")
  public boolean RST_CNTz(ATCommand c) {
    if (c.param == null || c.param.length != 1) return false;
    FAPIMessage msg = agent.createMessage(ACLMessage.REQUEST, phy, "rstcnt");
    msg.add("scheme", c.param[0]);
    return sendAndCheckAck(msg);
  }

  @ATCmd("AT~PTX.PKT=len[,scheme[,lowpri]] - transmit a packet\n"+
         "AT~PTX.TESTPKT[=scheme[,lowpri]] - transmit a test packet\n"+
         "AT~PTX.RAW=len[,scheme[,lowpri]] - transmit baseband/passband data (based valued on PP.TX-RAW-PB)")
  public boolean TX_(ATCommand c) {
    // Accepts only the two-part form, such as TX.PKT, with at most three parameters and a second
    // part of PKT, TESTPKT or RAW.
    if (c.cmd.length != 2) return false;
    if (c.param != null && c.param.length > 3) return false;
    if (!c.cmd[1].equals("PKT") && !c.cmd[1].equals("TESTPKT") && !c.cmd[1].equals("RAW")) return false;
    FAPIMessage msg = agent.createMessage(ACLMessage.REQUEST, phy);
    msg.add("type", c.cmd[1]);
    // These defaults apply when a parameter is left out. For example, AT~PTX.PKT=32,2 gives len
    // 32, scheme 2 and lowpri 0.
    int scheme = 1;
    int lowpri = 0;
    if (c.cmd[1].equals("TESTPKT")) {
      if (c.param != null) {
        if (c.param.length > 2) return false;
        if (c.param.length > 0) scheme = c.param[0];
        if (c.param.length > 1) lowpri = c.param[1];
      }
      // A test packet carries an empty payload and no "length" field, so its parameters shift
      // left: param[0] is the scheme.
      msg.setData(new byte[0]);
    } else {
      if (c.param == null || c.param.length < 1) return false;
      int len = c.param[0];
      if (c.param.length > 1) scheme = c.param[1];
      if (c.param.length > 2) lowpri = c.param[2];
      msg.add("length", len);
      // If readHexData returns null the command fails before anything reaches the phy agent.
      byte[] data = readHexData(len);
      if (data == null) return false;
      msg.setData(data);
    }
    msg.add("scheme", scheme);
    msg.add("lowpri", lowpri);
    return sendAndCheckAck(msg);
  }

  @ATCmd("AT~PCORRn=len - set correlator n coefficients")
  public boolean CORR(ATCommand c) {
    if (c.cmd.length != 1) return false;
    if (c.param == null || c.param.length != 1) return false;
    FAPIMessage msg = agent.createMessage(ACLMessage.REQUEST, phy, "corr");
    try {
      // The correlator number is whatever follows the first four characters of the command, so
      // "CORR2" gives 2. A non-numeric suffix fails the command.
      int n = Integer.parseInt(c.cmd[0].substring(4));
      msg.add("correlator", n);
    } catch (NumberFormatException ex) {
      return false;
    }
    int len = c.param[0];
    msg.add("length", len);
    byte[] data = readHexData(len);
    if (data == null) return false;
    // The coefficients travel as a hex string field rather than as the message data.
    msg.add("coeff", Utils.bytesToHexString(data));
    return sendAndCheckAck(msg);
  }

  @ATCmd("AT~PREC.CANCEL - cancel any pending recording request")
  public boolean REC_CANCELz(ATCommand c) {
    if (c.param != null && c.param.length != 0) return false;
    FAPIMessage msg = agent.createMessage(ACLMessage.REQUEST, phy, "rec");
    // The "rec" request uses type as a selector: 0 cancels, 1 to 3 are correlators, 4 is baseband,
    // 5 is passband and 6 is AGC.
    msg.add("type", 0);
    return sendAndCheckAck(msg);
  }

  @ATCmd("AT~PREC.CORRn=len - record correlator n output")
  public boolean REC_CORR(ATCommand c) throws NumberFormatException {
    if (c.param == null || c.param.length != 1) return false;
    FAPIMessage msg = agent.createMessage(ACLMessage.REQUEST, phy, "rec");
    // Takes the digits after "CORR" in the second part, so "CORR3" gives 3. A non-numeric suffix
    // throws NumberFormatException out of this method instead of returning false.
    final int corrNum = Integer.parseInt(c.cmd[1].substring(4));
    if (corrNum < 1 || corrNum > 3) {
      return false;
    }
    msg.add("type", corrNum);
    msg.add("length", c.param[0]);
    return sendAndCheckAck(msg);
  }

  @ATCmd("AT~PREC.BB=len - record baseband signal")
  public boolean REC_BB(ATCommand c) {
    if (c.param == null || c.param.length != 1) return false;
    FAPIMessage msg = agent.createMessage(ACLMessage.REQUEST, phy, "rec");
    msg.add("type", 4);
    msg.add("length", c.param[0]);
    return sendAndCheckAck(msg);
  }

  @ATCmd("AT~PREC.PB=len - record passband signal")
  public boolean REC_PB(ATCommand c) {
    if (c.param == null || c.param.length != 1) return false;
    FAPIMessage msg = agent.createMessage(ACLMessage.REQUEST, phy, "rec");
    msg.add("type", 5);
    msg.add("length", c.param[0]);
    return sendAndCheckAck(msg);
  }

  @ATCmd("AT~PREC.AGC=len - record AGC output")
  public boolean REC_AGC(ATCommand c) {
    if (c.param == null || c.param.length != 1) return false;
    FAPIMessage msg = agent.createMessage(ACLMessage.REQUEST, phy, "rec");
    msg.add("type", 6);
    msg.add("length", c.param[0]);
    return sendAndCheckAck(msg);
  }

  @ATCmd("AT~PREC.NTF=type - recording notification type (0 = dump, 1 = stats, 2 = both)")
  public boolean REC_NTF(ATCommand c) {
    if (c.param == null || c.param.length != 1) return false;
    // Only changes local flags and never contacts the phy agent. The change affects recording
    // notifications that arrive afterwards.
    if (c.param[0] == 0) {
      recDump = true;
      recStats = false;
      return true;
    } else if (c.param[0] == 1) {
      recDump = false;
      recStats = true;
      return true;
    } else if(c.param[0] == 2) {
      recDump = true;
      recStats = true;
      return true;
    } else {
      return false;
    }
  }

  @ATCmd("AT~PTRIG[=time] - software/alarm trigger")
  public boolean TRIGz(ATCommand c) {
    FAPIMessage msg = agent.createMessage(ACLMessage.REQUEST, phy, "trig");
    // With one parameter a "time" field is attached. With none, a bare "trig" request is sent.
    if (c.param != null && c.param.length != 0) {
      if (c.param == null || c.param.length != 1) return false;
      msg.add("time", c.param[0]);
      return sendAndCheckAck(msg);
    } else {
      return sendAndCheckAck(msg);
    }
  }

  @ATCmd("AT~PTIME? - check physical layer time")
  public boolean TIMEq(ATCommand c) {
    if (c.param != null && c.param.length != 0) return false;
    FAPIMessage msg = agent.createMessage(ACLMessage.REQUEST, phy, "clock");
    // Blocks for up to the inherited timeout. A missing "time" or "ticks" field prints as 0.
    FAPIMessage reply = agent.request(msg, timeout);
    if (reply == null || reply.getPerformative() != ACLMessage.INFORM) return false;
    output("~PTIME="+reply.getAsLong("time", 0L)+","+reply.getAsLong("ticks", 0L));
    return true;
  }

  @ATCmd("AT~PP.[scheme.]param=value[,[scheme.]param=value]... - "+
         "set parameter\n"+
         "AT~PP.[scheme.]param?[,[scheme.]param?]... - "+
         "get parameter")
  public boolean P_(ATCommand c) {
    // The family is not reset between items, so once "1.FEC=1" sets family 1, a later bare
    // "PKTLEN?" in the same line is still looked up as a scheme parameter of family 1.
    int family = 0, param = 0, value = 0;
    // Skips the six characters "AT~PP." and splits the rest into comma-separated items. For
    // example, "AT~PP.1.FEC=1,PKTLEN?" yields "1.FEC=1" and "PKTLEN?".
    String[] params = c.line.substring(6).split(",");
    if (params.length == 0) return false;
    for (int i = 0; i < params.length; i++) {
      if (params[i].contains("=")) {
        String[] pv = params[i].split("=", 2);
        if (pv.length != 2) return false;
        String[] pp = pv[0].split("\\.", 2);
        if (pp.length != 1 && pp.length != 2) return false;
        if (pp.length == 1) {
          // Family 0 resolves names against ModemParam, and any other family resolves them against
          // SchemeParam.
          param = parseParam(family == 0 ? ModemParam.class : SchemeParam.class, pp[0]);
        } else {
          family = Utils.parseInt(pp[0]);
          param = parseParam(family == 0 ? ModemParam.class : SchemeParam.class, pp[1]);
        }
        if (family < 0 || param < 0) return false;
        // A negative value here is passed on and treated as a get by setGetPhyParam.
        value = Utils.parseInt(pv[1]);
        // Stops at the first failing item. Earlier items in the line have already been applied and
        // printed.
        if (!setGetPhyParam(family, param, value)) return false;
      } else if (params[i].endsWith("?")) {
        // Drops the trailing '?' and requests a get by passing -1.
        String[] pp = params[i].substring(0,params[i].length()-1).split("\\.", 2);
        if (pp.length != 1 && pp.length != 2) return false;
        if (pp.length == 1) {
          param = parseParam(family == 0 ? ModemParam.class : SchemeParam.class, pp[0]);
        } else {
          family = Utils.parseInt(pp[0]);
          param = parseParam(family == 0 ? ModemParam.class : SchemeParam.class, pp[1]);
        }
        if (family < 0 || param < 0) return false;
        if (!setGetPhyParam(family, param, -1L)) return false;
      } else {
        return false;
      }
    }
    return true;
  }

  @ATCmd("AT~PP? - list parameter names")
  public boolean Pq(ATCommand c) {
    output("Modem Parameters:\n"+getParamHelp(ModemParam.class));
    output("Scheme Parameters:\n"+getParamHelp(SchemeParam.class));
    return true;
  }

  @Override
  @ATNtf(
         "~PRX.PKT=len,scheme,id,errors,total - received a packet\n"+
         "~PRX.TESTPKT.CNT=scheme,id,errors,total - diagnostic information for received test packet\n"+
         "~PRX.TESTPKT.PAT=len,id,scheme,errors,total - diagnostic information for received test packet\n"+
         "~PRX.RAW=len,scheme,id,errors,total - baseband data for received packet\n"+
         "~PRX.PKT.DROP=reason,scheme - notification for dropped packet\n"+
         "~PRX.PKT.TIME=time,evcount,id,ticks - timestamp for received packet\n"+
         "~PTX.PKT.TIME=time,evcount,id,ticks - timestamp for transmitted packet\n"+
         "~PREC.AGC=len - recorded data from AGC\n"+
         "~PREC.CORRn=len - recorded data for correlator n\n"+
         "~PREC.BB=len - recorded baseband data\n"+
         "~PREC.PB=len - recorded passband data\n"+
         "~PREC.UNKNOWN=len - unknown recorded data\n"+
         "~PREC.type.STATS=min,max,mean,std,bits,dB")
  protected boolean processNotification(FAPIMessage msg) {
    // Returning false leaves notifications from other senders unhandled here.
    if (!msg.getSender().equals(phy)) return false;
    StringBuffer s = new StringBuffer();
    s.append("~P");
    byte[] data = msg.getData();
    int len = data == null ? 0 : data.length;
    // The reported length is the smaller of the data size and the "length" field. With 100 data
    // bytes and length 64 it is 64, and with length 200 it stays 100.
    int len1 = msg.getAsInteger("length", len);
    if (len1 < len) len = len1;
    String type = msg.get("type");
    s.append(type);
    // The specific RX types, including RX.PKT.TIME through the ".PKT.TIME" test, must be checked
    // before the general "RX." prefix, which would otherwise catch them with the wrong field
    // order.
    if (type.equals("RX.TESTPKT.PAT")) {
      s.append('=');
      s.append(len);
      s.append(',');
      s.append(msg.get("scheme"));
      s.append(',');
      s.append(msg.get("id"));
      s.append(',');
      s.append(msg.get("errors"));
      s.append(',');
      s.append(msg.get("total"));
    } else if (type.equals("RX.TESTPKT.CNT")) {
      s.append('=');
      s.append(msg.get("scheme"));
      s.append(',');
      s.append(msg.get("id"));
      s.append(',');
      s.append(msg.get("errors"));
      s.append(',');
      s.append(msg.get("total"));
    } else if (type.equals("RX.PKT.DROP")) {
      s.append('=');
      s.append(msg.get("reason"));
      s.append(',');
      s.append(msg.get("scheme"));
    } else if (type.endsWith(".PKT.TIME")) {
      s.append('=');
      s.append(msg.get("time"));
      s.append(',');
      s.append(msg.get("evcount"));
      s.append(',');
      s.append(msg.get("id"));
      s.append(',');
      s.append(msg.get("ticks"));
    } else if (type.startsWith("RX.")) {
      s.append('=');
      s.append(len);
      s.append(',');
      s.append(msg.get("scheme"));
      s.append(',');
      s.append(msg.get("id"));
      s.append(',');
      s.append(msg.get("errors"));
      s.append(',');
      s.append(msg.get("total"));
    } else if (type.startsWith("REC.")) {
      // With both flags set this produces two lines: "~P<type>.STATS=…" and then "~P<type>=len"
      // followed by the bytes. With dump off the data is dropped, and with both off nothing is
      // printed.
      if (recStats) {
        s.append(".STATS=");
        s.append(recStats(type, data, len));
      }
      if (recDump) {
        if(recStats) {
          s.append("\n~P");
          s.append(type);
        }
        s.append('=');
        s.append(len);
      } else {
        data = null;
        if(!recStats)
          s = new StringBuffer();
      }
    }
    // Hex output is cut to len bytes.
    if (data != null) {
      s.append('\n');
      s.append(formatBytes(data, 0, len));
    }
    // An empty buffer means nothing is printed, but the notification still counts as handled.
    if (s.length() > 0) output(s.toString());
    return true;
  }

  /**
   * Reads len/4 big-endian 4-byte samples, skipping the first 96 for passband and 16 otherwise. It
   * returns min, max, rounded mean, rounded RMS about zero (the mean is not subtracted), bits as
   * ceil(log2(max(max, -min))), and 20·log10 of the RMS.
   */
  private String recStats(String type, byte[] data, int len) {
    boolean pb = type.equals("REC.PB");
    long max = 0, min = 0;
    double std = 0, mean = 0;
    int skip = pb ? 96 : 16;
    for (int j = skip; j < len/4; j++) {
      long x = ((data[4*j  ]&255L)<<24)|
               ((data[4*j+1]&255L)<<16)|
               ((data[4*j+2]&255L)<<8)|
                (data[4*j+3]&255L);
      // sign-extend: passband samples are 24-bit, others 32-bit
      if (pb) {
        // A 24-bit example: bytes 00 FF FF FF give 0xFFFFFF, and since bit 23 is set, x becomes
        // -1.
        if ((x & 0x800000) != 0) x |= 0xFFFFFFFFFF800000L;
        else x &= 0x7FFFFF;
      } else {
        if ((x & 0x80000000) != 0) x |= 0xFFFFFFFF80000000L;
        else x &= 0x7FFFFFFF;
      }
      // The first sample used seeds min and max.
      if (j == skip) {
        max = x;
        min = x;
      } else {
        if (x < min) min = x;
        if (x > max) max = x;
      }
      mean += x;
      std += (double)x * x;
    }
    // The count of samples actually used. For 400 bytes of non-passband data that is 100 − 16 =
    // 84.
    int n = len/4 - skip;
    mean /= n;
    std = Math.sqrt(std/n);
    StringBuffer s = new StringBuffer();
    s.append(min);
    s.append(',');
    s.append(max);
    s.append(',');
    s.append(Math.round(mean));
    s.append(',');
    s.append(Math.round(std));
    s.append(',');
    long t = Math.max(max, -min);
    // For t = 1000, log2 ≈ 9.97, so the bits value is 10.
    if (t > 0) s.append((long)Math.ceil(Math.log(t)/Math.log(2)));
    else s.append('0');
    s.append(',');
    // For an RMS of 1000 this gives 60. A zero RMS prints "-Inf".
    if (std > 0) s.append(Math.round(20*Math.log10(std)));
    else s.append("-Inf");
    return s.toString();
  }

  private boolean setGetPhyParam(int family, int param, long value) {
    // Any negative value makes this a get, and no value is sent.
    String op = value < 0L ? "get" : "set";
    FAPIMessage msg = agent.createMessage(ACLMessage.REQUEST, phy, op);
    msg.add("family", family);
    msg.add("parameter", param);
    if (value >= 0L) msg.add("value", value);
    FAPIMessage reply = agent.request(msg, timeout);
    // No reply within the timeout, or a performative other than INFORM, counts as failure.
    if (reply == null || reply.getPerformative() != ACLMessage.INFORM) return false;
    // Echoes the family, parameter and value from the reply, not from the request, as
    // "~PP.family.parameter=value".
    StringBuffer s = new StringBuffer(16);
    s.append("~PP.");
    s.append(reply.get("family"));
    s.append('.');
    s.append(reply.get("parameter"));
    s.append('=');
    s.append(reply.get("value"));
    output(s.toString());
    return true;
  }

}
