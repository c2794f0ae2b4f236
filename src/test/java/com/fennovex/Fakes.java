package com.fennovex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Test helpers: fake mail and name servers on 127.0.0.1, and settings folders. */
public class Fakes {
  /**
   * Every fake binds to the loopback address only.
   */
  static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

  /** A settings folder: default.xml with the given options, accounts and filters, and one file per proxy user. */
  public static File conf(String options, String accounts, String filters, String... proxyUsers) throws IOException {
    // Each call makes a new temporary folder, so tests never see one another's settings files.
    File dir = java.nio.file.Files.createTempDirectory("fvconf").toFile();
    write(new File(dir, "default.xml"), "<fennovex name=\"default\"><options " + options + "/><users>" + accounts
        + "</users><addressbook/><blackbook/><messages/><filters>" + filters + "</filters></fennovex>");
    write(new File(dir, "user_template.xml"), "<fennovex><options " + options
        + "/><addressbook/><blackbook/><messages/><filters/></fennovex>");
    // Each proxy user gets a file of its own with the same options and empty books, messages and
    // filters.
    for (String u : proxyUsers)
      write(new File(dir, u + ".xml"), "<fennovex name=\"" + u + "\"><options " + options
          + "/><addressbook/><blackbook/><messages/><filters/></fennovex>");
    // These are shared static fields read by later loading and by the resolver, so after several
    // calls everything points at the latest folder.
    ArmorConsole.confDir = dir.getPath();
    ArmorConsole.dnsResolver = "127.0.0.1";
    return dir;
  }

  /** An account element; the stored password "secret" in its encoding. */
  public static String account(String proxyUser, String type, int port) {
    // The password attribute is the encoded form the program reads back as "secret". The user,
    // server, mail address and report address are fixed; only the proxy user, type and port vary.
    return "<account user=\"joe\" password=\"cxZ1B2IW\" server=\"127.0.0.1\" proxyuser=\"" + proxyUser + "\" type=\""
        + type + "\" port=\"" + port + "\" address=\"joe@example.org\" spamcop=\"spam@spamcop.example\"/>";
  }

  public static void write(File f, String text) throws IOException {
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
  }

  public static String read(File f) throws IOException {
    // ISO-8859-1 maps each byte to exactly one char, so the file's bytes come back unchanged as
    // text.
    return new String(java.nio.file.Files.readAllBytes(f.toPath()), "ISO-8859-1");
  }

  /** A mail text with CRLF line ends. */
  public static String mail(String from, String subject, String... more) {
    StringBuilder b = new StringBuilder("From: " + from + "\r\nSubject: " + subject + "\r\n");
    for (String h : more) b.append(h).append("\r\n");
    // Extra header lines go between Subject and To, and the blank line after To ends the headers
    // before the body "Body of <subject>".
    return b.append("To: joe@example.org\r\n\r\nBody of ").append(subject).append("\r\n").toString();
  }

  /**
   * Gives the lower-case hex MD5 of the string's bytes, the form an APOP client sends as its
   * digest.
   */
  static String md5(String s) throws Exception {
    StringBuilder b = new StringBuilder();
    for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes())) b.append(String.format("%02x", x));
    return b.toString();
  }

  /** Accepts connections on 127.0.0.1, each in its own thread. */
  public abstract static class Server implements Runnable {
    public final ServerSocket socket;
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

    Server(int port) throws IOException {
      // Port 0 picks a free port; the backlog is 50.
      socket = new ServerSocket(port, 50, LOCAL);
      Thread t = new Thread(this);
      // As a daemon thread it lets the JVM exit while the server is still accepting.
      t.setDaemon(true);
      t.start();
    }

    public int port() {
      return socket.getLocalPort();
    }

    public void run() {
      try {
        while (true) {
          // Each connection gets its own thread, so several sessions can run against one server at
          // once.
          final Socket s = socket.accept();
          new Thread() {
            public void run() {
              try {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                Writer out = new OutputStreamWriter(s.getOutputStream(), "ISO-8859-1");
                // Any exception ends the session quietly, without closing the socket.
                session(in, out);
                s.close();
              } catch (Exception e) {
              }
            }
          }.start();
        }
      } catch (IOException e) {
      }
    }

    String next(BufferedReader in) throws IOException {
      String line = in.readLine();
      // Every line read here, from any session, is logged in arrival order; the end of the stream
      // is not logged.
      if (line != null) commands.add(line);
      return line;
    }

    static void say(Writer out, String line) throws IOException {
      // Adds CRLF and flushes at once, so the client gets each reply without waiting for more
      // output.
      out.write(line + "\r\n");
      out.flush();
    }

    abstract void session(BufferedReader in, Writer out) throws Exception;
  }

  /** A mailbox of {uid, text} pairs, shared by the POP3 and IMAP fakes. */
  public abstract static class Mailbox extends Server {
    /**
     * Entries are {uid, text}; message n is entry n - 1, so numbers shift as entries are removed.
     */
    public final List<String[]> box = Collections.synchronizedList(new ArrayList<String[]>());
    public String user = "joe", pass = "secret";

    Mailbox() throws IOException {
      super(0);
    }

    public Mailbox add(String uid, String text) {
      box.add(new String[] {uid, text});
      return this;
    }

    public List<String> uids() {
      List<String> r = new ArrayList<String>();
      for (String[] m : box) r.add(m[0]);
      return r;
    }

    /**
     * Numbers count from 1, as POP3 and IMAP number messages.
     */
    String text(int n) {
      return box.get(n - 1)[1];
    }

    String headers(int n) {
      String t = text(n);
      // Keeps the headers together with the blank line that ends them; for a text without a blank
      // line indexOf gives -1, which yields the first three chars.
      return t.substring(0, t.indexOf("\r\n\r\n") + 4);
    }

    void expunge(Set<Integer> deleted) {
      // Removes from the highest number down so each removal leaves lower numbers in place:
      // deleting {1, 3} from [u1, u2, u3] removes index 2, then index 0, leaving [u2]. The set
      // passed in must be a TreeSet for this cast.
      for (Integer n : ((TreeSet<Integer>) deleted).descendingSet()) box.remove(n - 1);
      deleted.clear();
    }
  }

  /** POP3 with USER/PASS and APOP, checking the digest of its own greeting stamp. */
  public static class Pop3 extends Mailbox {
    /** When set, RETR sends half of the first message and drops the connection. */
    public volatile boolean cut;

    public Pop3() throws IOException {
    }

    void session(BufferedReader in, Writer out) throws Exception {
      // A new stamp each session means an APOP digest fits only the greeting it was made from.
      String stamp = "<" + System.nanoTime() + "@localhost>";
      say(out, "+OK ready " + stamp);
      boolean auth = false;
      String who = null, line;
      // Deletions stay pending for this session and reach the mailbox only on an authenticated
      // QUIT; RSET drops them.
      TreeSet<Integer> deleted = new TreeSet<Integer>();
      while ((line = next(in)) != null) {
        // Words are split on single spaces, so a command sent without its argument throws and ends
        // the session.
        String[] w = line.split(" ");
        String c = w[0].toUpperCase();
        if (c.equals("USER")) { who = w[1]; say(out, "+OK"); }
        else if (c.equals("PASS")) { auth = user.equals(who) && pass.equals(w[1]); say(out, auth ? "+OK" : "-ERR login refused"); }
        else if (c.equals("APOP")) { auth = user.equals(w[1]) && md5(stamp + pass).equals(w[2]); say(out, auth ? "+OK" : "-ERR login refused"); }
        else if (c.equals("QUIT")) { if (auth) expunge(deleted); say(out, "+OK bye"); return; }
        else if (!auth) say(out, "-ERR not logged in");
        else if (c.equals("STAT")) {
          // The size is the sum of the text lengths in chars, CRLF included.
          int size = 0;
          for (String[] m : box) size += m[1].length();
          say(out, "+OK " + box.size() + " " + size);
        } else if (c.equals("LIST") || c.equals("UIDL")) {
          say(out, "+OK");
          // LIST and UIDL share this loop, giving each number followed by the length or by the
          // uid.
          for (int i = 1; i <= box.size(); i++) say(out, i + " " + (c.equals("LIST") ? "" + text(i).length() : box.get(i - 1)[0]));
          say(out, ".");
        } else if (c.equals("TOP")) { out.write("+OK\r\n" + headers(Integer.parseInt(w[1]))); say(out, "."); }
        else if (c.equals("RETR") && cut) { out.write("+OK\r\n" + text(1).substring(0, text(1).length() / 2)); out.flush(); return; }
        else if (c.equals("RETR")) { out.write("+OK\r\n" + text(Integer.parseInt(w[1]))); say(out, "."); }
        else if (c.equals("DELE")) { deleted.add(Integer.parseInt(w[1])); say(out, "+OK"); }
        else if (c.equals("RSET")) { deleted.clear(); say(out, "+OK"); }
        else say(out, "-ERR unknown");
      }
    }
  }

  /** IMAP4 with LOGIN, SELECT, FETCH, STORE, EXPUNGE and LOGOUT on one INBOX. */
  public static class Imap extends Mailbox {
    public Imap() throws IOException {
    }

    void session(BufferedReader in, Writer out) throws Exception {
      say(out, "* OK IMAP4 ready");
      boolean auth = false;
      String line;
      TreeSet<Integer> deleted = new TreeSet<Integer>();
      while ((line = next(in)) != null) {
        String[] w = line.split(" ");
        // Each line needs a tag and a command word; a third word is the argument, otherwise it is
        // empty.
        String tag = w[0], c = w[1].toUpperCase(), arg = w.length > 2 ? w[2] : "";
        // LOGIN sends no reply of its own; the tagged line at the end answers OK or NO from the
        // result.
        if (c.equals("LOGIN")) auth = line.endsWith(" \"" + user + "\" \"" + pass + "\"");
        else if (c.equals("LOGOUT")) { say(out, "* BYE"); say(out, tag + " OK"); return; }
        else if (!auth) { say(out, tag + " NO not logged in"); continue; }
        else if (c.equals("SELECT")) say(out, "* " + box.size() + " EXISTS");
        else if (c.equals("FETCH") && arg.equals("1:*")) {
          // With 1:* each message gets one untagged line, carrying its UID when the item is UID
          // and its length for any other item.
          for (int i = 1; i <= box.size(); i++)
            say(out, "* " + i + " FETCH (" + w[3] + " " + (w[3].equals("UID") ? box.get(i - 1)[0] : "" + text(i).length()) + ")");
        } else if (c.equals("FETCH")) {
          // For a single number, BODY[] gives the whole text and any other item only the headers,
          // sent as a literal whose {n} is the char count.
          int n = Integer.parseInt(arg);
          String t = w[3].equals("BODY[]") ? text(n) : headers(n);
          out.write("* " + n + " FETCH (" + w[3] + " {" + t.length() + "}\r\n" + t);
          say(out, ")");
        } else if (c.equals("STORE") && w[3].startsWith("+")) deleted.add(Integer.parseInt(arg));
        else if (c.equals("STORE")) deleted.clear();
        else if (c.equals("EXPUNGE")) expunge(deleted);
        // Every command except LOGOUT, and those refused before login, ends with one tagged line;
        // auth is false here only after a failed LOGIN.
        say(out, tag + (auth ? " OK" : " NO login refused"));
      }
    }
  }

  /** SMTP on port 25: refuses recipients whose address holds "unknown", keeps each mail taken. */
  public static class Smtp extends Server {
    /**
     * Each mail taken, stored as its MAIL and RCPT lines followed by the data lines, every line
     * ended by "\n".
     */
    public final List<String> mails = Collections.synchronizedList(new ArrayList<String>());

    public Smtp() throws IOException {
      // The fixed port allows one instance per run; MailJobsTest creates it once for the whole
      // class.
      super(25);
    }

    void session(BufferedReader in, Writer out) throws Exception {
      say(out, "220 localhost ready");
      String line, env = "";
      while ((line = next(in)) != null) {
        String c = line.toUpperCase();
        // A refused recipient is not added to the envelope.
        if (c.startsWith("RCPT") && c.indexOf("UNKNOWN") >= 0) say(out, "550 no such user");
        else if (c.startsWith("DATA")) {
          say(out, "354 go on");
          // Data lines are read directly rather than through next, so they are not logged in
          // commands, and the "." line is not kept.
          StringBuilder b = new StringBuilder(env);
          while (!(line = in.readLine()).equals(".")) b.append(line).append("\n");
          mails.add(b.toString());
          // Clears the envelope so that a second mail on the same connection starts fresh.
          env = "";
          say(out, "250 taken");
        } else if (c.startsWith("QUIT")) { say(out, "221 bye"); return; }
        else {
          // Only MAIL and RCPT lines enter the envelope; every other command gets the same 250
          // reply.
          if (c.startsWith("MAIL") || c.startsWith("RCPT")) env += line + "\n";
          say(out, "250 ok");
        }
      }
    }
  }

  /**
   * DNS on UDP port 53: MX of any name but those in noMx is localhost; A records for the listed
   * blacklist names. With stale set, each answer is preceded by an empty one carrying another ID.
   */
  public static class Dns implements Runnable {
    public final DatagramSocket socket;
    /**
     * Names, as dotted text, that get an A answer.
     */
    public final Set<String> listed = Collections.synchronizedSet(new TreeSet<String>());
    /**
     * Names that get no MX answer.
     */
    public final Set<String> noMx = Collections.synchronizedSet(new TreeSet<String>());
    public volatile boolean stale;
    /**
     * Length of the last query received, read by the resolver test.
     */
    public volatile int lastLength;

    public Dns() throws IOException {
      // UDP port 53 on loopback, so there is one instance per run.
      socket = new DatagramSocket(53, LOCAL);
      Thread t = new Thread(this);
      t.setDaemon(true);
      t.start();
    }

    public void run() {
      // The same buffer is reused for every query.
      byte[] q = new byte[512];
      try {
        while (true) {
          DatagramPacket p = new DatagramPacket(q, q.length);
          socket.receive(p);
          lastLength = p.getLength();
          StringBuilder name = new StringBuilder();
          // The question name follows the 12-byte header as length-prefixed labels ended by a zero
          // byte: 7 "example" 3 "org" 0 is read as "example.org".
          int i = 12;
          for (int len; (len = q[i++]) != 0; i += len)
            name.append(name.length() > 0 ? "." : "").append(new String(q, i, len, "ASCII"));
          // Takes the low byte of the two-byte type after the name; end points past the type and
          // class.
          int type = q[i + 1];
          int end = i + 4;
          java.io.ByteArrayOutputStream r = new java.io.ByteArrayOutputStream();
          // An answer is given only to an MX query for a name not in noMx, or to an A query for a
          // listed name.
          boolean mx = type == 15 && !noMx.contains(name.toString()), a = type == 1 && listed.contains(name.toString());
          // The reply starts with the query's two ID bytes so the client can match it to its
          // query.
          r.write(q, 0, 2);
          r.write(new byte[] {(byte) 0x81, (byte) (mx || a ? 0x80 : 0x83), 0, 1, 0, (byte) (mx || a ? 1 : 0), 0, 0, 0, 0});
          // Echoes the question section back.
          r.write(q, 12, end - 12);
          // The MX answer refers back to the name at offset 12 of the question and names
          // localhost.
          if (mx) r.write(new byte[] {(byte) 0xc0, 12, 0, 15, 0, 1, 0, 0, 0, 60, 0, 13, 0, 10, 9,
              'l', 'o', 'c', 'a', 'l', 'h', 'o', 's', 't', 0});
          if (a) r.write(new byte[] {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 2});
          byte[] reply = r.toByteArray();
          // With stale set, it first sends only the header and question, with the low bit of the
          // ID flipped and the answer count zeroed; a resolver that ignored IDs would take this
          // empty reply.
          if (stale) {
            byte[] old = java.util.Arrays.copyOf(reply, end);
            old[1] ^= 1;
            old[7] = 0;
            socket.send(new DatagramPacket(old, old.length, p.getSocketAddress()));
          }
          socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
        }
      } catch (IOException e) {
      }
    }
  }
}
