/*
 * Accepts transmit requests from other agents and sends them to the link-layer agent, each payload
 * wrapped in a MacaDataPacket. Incoming link-layer frames addressed to this node are published on
 * a notification topic. Requests wait in txQueue until a cyclic behaviour sees at least batchSize
 * of them; doTx then sends one batch. When the link layer refuses a request, okToSend is cleared
 * and a timer sets it again after backoffTime. REQUEST messages with no data are get/set parameter
 * commands, keyed by MacaParam.
 */
package org.zaldalor.modem.link;

import jade.core.AID;
import jade.core.behaviours.CyclicBehaviour;
import jade.core.behaviours.WakerBehaviour;
import jade.lang.acl.ACLMessage;

import java.util.LinkedList;
import java.util.List;

import org.zaldalor.modem.FAPIAgent;
import org.zaldalor.modem.FAPIMessage;
import org.zaldalor.modem.Modem;

public class Maca extends FAPIAgent {
  private static final long serialVersionUID = 1L;
  public static final String NOTIFICATIONS = "maca-ntf";
  public static final int BROADCAST_ADDR = 0;

  /**
   * link is the agent that data requests go to and the only sender whose INFORMs are processed;
   * notify is the topic that received payloads are published on.
   */
  private AID link, notify;
  /**
   * Client requests in arrival order; a request is removed only once the link layer agrees to send
   * it, or when its encoding fails.
   */
  private List<FAPIMessage> txQueue = new LinkedList<FAPIMessage>();
  /**
   * Link-layer requests that the link layer agreed to send are appended here.
   */
  private List<FAPIMessage> ackWaitQueue = new LinkedList<FAPIMessage>();
  private CyclicBehaviour txQueueMonitor;

  private int timeout;
  private int retryLimit;
  private int backoffTime;
  private int batchSize;
  private int ack;
  private int schemeCtrl, schemeData;
  private int networkSize;

  private boolean rtsCts = false;
  private boolean enable = true; 
  /**
   * Cleared when the link layer refuses a request and set again by the waker after backoffTime;
   * while it is false, the monitor blocks even with a full batch queued.
   */
  private boolean okToSend = true;
  private int myAddr;
  /**
   * seqNo grows by one per packet across all batches; batchNo numbers packets within a batch and
   * is reset to 1 after each doTx.
   */
  private int seqNo = 1;
  private int batchNo = 1;

  public static final int PROTOCOL_MACA = 0;
  public static final int TYPE_RTS = 129;
  public static final int TYPE_CTS = 130;
  public static final int TYPE_DATA = 131;
  public static final int TYPE_ACK = 132;

  /**
   * Each value falls back to the given default when the property is absent; set commands change
   * these fields later at run time.
   */
  public void initParams() {
  	timeout     = getAgentProperty("timeout", 2000);
    retryLimit  = getAgentProperty("retry-limit", 0);
    backoffTime = getAgentProperty("backoffTime", 2000);
    batchSize   = getAgentProperty("batchSize", 1);
    ack         = getAgentProperty("ack", 1);
    schemeCtrl  = getAgentProperty("schemeCtrl", 1);
    schemeData  = getAgentProperty("schemeData", 1);
    networkSize = getAgentProperty("networkSize", 1);
    myAddr      = getAgentProperty("address", Modem.getAddress());
  }

  @Override
  public void setup() {
    super.setup();
    info("$Id$");
    notify = getTopic(NOTIFICATIONS);
    // The link agent name comes from the "lnk" property, and subscribing to "lnk-ntf" routes
    // link-layer notifications into handleMessage.
    link = new AID(getAgentProperty("lnk", "lnk"), false);
    subscribeTopic("lnk-ntf");
    // Runs before the monitor is created, so batchSize is known before the first check.
    initParams();

    // sends a batch once enough requests are queued
    txQueueMonitor = new CyclicBehaviour() {
      private static final long serialVersionUID = 1L;
      public void action() {
        // With batchSize 3 and two requests queued, the behaviour blocks until a message arrives
        // or restart() is called; the third request's restart lets it reach doTx.
        if ( txQueue.size() < batchSize)
            block();
        else {
           if(rtsCts && okToSend)
              sendRts();
           else if(okToSend)
              doTx();
           else
              block();
        }     
      }
    };
    addBehaviour(txQueueMonitor);
  }

  @Override
  protected void handleMessage(FAPIMessage msg) {
    switch (msg.getPerformative()) {
    case ACLMessage.INFORM:
      if (!enable)
        return;
      // INFORMs from any other sender are ignored.
      if (msg.getSender().equals(link)) {
        // every frame from the link layer is treated as a data packet; a notification without a
        // destination, such as a bad packet, is for no one
    	int type = TYPE_DATA;
        int dst = msg.getAsInteger("destination", -1);
        if (type == TYPE_RTS) {         //RTS received
          if (dst != myAddr && dst != BROADCAST_ADDR)   // rts to others
            processRtsCtstoOthers(msg);
          else
            processRtsToSelf(msg);
        }
        if (type == TYPE_CTS) {       //CTS received
          if (dst != myAddr && dst != BROADCAST_ADDR)
            processRtsCtstoOthers(msg);
          else
            processCtsToSelf(msg);
        }
        if (type == TYPE_DATA) {
          // Only frames for this address or the broadcast address 0 are forwarded.
          if (dst == myAddr || dst == BROADCAST_ADDR) // to me
            processData(msg);
        }
        if (type == TYPE_ACK) {
          processAck(msg);
        }
      }
      break;
    case ACLMessage.REQUEST:
      // Messages carrying data are transmit requests. The reply stays NOT_UNDERSTOOD when
      // disabled. Otherwise it is changed to AGREE once the request is queued, before anything is
      // sent.
      if (msg.containsData()) {
        FAPIMessage rsp = msg.createReply();
        rsp.setPerformative(ACLMessage.NOT_UNDERSTOOD);
        if (!enable) {
          send(rsp);
          break;
        }
        txQueue.add(msg);
        // Wakes the monitor so that it rechecks the queue length against batchSize.
        txQueueMonitor.restart();
        rsp.setPerformative(ACLMessage.AGREE);
        send(rsp);
      }
      else
        handleRequest(msg);
      break;
    default:
      break;
    }
  }

  public boolean sendRts() {
  	return false;
  }

  public boolean processRtsToSelf(FAPIMessage msg) {
  	return false;
  }

  public boolean sendCts() {
  	return false;
  }

  public boolean processCtsToSelf(FAPIMessage msg) {
  	return false;
  }

  public boolean doTx() {
    // One slot per packet in the batch; the loop always takes batchSize entries from txQueue.
    FAPIMessage msg[] = new FAPIMessage[batchSize];
    FAPIMessage req[] = new FAPIMessage[batchSize];
    int next = 0;   // queue index of the next message; sent messages are removed from the queue
    for (int i = 0; i < batchSize; i++) {
    	msg[i] = txQueue.get(next);
    	req[i] = createMessage(ACLMessage.REQUEST,link);
    	MacaDataPacket dp = new MacaDataPacket();
    	// Both counters advance before encoding, so a failed encode still uses up a sequence
    	// number.
    	dp.seqNo = seqNo;
    	seqNo = seqNo +1;
    	dp.batchNo = batchNo;
    	batchNo = batchNo +1;
    	dp.data = msg[i].getData();
        byte[] pkt = dp.encode();
        // A null encoding drops the request and abandons the rest of the batch, although earlier
        // packets in the batch have already been handed to the link layer.
        if (pkt == null) {
        	txQueue.remove(next);
        	error("Packet encoding failed, removing packet from queue");
        	return false;
        }
        // The destination comes from the client request and defaults to 0, the broadcast address.
        req[i].add("destination", msg[i].getAsInteger("destination",0));
        req[i].add("protocol", PROTOCOL_MACA);
        req[i].add("scheme", schemeData);
        req[i].setData(pkt);
        // Waits up to timeout for the link layer's reply; a null reply counts as a refusal.
        FAPIMessage reply = request(req[i], timeout);
        if (reply != null && reply.getPerformative() == ACLMessage.AGREE) {
        	ackWaitQueue.add(req[i]);
        	// Removing the sent request shifts the queue, so next already points at the following
        	// request.
        	txQueue.remove(next);
        } else {
          warning("Link layer returned error");
          // A refused request stays queued, and next moves past it so that the following request
          // is tried.
          next++;
          // the queue is tried again after the backoff time
          if (okToSend) addBehaviour(new WakerBehaviour(this, backoffTime) {
            protected void onWake() {
              okToSend = true;
              txQueueMonitor.restart();
            }
          });
          okToSend = false;
        }
    }
    // With batchSize 2, the packets get batchNo 1 and 2, and the next batch starts again at 1.
    batchNo = 1; 
    return true;
  }

  public boolean processData(FAPIMessage msg) {
    // Publishes only the payload on the notification topic, where MacaCommands prints it.
    FAPIMessage ntf = createMessage(ACLMessage.INFORM, notify);
    ntf.setData(msg.getData());
    send(ntf);
    return false;
  }

  public boolean sendAck() {
  	return false;
  }

  public boolean processAck(FAPIMessage msg) {
  	return false;
  }

  public boolean processRtsCtstoOthers(FAPIMessage msg) {
  	return false;
  }

  private void handleRequest(FAPIMessage msg) {
    String action = msg.getContent();
    // Null content matches no action, so the reply stays NOT_UNDERSTOOD.
    if (action == null)
      action = "";
    FAPIMessage rsp = msg.createReply();
    rsp.setPerformative(ACLMessage.NOT_UNDERSTOOD);
    // An out-of-range value leaves the field unchanged but still gets an INFORM. For most
    // parameters the reply echoes the requested value, while RTS_CTS, SCHEME_CTRL and SCHEME_DATA
    // report the stored value.
    if (action.equals("set")) {
      int param = msg.getAsInteger("parameter");
      int value = msg.getAsInteger("value");
      boolean err = false;
      switch (param) {
        case MacaParam.TIMEOUT:
          if(value > 0)
            timeout = value;
          break;
        case MacaParam.RETRY_LIMIT:
          if(value >= 0)
            retryLimit = value;
          break;
        case MacaParam.BACKOFF_TIME:
          if(value > 0)
            backoffTime = value;
          break;
        case MacaParam.BATCH_SIZE:
          if(value > 0)
            batchSize = value;
          break;
        case MacaParam.RTS_CTS:
          if(value == 0)
            rtsCts = false;
          else if(value ==1)
            rtsCts = true;
          value = rtsCts ? 1 : 0;
          break;
        case MacaParam.ACK:
          if(value >= 0)
            ack = value;
          break;
        case MacaParam.SCHEME_CTRL:
          if(value > 0)
            schemeCtrl = value;
          value = schemeCtrl;
          break;
        case MacaParam.SCHEME_DATA:
          if(value > 0)
            schemeData = value;
          value = schemeData;
          break;
        case MacaParam.NETWORK_SIZE:
          if(value > 0)
            networkSize = value;
          break;
        case MacaParam.ENABLE:
          if(value == 0)
            enable = false;
          else if(value ==1)
            enable = true;
          break;
      default:
        // An unknown parameter id gets a FAILURE reply.
        err = true;
        break;
      }
      if (err) {
        rsp.setPerformative(ACLMessage.FAILURE);
      }
      else {
        rsp.setPerformative(ACLMessage.INFORM);
        rsp.setContent("set");
        rsp.add("parameter", param);
        rsp.add("value", value);
      }
    }
    else if (action.equals("get")) {
      int param = msg.getAsInteger("parameter");
      // -1 marks an unknown parameter id and produces a FAILURE reply below.
      long value = -1;
      switch (param) {
      case MacaParam.TIMEOUT:
        value = timeout;
        break;
      case MacaParam.RETRY_LIMIT:
        value = retryLimit;
        break;
      case MacaParam.BACKOFF_TIME:
        value = backoffTime;
        break;
      case MacaParam.BATCH_SIZE:
        value = batchSize;
        break;
      case MacaParam.RTS_CTS:
        value = rtsCts ? 1 : 0;
        break;
      case MacaParam.ACK:
        value = ack;
        break;
      case MacaParam.SCHEME_CTRL:
        value = schemeCtrl;
        break;
      case MacaParam.SCHEME_DATA:
        value = schemeData;
        break;
      case MacaParam.NETWORK_SIZE:
        value = networkSize;
        break;
      case MacaParam.ENABLE:
        value = enable ? 1 : 0;
        break;
      default:
        break;
      }
      if (value < 0) {
        rsp.setPerformative(ACLMessage.FAILURE);
      }
      else {
        rsp.setPerformative(ACLMessage.INFORM);
        rsp.setContent("get");
        rsp.add("parameter", param);
        rsp.add("value", value);
      }
    }
    // Actions other than set and get are answered NOT_UNDERSTOOD.
    send(rsp);
  }

}
