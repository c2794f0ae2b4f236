/*
 * Starts the console program with a settings folder whose account points at a fake POP3 server,
 * then speaks POP3 to the proxy over a socket and checks what it shows. The first test checks that
 * a message matching the spam rule set is kept out of STAT, LIST and RETR while the other message
 * is served unchanged. The second checks the added report message, a deletion by the client, and
 * which messages remain on the fake server after QUIT. Each test builds its own fake server,
 * settings folder and proxy port.
 */
package com.fennovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The console start: ArmorConsole reads its settings and runs the POP3 proxy. */
public class ConsoleProxyTest {
  /**
   * Weight 20 is above the threshold of 10 that both tests set, so a subject holding "viagra"
   * alone puts a message over it.
   */
  static final String SPAM_SET = "<ruleset name=\"Spam\" weight=\"20\" relation=\"OR\" enabled=\"YES\">"
      + "<rule header=\"Subject\" match=\"contains\" regexp=\"NO\">viagra</rule></ruleset>";

  /** A proxy session on a free port; each command's first answer line. */
  static class Client {
    final Socket s;
    final BufferedReader in;
    final Writer out;

    Client(int port) throws Exception {
      Socket tried = null;
      // Retries every 100 ms while the connection is refused, so the test does not depend on the
      // proxy listening the moment main returns; it rethrows after the 52nd refused try (i = 51).
      for (int i = 0; tried == null; i++)
        try {
          tried = new Socket("127.0.0.1", port);
        } catch (java.net.ConnectException e) {
          if (i > 50) throw e;
          Thread.sleep(100);
        }
      s = tried;
      in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
      out = new OutputStreamWriter(s.getOutputStream(), "ISO-8859-1");
      // Every session must open with a +OK greeting, and reading it here leaves the reader at the
      // first command's answer.
      assertTrue(in.readLine().startsWith("+OK"));
    }

    String cmd(String line) throws Exception {
      out.write(line + "\r\n");
      out.flush();
      return in.readLine();
    }

    String multi(String line) throws Exception {
      StringBuilder b = new StringBuilder(cmd(line)).append("\n");
      // Collects lines up to the lone "." terminator, which is dropped, so the result is the
      // status line and each body line, each ended by "\n".
      for (String l; !(l = in.readLine()).equals(".");) b.append(l).append("\n");
      return b.toString();
    }
  }

  /**
   * Binding port 0 lets the system choose a free port, which is then released so the proxy can
   * bind it.
   */
  static int freePort() throws Exception {
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }

  @Test
  public void proxyHidesSpamAndServesTheRest() throws Exception {
    Fakes.Pop3 pop = new Fakes.Pop3();
    String ham = Fakes.mail("ann@example.org", "Hello");
    pop.add("u1", ham).add("u2", Fakes.mail("spam@example.net", "Cheap viagra"));
    String dir = Fakes.conf("threshold=\"10\"", Fakes.account("joe", "POP", pop.port()), SPAM_SET, "joe").getPath();
    int port = freePort();
    ArmorConsole.main(new String[] {"-conf", dir, "-pop", "" + port, "-dns", "127.0.0.1"});

    Client c = new Client(port);
    assertTrue(c.cmd("USER joe").startsWith("+OK"));
    assertTrue(c.cmd("PASS secret").startsWith("+OK"));
    // Only the ham is visible: one message whose size is the length of its text.
    assertEquals("+OK 1 " + ham.length(), c.cmd("STAT"));
    assertTrue(c.multi("LIST").endsWith("\n1 " + ham.length() + "\n"));
    // The proxy's status line is "+OK " with a trailing space, and the body comes back line by
    // line, so the CRLF ends are compared as "\n".
    assertEquals("+OK \n" + ham.replace("\r\n", "\n"), c.multi("RETR 1"));
    // Only one message is listed, so number 2 is refused.
    assertTrue(c.cmd("RETR 2").startsWith("-ERR"));
    assertTrue(c.cmd("QUIT").startsWith("+OK"));
  }

  @Test
  public void deleteQuitCleanupAndReport() throws Exception {
    Fakes.Pop3 pop = new Fakes.Pop3();
    pop.add("u1", Fakes.mail("ann@example.org", "Hello")).add("u2", Fakes.mail("spam@example.net", "Cheap viagra"))
        .add("u3", Fakes.mail("spam@example.net", "Casino viagra"));
    String casino = "<ruleset name=\"Casino\" weight=\"100\"><rule header=\"Subject\">casino</rule></ruleset>";
    // report="1" makes the proxy add a report message, which together with the ham gives the two
    // messages STAT expects below.
    String dir = Fakes.conf("threshold=\"10\" report=\"1\"", Fakes.account("joe", "POP", pop.port()), SPAM_SET + casino,
        "joe").getPath();
    int port = freePort();
    ArmorConsole.main(new String[] {"-conf", dir, "-pop", "" + port, "-dns", "127.0.0.1"});

    Client c = new Client(port);
    c.cmd("USER joe");
    c.cmd("PASS secret");
    assertTrue(c.cmd("STAT").startsWith("+OK 2 "));
    // Message 2 is the report, and it lists the subjects of both filtered messages.
    String report = c.multi("RETR 2");
    assertTrue(report.indexOf("SUBJECT: FennoVex: messages filtered on") > 0);
    assertTrue(report.indexOf("Subject: Cheap viagra") > 0 && report.indexOf("Subject: Casino viagra") > 0);
    assertTrue(c.cmd("DELE 1").startsWith("+OK"));
    assertTrue(c.cmd("STAT").startsWith("+OK 1 "));
    assertTrue(c.cmd("QUIT").startsWith("+OK"));
    // Polls for up to about 5 seconds, since the fake server applies deletions only when the
    // proxy's own session with it ends with QUIT.
    for (int i = 0; i < 50 && pop.box.size() > 1; i++) Thread.sleep(100);
    // The client's DELE removed u1 and the proxy removed u3, leaving only u2 on the server.
    assertEquals(java.util.Arrays.asList("u2"), pop.uids());
  }
}
