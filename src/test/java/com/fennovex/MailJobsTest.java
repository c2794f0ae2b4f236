/*
 * Runs the mail jobs directly against the fake servers: rule scoring, blacklist lookups, sender
 * checks, the DNS resolver, mailbox checks over POP, APOP and IMAP, bounces and SpamCop reports.
 * One SMTP fake and one DNS fake serve the whole class on their fixed ports; each test builds its
 * own settings folder and, where it needs one, its own mailbox server. load replaces
 * ArmorConsole.globalContext, which the jobs read, so each test loads its settings before it
 * scores or checks anything.
 */
package com.fennovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fennovex.net.CheckMessageTask;
import com.fennovex.net.SMTPBouncer;
import com.fennovex.net.SimpleResolver;
import com.fennovex.net.SpamCopReporter;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/** The mail jobs against fake POP3, IMAP, SMTP and DNS servers on 127.0.0.1. */
public class MailJobsTest {
  /**
   * Shared by all tests; the list of mails is cleared before each test that counts it.
   */
  static Fakes.Smtp smtp;
  static Fakes.Dns dns;

  @BeforeClass
  public static void servers() throws Exception {
    Locale.setDefault(Locale.GERMANY); // mail header dates stay English
    smtp = new Fakes.Smtp();
    dns = new Fakes.Dns();
  }

  /**
   * Builds a ruleset element, with the relation and enabled values given as the settings file
   * spells them.
   */
  static String set(String name, int weight, String relation, String enabled, String... rules) {
    StringBuilder b = new StringBuilder("<ruleset name=\"" + name + "\" weight=\"" + weight + "\" relation=\"" + relation
        + "\" enabled=\"" + enabled + "\">");
    for (String r : rules) b.append(r);
    return b.append("</ruleset>").toString();
  }

  static String rule(String header, String match, String regexp, String text) {
    return "<rule header=\"" + header + "\" match=\"" + match + "\" regexp=\"" + regexp + "\">" + text + "</rule>";
  }

  /** Loads the settings as the program does and hands back the account "joe". */
  static Account load(File dir) {
    // Loads default.xml into the global context the jobs consult, then takes the account whose
    // user is joe.
    ArmorConsole.globalContext = new Context(new File(dir, "default.xml").getPath());
    return (Account) ArmorConsole.globalContext.accounts.get("joe");
  }

  static Message message(String uid, String text) {
    Message m = new Message(uid);
    // The message holds only parsed headers and the user's address, so scoring needs no mailbox
    // server.
    m.parseHeaders(text);
    m.userAddress = "joe@example.org";
    return m;
  }

  static int score(Account acct, Message m) {
    // Runs the check in this thread and reads back the score it left on the message.
    new CheckMessageTask(ArmorConsole.globalContext, acct.context, m).run();
    return m.score;
  }

  @Test
  public void rulesScoreByMatchTypeRelationAndBooks() throws Exception {
    String filters = set("c", 1, "OR", "YES", rule("Subject", "contains", "NO", "OFFER"))
        + set("n", 2, "OR", "YES", rule("Subject", "noContains", "NO", "offer"))
        + set("u", 4, "OR", "YES", rule("To", "userAddress", "NO", ""))
        + set("nu", 8, "OR", "YES", rule("To", "noUserAddress", "NO", ""))
        + set("s", 16, "OR", "YES", rule("Subject", "startsWith", "NO", "cheap"))
        + set("e", 32, "OR", "YES", rule("Subject", "endsWith", "NO", "now"))
        + set("r", 64, "OR", "YES", rule("Subject", "contains", "YES", "^Ch.ap"), rule("Any", "contains", "NO", "x"))
        + set("and", 128, "AND", "YES", rule("Subject", "contains", "NO", "cheap"), rule("From", "contains", "NO", "nobody"))
        + set("add", 256, "ADD", "YES", rule("Subject", "contains", "NO", "cheap"), rule("From", "contains", "NO", "ann"),
              rule("From", "contains", "NO", "nobody"))
        + set("off", 1024, "OR", "NO", rule("Subject", "contains", "NO", "cheap"))
        + set("all", 2048, "AND", "YES", rule("Subject", "contains", "NO", "cheap"), rule("Any", "contains", "YES", "ann@"));
    Account acct = load(Fakes.conf("threshold=\"10\"", Fakes.account("joe", "POP", 110), filters, "joe"));
    String text = Fakes.mail("ann@example.org", "Cheap Offer now");
    // Trace for "Cheap Offer now" sent to joe from ann: c 1 (contains ignores case), u 4, s 16, e
    // 32, r 64 (the regexp matches), add 512 (two of its three rules match at 256 each), all 2048;
    // n, nu, and (From lacks "nobody") and the disabled off add nothing.
    assertEquals(1 + 4 + 16 + 32 + 64 + 512 + 2048, score(acct, message("m1", text)));

    // Written in upper case, the address-book entry still matches the sender.
    acct.context.addressBook.addElement("ANN@example.org");
    ArmorConsole.globalContext.blackBook.addElement("example.org");
    // With the sender in the address book and the domain in the black book, the address book wins
    // and gives -1.
    assertEquals(-1, score(acct, message("m2", text)));
    acct.context.addressBook.clear();
    Message blocked = message("m3", text);
    // Once the address book is cleared, the black book's domain entry gives 100 and names its
    // rule.
    assertEquals(100, score(acct, blocked));
    assertTrue(blocked.rules.contains("Blocked address"));
  }

  @Test
  public void blacklistedRelayScores90AndIsCached() throws Exception {
    File dir = Fakes.conf("threshold=\"10\"", Fakes.account("joe", "POP", 110), "", "joe");
    Fakes.write(new File(dir, "blacklist.xml"), "<blacklist><blserver>bl.test</blserver></blacklist>");
    Account acct = load(dir);
    // The cache and server list are static; setting them to null makes them load again from this
    // folder's blacklist.xml.
    BlackListCache.cache = null; // read again from this settings folder
    BlackListCache.blServers = null;
    dns.listed.add("5.113.0.203.bl.test");
    Message m = message("m1", Fakes.mail("ann@example.org", "Hi",
        "Received: from relay (relay.example.net [203.0.113.5]) by mx (mx.example.org [127.0.0.1])"));
    // The bracketed relay address in the Received header is the one checked, and a listed address
    // scores 90.
    assertEquals(90, score(acct, m));
    assertEquals("Blacklist:bl.test/90", m.rules.lastElement());
    // The lookup result was cached as listed.
    assertEquals(1, new BlackListCache().isInCache("203.0.113.5"));
    BlackListCache.save();
    // save writes the cache into the settings folder's blacklist.xml.
    assertTrue(Fakes.read(new File(dir, "blacklist.xml")).indexOf("203.0.113.5") > 0);
  }

  @Test
  public void senderVerificationGivesOppositeSigns() throws Exception {
    // verify="5" sets the weight of the sender check.
    Account acct = load(Fakes.conf("threshold=\"10\" verify=\"5\"", Fakes.account("joe", "POP", 110), "", "joe"));
    assertEquals(-5, score(acct, message("m1", Fakes.mail("ann@example.org", "Hi"))));
    // The fake SMTP refuses any address holding "unknown", which adds 5; the log shows the RCPT
    // line that was sent.
    assertEquals(5, score(acct, message("m2", Fakes.mail("Who <unknown@example.net>", "Hi"))));
    assertTrue(smtp.commands.contains("RCPT TO: <unknown@example.net>"));
    // A sender address with no domain also adds 5.
    assertEquals(5, score(acct, message("m3", Fakes.mail("ann@", "Hi"))));
  }

  @Test
  public void resolverTakesOnlyTheAnswerToItsQueryForThatHost() throws Exception {
    // Points the resolver at the fake DNS on loopback.
    ArmorConsole.dnsResolver = "127.0.0.1";
    SimpleResolver resolver = new SimpleResolver();
    assertEquals("localhost", resolver.getPreferredMXRecord("example.org"));
    // The query for example.org is 12 header bytes, 13 for the name (1 + 7 + 1 + 3 + 1) and 4 for
    // type and class.
    assertEquals(12 + 13 + 4, dns.lastLength);
    dns.noMx.add("nomail.example");
    assertNull(resolver.getPreferredMXRecord("nomail.example"));
    // A new resolver gets null as well, not only the one that asked before.
    assertNull(new SimpleResolver().getPreferredMXRecord("nomail.example"));
    // With stale set, a mismatched empty reply arrives first, and the resolver must skip it to
    // return the real answer.
    dns.stale = true;
    try {
      assertEquals("localhost", resolver.getPreferredMXRecord("example.net"));
    } finally {
      // Reset in finally so that a failure here does not leave the shared DNS fake sending stale
      // replies to other tests.
      dns.stale = false;
    }
  }

  @Test
  public void checkMailboxOverPopApopAndImap() throws Exception {
    String spam = set("Spam", 20, "OR", "YES", rule("Subject", "contains", "NO", "viagra"));
    // Each pass builds a new mailbox server and settings folder for that account type.
    for (String type : new String[] {"POP", "APOP", "IMAP"}) {
      Fakes.Mailbox box = type.equals("IMAP") ? new Fakes.Imap() : new Fakes.Pop3();
      box.add("u1", Fakes.mail("ann@example.org", "Hello")).add("u2", Fakes.mail("x@example.net", "viagra"));
      File dir = Fakes.conf("threshold=\"10\"", Fakes.account("joe", type, box.port()), spam, "joe");
      Account acct = load(dir);
      // Checks the whole mailbox: the ham scores 0 and the viagra message 20.
      acct.checkMailbox();
      assertEquals(type, 0, ((Message) acct.context.messages.get("u1")).score);
      assertEquals(type, 20, ((Message) acct.context.messages.get("u2")).score);
      // The scored messages are also saved to the proxy user's file, which reads back with both.
      assertEquals(type, 2, new Context(new File(dir, "joe.xml").getPath()).messages.size());
      // Only the APOP account opens with an APOP command for joe.
      assertEquals(type, type.equals("APOP"), box.commands.get(0).startsWith("APOP joe "));
    }
  }

  @Test
  public void bounceGoesToTheSenderAndDeletesTheMessage() throws Exception {
    Fakes.Pop3 pop = new Fakes.Pop3();
    String text = Fakes.mail("Spammer <spammer@example.net>", "Buy now");
    pop.add("u1", Fakes.mail("ann@example.org", "Hello")).add("u2", text);
    Account acct = load(Fakes.conf("threshold=\"10\"", Fakes.account("joe", "POP", pop.port()), "", "joe"));
    Message m = message("u2", text);
    // The bouncer works on a message that the account's context knows.
    acct.context.messages.put("u2", m);
    smtp.mails.clear();
    new SMTPBouncer(acct, m).run();
    assertEquals(1, smtp.mails.size());
    String mail = smtp.mails.get(0);
    // The envelope runs from mailer-daemon at the domain of the account's address to the sender's
    // bare address.
    assertTrue(mail.startsWith("MAIL FROM: <mailer-daemon@example.org>\nRCPT TO: <spammer@example.net>\n"));
    // The bounce carries its own subject and quotes the original message.
    assertTrue(mail.indexOf("Subject: Returned mail: user unknown") > 0 && mail.indexOf("Subject: Buy now") > 0);
    // The bounced message is gone from the server and from the context.
    assertEquals(Arrays.asList("u1"), pop.uids());
    assertFalse(acct.context.messages.containsKey("u2"));
  }

  @Test
  public void spamCopReportCarriesTheSpam() throws Exception {
    Fakes.Pop3 pop = new Fakes.Pop3();
    String text = Fakes.mail("spammer@example.net", "Buy now");
    pop.add("u1", text);
    Account acct = load(Fakes.conf("threshold=\"10\"", Fakes.account("joe", "POP", pop.port()), "", "joe"));
    // The report address is given in "Name <address>" form, and the envelope uses only the
    // address.
    acct.spamCopAddress = "SpamCop <spam@spamcop.example>";
    Message m = message("u1", text);
    acct.context.messages.put("u1", m);
    smtp.mails.clear();
    new SpamCopReporter(acct, m).run();
    assertEquals(1, smtp.mails.size());
    String mail = smtp.mails.get(0);
    assertTrue(mail.startsWith("MAIL FROM: <joe@example.org>\nRCPT TO: <spam@spamcop.example>\n"));
    assertTrue(mail.indexOf("\nTo: <spam@spamcop.example>\n") > 0);
    // The Date line must carry English day and month names and a four-digit year.
    assertTrue(mail.matches("(?s).*\nDate: (Mon|Tue|Wed|Thu|Fri|Sat|Sun), \\d\\d [A-Z][a-z][a-z] \\d{4} .*"));
    // The spam goes as an rfc822 attachment that starts at its own headers.
    assertTrue(mail.indexOf("Content-Type: message/rfc822\nContent-Disposition: attachment\n\nFrom: spammer@example.net") > 0);
    // Once reported, the message is gone from the server and from the context.
    assertTrue(pop.uids().isEmpty());
    assertFalse(acct.context.messages.containsKey("u1"));
  }
}
