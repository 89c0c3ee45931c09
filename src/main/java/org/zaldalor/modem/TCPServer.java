/*
 * Agent that bridges one TCP client at a time to another agent: each line the client sends becomes
 * a REQUEST to the cmd agent, and the content of every message this agent handles is written back
 * to the current client as a line. A server thread accepts connections and hands each to a
 * ClientThread, terminating the previous one. Both threads poll the shutdown flag set by takeDown
 * or doDelete and use socket timeouts, so they notice it within timeout ms.
 */
package org.zaldalor.modem;

import jade.core.AID;
import jade.lang.acl.ACLMessage;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TCPServer extends FAPIAgent implements Runnable {
  
  // fields
  private AID cmd;
  private int port;
  private int timeout;
  private volatile boolean shutdown = false;
  private ServerSocket sock = null;
  /**
   * Output stream of the newest client, used by handleMessage; null when no client is connected.
   */
  private volatile BufferedOutputStream globalOut = null;
  
  private class ClientThread extends Thread {
    
    private volatile boolean abort = false;
    private Socket client;
    
    public ClientThread(Socket client) {
      this.client = client;
    }
    
    public void run() {
      BufferedReader in = null;
      BufferedOutputStream out = null;
      try {
        log.fine("New connection from "+client.getInetAddress().toString());
        in = new BufferedReader(new InputStreamReader(client.getInputStream()));
        out = new BufferedOutputStream(client.getOutputStream());
        // A newer client replaces this stream while an older thread may still be winding down.
        globalOut = out;
        boolean done = false;
        // readLine times out every timeout ms so the loop can recheck the flags; a timeout is not
        // treated as end of input.
        client.setSoTimeout(timeout);
        while (!shutdown && !done && !abort) {
          try {
            String s = in.readLine();
            if (s == null) done = true;
            else {
              log.fine("<< "+s);
              send(createMessage(ACLMessage.REQUEST, cmd, s));
            }
          } catch (SocketTimeoutException ex) { }
        }
        if (abort) {
          log.fine("Connection dropped");
          // Tells the replaced client why it is being closed.
          out.write("[Connection dropped]\n".getBytes());
          out.flush();
        }
      } catch (IOException ex) {
        log.warning(ex.toString());
      }
      log.fine("Connection closed");
      try {
        if (in != null) in.close(); 
      } catch (IOException ex) { }
      // Same lock as handleMessage, so no reply is written while this stream closes; globalOut is
      // cleared only if no newer client has replaced it.
      synchronized (TCPServer.this) {
        try {
          if (globalOut == out) globalOut = null;
          if (out != null) out.close(); 
        } catch (IOException ex) { }
      }
      try {
        client.close(); 
      } catch (IOException ex) { }
    }
    
    public void terminate() {
      abort = true;
    }
    
  }
  
  private ClientThread clientThread = null;
  
  private Thread server = new Thread() {
    public void run() {
      log.fine("TCP Server Running");
      while (!shutdown) {
        try {
          Socket client = null;
          info("Listening on port "+port);
          sock = new ServerSocket(port);
          // The accept timeout lets the loop recheck shutdown; after each accepted client this
          // socket is closed and a new one is opened on the next outer pass.
          sock.setSoTimeout(timeout);
          while (!shutdown && client == null) {
            try {
              client = sock.accept();
              if (client != null) {
                // A new connection drops the current one.
                if (clientThread != null) clientThread.terminate();
                clientThread = new ClientThread(client);
                clientThread.start();
              }
            } catch (IOException ex) { }
          }
          sock.close();
          sock = null;
        } catch (IOException ex) {
          stackDump("Network operation failed", ex);
        }
      }
      if (clientThread != null) clientThread.terminate();
      log.fine("TCP Server Shutdown");
    }
  };

  @Override
  protected void setup() {
    super.setup();
    info("$Id: TCPServer.java 8089 2011-10-20 10:28:29Z jdoe $");
    // Defaults: port 5100, 500 ms socket timeouts, and a local agent named cmd.
    this.port = getAgentProperty("port", 5100);
    this.timeout = getAgentProperty("timeout", 500);
    this.cmd = new AID(getAgentProperty("cmd", "cmd"), false);
    server.start();
  }
  
  @Override
  protected void takeDown() {
    shutdown = true;
  }
  
  @Override
  protected synchronized void handleMessage(FAPIMessage msg) throws IOException {
    // With no client connected, the message content is discarded.
    if (globalOut != null) {
      String s = msg.getContent();
      log.fine(">> "+s);
      globalOut.write(s.getBytes());
      globalOut.write('\n');
      globalOut.flush();
    }
  }
  
  @Override
  public void doDelete() {
    shutdown = true;
    super.doDelete();
  }
  
}
