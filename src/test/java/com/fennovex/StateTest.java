/*
 * Checks state that outlives a run, plus a few standalone utilities: a settings file saved and
 * read back, the blacklist cache saved and read back, log lines written at the set level, domain
 * matches against a spammers list, and a task pool before and after shutdown. The static block
 * swaps System.out for a wrapper that only records a close, so the logging test can tell whether
 * logging closes the console.
 */
package com.fennovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennovex.net.SpammersList;
import com.fennovex.util.Logger;
import com.fennovex.util.RunnablePool;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Settings kept on disk, logging, and the public calls nothing else uses. */
public class StateTest {
  /**
   * Set by the wrapper's close; it stays false for as long as nothing closes System.out.
   */
  static boolean consoleClosed;

  static {
    // The console as the program finds it, to see whether logging closes it
    System.setOut(new java.io.PrintStream(new java.io.FilterOutputStream(System.out) {
      // Overriding close keeps the real console open and only records the call.
      public void close() {
        consoleClosed = true;
      }
    }, true));
  }

  @Test
  public void contextKeepsAccountsOptionsBooksMessagesAndFilters() throws Exception {
    // Each option gets a value of its own, so the round trip can be checked option by option.
    File dir = Fakes.conf("threshold=\"12\" deldays=\"3\" verify=\"4\" highscore=\"80\" report=\"YES\" dns=\"127.0.0.1\"",
        Fakes.account("joe", "IMAP", 1143), "<ruleset name=\"Spam\" weight=\"20\" relation=\"ADD\" enabled=\"NO\">"
        + "<rule header=\"Subject\" match=\"endsWith\" regexp=\"NO\">win</rule></ruleset>", "joe");
    Context ctx = ArmorConsole.globalContext = new Context(new File(dir, "default.xml").getPath());
    ctx.addressBook.addElement("friend@example.org");
    ctx.blackBook.addElement("spam@example.net");
    Message m = new Message("u1");
    m.parseHeaders("From: ann@example.org\r\nSubject: Hi\r\n");
    m.score = 7;
    m.rules.addElement("A: Subject/3");
    ctx.messages.put("u1", m);
    File copy = new File(dir, "copy.xml");
    // Saves to a new file, writing the password in the same encoded form it was read in.
    ctx.saveAs(copy.getPath());
    assertTrue(Fakes.read(copy).indexOf("password=\"cxZ1B2IW\"") > 0);

    Context back = new Context(copy.getPath());
    // report="YES" reads back as 1.
    assertEquals("12 3 4 80 1 127.0.0.1", back.threshold + " " + back.deleteDays + " " + back.verifyScore + " "
        + back.highScore + " " + back.report + " " + back.dns);
    Account acct = (Account) back.accounts.get("joe");
    // The encoded password reads back as "secret".
    assertEquals("joe secret 127.0.0.1 IMAP 1143 joe@example.org", acct.user + " " + acct.password + " " + acct.server
        + " " + acct.type + " " + acct.port + " " + acct.address);
    assertEquals("[friend@example.org] [spam@example.net]", back.addressBook + " " + back.blackBook);
    Message read = (Message) back.messages.get("u1");
    assertEquals("ann@example.org Hi 7 [A: Subject/3]", read.from + " " + read.subject + " " + read.score + " " + read.rules);
    RuleSet set = (RuleSet) back.filter.ruleSets.get(0);
    // Relation ADD reads back as 2, match endsWith as 5, and enabled="NO" as false.
    assertEquals("Spam 20 2 false 5 win", set.setName + " " + set.weight + " " + set.relation + " " + set.enabled + " "
        + ((Rule) set.rules.get(0)).matchType + " " + ((Rule) set.rules.get(0)).matchStr);
  }

  @Test
  public void blackListCacheIsSavedAndReadBack() throws Exception {
    // A folder with no options, accounts or filters; here it serves only as the settings folder.
    File dir = Fakes.conf("", "", "");
    Fakes.write(new File(dir, "blacklist.xml"), "<blacklist><blserver>bl.test</blserver></blacklist>");
    // The boolean marks an address as listed (true) or not listed (false).
    new BlackListCache().addToCache("203.0.113.7", "bl.test", true);
    new BlackListCache().addToCache("203.0.113.8", "All", false);
    BlackListCache.save();
    // Setting the static fields to null makes the next cache read the saved file.
    BlackListCache.cache = null;
    BlackListCache.blServers = null;
    BlackListCache cache = new BlackListCache();
    assertEquals(1, cache.isInCache("203.0.113.7"));
    assertEquals(0, cache.isInCache("203.0.113.8"));
    // -1 means the address is not in the cache at all.
    assertEquals(-1, cache.isInCache("203.0.113.9"));
    // The server list is read from blacklist.xml.
    assertEquals("[bl.test]", BlackListCache.blServers.toString());
  }

  @Test
  public void debugLogsDatedLinesToTheLogFile() throws Exception {
    File dir = Fakes.conf("", "", "");
    File log = new File(dir, "fennovex.log");
    // Logging goes to a file, and the console must still be open afterwards.
    Logger.setLogFile(log.getPath());
    assertFalse(consoleClosed);
    // Takes a free port for the proxy to listen on.
    java.net.ServerSocket s = new java.net.ServerSocket(0);
    s.close();
    new ArmorConsole(new String[] {"-conf", dir.getPath(), "-pop", "" + s.getLocalPort(), "-debug"});
    // -debug raises the level to 5.
    assertEquals(5, Logger.getLogLevel());
    // At level 2 debug lines are dropped and error lines kept.
    Logger.setLogLevel(2);
    Logger.debug("not at this level");
    Logger.error("at this level");
    String text = Fakes.read(log);
    // Lines take the form "| dd/dd/dd time |D| text", and the constructor logs that it is parsing
    // users at debug level.
    assertTrue(text.matches("(?s).*\\| \\d\\d/\\d\\d/\\d\\d [0-9:.]+ \\|D\\| Parsing users:.*"));
    assertTrue(text.indexOf("|E| at this level") > 0 && text.indexOf("not at this level") < 0);
  }

  @Test
  public void spammersListMatchesTheSendersDomain() throws Exception {
    File list = File.createTempFile("spammers", ".txt");
    Fakes.write(list, "example.net\nspam.co.uk\n");
    SpammersList.readBlackList(list.getPath());
    Message m = new Message("u1");
    for (String from : new String[] {"X <a@mail.example.net>", "b@mail.spam.co.uk", "c@example.org"}) {
      m.from = from;
      // Subdomains of a listed domain match, while example.org is not listed.
      assertEquals(from, from.indexOf(".org") < 0, SpammersList.checkMessage(m));
    }
  }

  @Test
  public void runnablePoolRunsQueuedTasksAndShutsDown() throws Exception {
    // Two worker threads take the five tasks.
    RunnablePool pool = new RunnablePool(2);
    CountDownLatch done = new CountDownLatch(5);
    for (int i = 0; i < 5; i++) pool.execute(done::countDown);
    assertTrue(done.await(5, TimeUnit.SECONDS));
    pool.shutdown();
    // Gives the workers time to stop.
    Thread.sleep(200);
    CountDownLatch late = new CountDownLatch(1);
    pool.execute(late::countDown);
    // After shutdown a newly queued task is not run within 300 ms.
    assertFalse(late.await(300, TimeUnit.MILLISECONDS));
  }
}
