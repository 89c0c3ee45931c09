package org.zaldalor.modem;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * A modem started as the README does, with bin/modem, and a line client on its AT console.
 */
public class RunningModem {

  /** Arguments of the README's second simulated modem */
  public static final String[] SECOND = {"-port", "1100", "-tcp.port", "5101", "-lnk.address", "2",
      "-maca.address", "2", "-dsp.x-pos", "1000"};

  public final File log;
  private final Process process;
  private final int port;
  private Console console;

  public RunningModem(String name, int port, String... args) throws Exception {
    this.port = port;
    List<String> cmd = new ArrayList<String>(Arrays.asList("bin/modem"));
    cmd.addAll(Arrays.asList(args));
    log = new File("target/" + name + ".log");
    process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
    for (int i = 0; console == null; i++) {
      try {
        console = new Console(port);
      } catch (IOException ex) {
        if (i > 300 || !process.isAlive()) fail("modem did not start: " + read());
        Thread.sleep(100);
      }
    }
    // the console answers once the interpreter runs
    console.send("AT");
    console.expect("OK");
  }

  /** The agent list of etc/modem.properties, which the README's commands extend. */
  public static String agents() throws IOException {
    for (String s : Files.readAllLines(new File("etc/modem.properties").toPath()))
      if (s.startsWith("agents=")) return s.substring(7);
    throw new IOException("no agents in etc/modem.properties");
  }

  public Console console() {
    return console;
  }

  /** Connects another client, which takes the console over. */
  public Console connect() throws IOException {
    return new Console(port);
  }

  /** @return what the modem has logged so far */
  public String read() throws IOException {
    return new String(Files.readAllBytes(log.toPath()));
  }

  /** Waits until the log holds the regular expression. */
  public void awaitLog(String regex, long ms) throws Exception {
    Pattern p = Pattern.compile(regex);
    for (long t = System.currentTimeMillis() + ms; System.currentTimeMillis() < t; Thread.sleep(200))
      if (p.matcher(read()).find()) return;
    fail("log lacks " + regex + ":\n" + read());
  }

  /** @return the processor time that the modem has used so far, in ms */
  public long cpuMillis() {
    return process.info().totalCpuDuration().get().toMillis();
  }

  public void stop() throws Exception {
    if (console != null) console.close();
    process.destroy();
    process.waitFor(10, TimeUnit.SECONDS);
  }

  /**
   * A line client on the AT console.
   */
  public static class Console {

    private final Socket sock;
    private final PrintWriter out;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

    Console(int port) throws IOException {
      sock = new Socket("localhost", port);
      out = new PrintWriter(sock.getOutputStream(), true);
      final BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
      Thread t = new Thread() {
        public void run() {
          try {
            for (String s = in.readLine(); s != null; s = in.readLine()) lines.add(s);
          } catch (IOException ex) {
            // closed
          }
        }
      };
      t.setDaemon(true);
      t.start();
    }

    public void send(String line) {
      out.println(line);
    }

    /** Sends a command and waits for its OK or ERROR; returns the lines before it. */
    public List<String> command(String line, String result) throws InterruptedException {
      send(line);
      List<String> got = new ArrayList<String>();
      for (String s = next(15000); !s.equals(result); s = next(15000)) {
        if (s.equals("OK") || s.equals("ERROR")) fail(line + " gave " + s + " after " + got);
        got.add(s);
      }
      return got;
    }

    /** Waits for a line that matches the regular expression, skipping others; returns it. */
    public String expect(String regex) throws InterruptedException {
      return expect(regex, 15000);
    }

    public String expect(String regex, long ms) throws InterruptedException {
      List<String> skipped = new ArrayList<String>();
      for (long t = System.currentTimeMillis() + ms; System.currentTimeMillis() < t; ) {
        String s = lines.poll(100, TimeUnit.MILLISECONDS);
        if (s == null) continue;
        if (s.matches(regex)) return s;
        skipped.add(s);
      }
      fail("no line " + regex + " in " + skipped);
      return null;
    }

    /** Fails if a line that matches the regular expression comes within the time. */
    public void expectNone(String regex, long ms) throws InterruptedException {
      for (long t = System.currentTimeMillis() + ms; System.currentTimeMillis() < t; ) {
        String s = lines.poll(100, TimeUnit.MILLISECONDS);
        if (s != null && s.matches(regex)) fail("unexpected " + s);
      }
    }

    /** Drops the lines received so far. */
    public void clear() {
      lines.clear();
    }

    private String next(long ms) throws InterruptedException {
      String s = lines.poll(ms, TimeUnit.MILLISECONDS);
      assertNotNull("no answer", s);
      return s;
    }

    public void close() throws IOException {
      sock.close();
    }
  }

}
