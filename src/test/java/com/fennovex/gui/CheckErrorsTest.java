/*
 * Checks how mail checking and its helpers behave when input or the server goes wrong: folded and
 * encoded headers, Base64 line breaks, an observer leaving mid-posting, servers that close, refuse
 * or are absent, and a mailbox window whose check fails. Most tests build a one-account setup
 * through account(), which also replaces ArmorConsole.globalContext, then talk to fake servers on
 * loopback ports.
 */
package com.fennovex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fennovex.Account;
import com.fennovex.ArmorConsole;
import com.fennovex.Context;
import com.fennovex.Fakes;
import com.fennovex.Message;
import com.fennovex.net.IMAP4Client;
import com.fennovex.net.MailClientException;
import com.fennovex.net.POP3Client;
import com.fennovex.util.B64;
import com.fennovex.util.Notification;
import com.fennovex.util.NotificationCenter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/** Error paths of checking mail: headers, a refused login, a failed connect, lost connections. */
public class CheckErrorsTest {
  /**
   * Observer whose end method counts calls; with leave set it unregisters itself from inside the
   * call, while that posting is still being delivered.
   */
  public static class Counter {
    public int ends;
    public boolean leave;

    public void end(Notification n) {
      ends++;
      if (leave) NotificationCenter.defaultCenter().removeObserver(this);
    }
  }

  /**
   * Builds a settings folder with the single account joe of the given type and port and a stored
   * list of two messages, old1 and old2. It then loads that folder as the global context and
   * returns the account.
   */
  static Account account(String type, int port) throws Exception {
    File dir = Fakes.conf("threshold=\"10\"", Fakes.account("joe", type, port), "", "joe");
    String msg = "<msg uid=\"%s\" date=\"2026-12-01 10:00\" score=\"0\" size=\"9\" from=\"a@example.org\" subject=\"s\" reported=\"YES\"/>";
    Fakes.write(new File(dir, "joe.xml"), "<fennovex name=\"joe\"><options threshold=\"10\"/><addressbook/><blackbook/><messages>"
        + String.format(msg, "old1") + String.format(msg, "old2") + "</messages><filters/></fennovex>");
    ArmorConsole.globalContext = new Context(new File(dir, "default.xml").getPath());
    return (Account) ArmorConsole.globalContext.accounts.get("joe");
  }

  @Test
  public void foldedSubjectIsParsedOnce() {
    Message m = new Message("u1");
    m.parseHeaders("Subject: Hello\r\n world\r\nFrom: ann@example.org\r\n");
    // Parsing the same headers twice must replace rather than append: the folded subject keeps its
    // continuation once, joined by the line separator and four spaces.
    m.parseHeaders("Subject: Hello\r\n world\r\nFrom: ann@example.org\r\n");
    assertEquals("Hello" + System.getProperty("line.separator") + "    world", m.subject);
    assertEquals("ann@example.org", m.from);
  }

  @Test
  public void encodedHeadersAreDecodedInTheirCharset() {
    Message m = new Message("u1");
    // Only the well-formed encoded word is decoded, in its own charset; the stray ?= and =? around
    // it stay as plain text.
    m.parseHeaders("Subject: Why?= =?ISO-8859-1?B?Y2Fm6Q==?= now\r\nFrom: Hello =? there\r\n");
    assertEquals("Why?= caf\u00e9 now", m.subject);
    assertEquals("Hello =? there", m.from);
    // For 54 to 57 zero bytes the encoding is 72 or 76 characters long. A trailing CRLF is allowed
    // only after a full 76-character line, giving 78.
    for (int n = 54; n <= 57; n++) {
      String text = new String(B64.encode(new byte[n]));
      assertEquals(text.length() == 78, text.endsWith("\r\n"));
      assertEquals(-1, text.indexOf('\0'));
    }
  }

  @Test
  public void anObserverLeavingDoesNotHideThePostingFromTheNext() throws Exception {
    Counter first = new Counter(), second = new Counter();
    first.leave = true;
    NotificationCenter.defaultCenter().addObserver(first, "end", "Leaving", null);
    NotificationCenter.defaultCenter().addObserver(second, "end", "Leaving", null);
    NotificationCenter.defaultCenter().postNotification("Leaving", null);
    NotificationCenter.defaultCenter().postNotification("Leaving", null);
    // The first observer leaves during the first posting, yet the second still gets it; the second
    // posting reaches only the second observer.
    assertEquals("1 2", first.ends + " " + second.ends);
  }

  @Test(timeout = 20000)
  public void aServerClosingBeforeItsGreetingEndsTheCheck() throws Exception {
    // Accepts each connection and closes it at once, so no greeting is ever sent; the thread is a
    // daemon so its endless loop does not hold the JVM.
    final ServerSocket mute = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    Thread closer = new Thread() {
      public void run() {
        try {
          while (true) mute.accept().close();
        } catch (Exception e) {
        }
      }
    };
    closer.setDaemon(true);
    closer.start();
    for (String type : new String[] {"POP", "IMAP"}) {
      Account acct = account(type, mute.getLocalPort());
      acct.checkMailbox();
      assertEquals(type, 2, acct.context.messages.size());
    }
    // Built with a null context; connecting to a port with no listener must throw
    // MailClientException.
    IMAP4Client never = new IMAP4Client(null);
    try {
      int port = closedPort();
      never.connect(account("IMAP", port), port);
      fail();
    } catch (MailClientException e) {
    }
    never.close();
  }

  /**
   * Returns a port that was free and has just been closed again, so a connect to it is expected to
   * be refused.
   */
  static int closedPort() throws Exception {
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    return closed.getLocalPort();
  }

  @Test(timeout = 20000)
  public void aConnectionLostInALargeMessageEndsTheRetrieval() throws Exception {
    Fakes.Pop3 pop = new Fakes.Pop3();
    StringBuilder big = new StringBuilder();
    while (big.length() < 100000) big.append("line of a long message\r\n");
    pop.add("u1", Fakes.mail("ann@example.org", "Big", "X-Fill: " + big.toString().replace("\r\n", " ")));
    pop.cut = true;
    Account acct = account("POP", pop.port());
    // Both fetch paths, into memory and into a stream, each on a fresh client, must end in
    // MailClientException while cut is set.
    for (int way = 0; way < 2; way++) {
      POP3Client client = new POP3Client(acct.context, false);
      client.connect(acct, pop.port());
      client.setPassword("secret");
      try {
        if (way == 0) client.getMessage(1);
        else client.getMessageToStream(1, new BufferedWriter(new StringWriter()));
        fail();
      } catch (MailClientException e) {
      }
    }
  }

  @Test
  public void deletedMessagesStayListedUntilTheSessionEnds() throws Exception {
    for (String type : new String[] {"POP", "IMAP"}) {
      Fakes.Mailbox box = type.equals("IMAP") ? new Fakes.Imap() : new Fakes.Pop3();
      box.add("u1", Fakes.mail("ann@example.org", "One")).add("u2", Fakes.mail("bob@example.org", "Two"));
      Account acct = account(type, box.port());
      com.fennovex.net.MailClient client = type.equals("IMAP") ? new IMAP4Client(acct.context)
          : new POP3Client(acct.context, false);
      client.connect(acct, box.port());
      client.setPassword("secret");
      client.delete(1);
      // POP also gets an undelete; either way both messages must still be listed by id and by
      // size.
      if (type.equals("POP")) client.undelete();
      assertEquals(type, 2, client.getMessageIds().length);
      assertEquals(type, 2, client.getMessageSizes().length);
      client.close();
    }
  }

  @Test
  public void refusedLoginKeepsTheStoredListAndEndsOnce() throws Exception {
    Fakes.Pop3 pop = new Fakes.Pop3();
    // Set so the login is refused.
    pop.pass = "other";
    Account acct = account("POP", pop.port());
    Counter counter = new Counter();
    // Counts only MailCheckEnd postings for this account.
    NotificationCenter.defaultCenter().addObserver(counter, "end", "MailCheckEnd", acct);
    acct.checkMailbox();
    assertEquals(1, counter.ends);
    assertEquals(2, acct.context.messages.size());
    // Reloading the file shows the stored list was not overwritten either.
    assertEquals(2, new Context(acct.context.fileName).messages.size());
  }

  @Test
  public void failedConnectLeavesCheckNowUsable() throws Exception {
    final MailboxGUI box = new MailboxGUI(account("POP", closedPort()));
    Gui.run(new Runnable() {
      public void run() {
        box.checkNowButtonActionPerformed(null);
      }
    });
    // Polls for up to 100 × 50 ms, five seconds, for the background check to stop.
    for (int i = 0; i < 100 && box.isChecking(); i++) Thread.sleep(50);
    assertFalse(box.isChecking());
    assertTrue(box.account.password != null);
  }
}
