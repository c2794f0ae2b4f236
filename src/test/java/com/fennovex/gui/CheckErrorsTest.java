package com.fennovex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennovex.Account;
import com.fennovex.ArmorConsole;
import com.fennovex.Context;
import com.fennovex.Fakes;
import com.fennovex.Message;
import com.fennovex.util.Notification;
import com.fennovex.util.NotificationCenter;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;

/** Error paths of checking mail: folded headers, a refused login, a failed connect. */
public class CheckErrorsTest {
  public static class Counter {
    public int ends;

    public void end(Notification n) {
      ends++;
    }
  }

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
    m.parseHeaders("Subject: Hello\r\n world\r\nFrom: ann@example.org\r\n");
    assertEquals("Hello" + System.getProperty("line.separator") + "    world", m.subject);
    assertEquals("ann@example.org", m.from);
  }

  @Test
  public void refusedLoginKeepsTheStoredListAndEndsOnce() throws Exception {
    Fakes.Pop3 pop = new Fakes.Pop3();
    pop.pass = "other";
    Account acct = account("POP", pop.port());
    Counter counter = new Counter();
    NotificationCenter.defaultCenter().addObserver(counter, "end", "MailCheckEnd", acct);
    acct.checkMailbox();
    assertEquals(1, counter.ends);
    assertEquals(2, acct.context.messages.size());
    assertEquals(2, new Context(acct.context.fileName).messages.size());
  }

  @Test
  public void failedConnectLeavesCheckNowUsable() throws Exception {
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    final MailboxGUI box = new MailboxGUI(account("POP", closed.getLocalPort()));
    Gui.run(new Runnable() {
      public void run() {
        box.checkNowButtonActionPerformed(null);
      }
    });
    for (int i = 0; i < 100 && box.isChecking(); i++) Thread.sleep(50);
    assertFalse(box.isChecking());
    assertTrue(box.account.password != null);
  }
}
