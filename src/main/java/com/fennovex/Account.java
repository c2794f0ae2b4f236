package com.fennovex;

import com.fennovex.net.Censor;
import com.fennovex.net.MailClient;
import com.fennovex.net.MailClientException;
import com.fennovex.util.B64;
import com.fennovex.util.FormattedXMLElement;
import com.fennovex.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import nanoxml.XMLElement;

/**
 * Represents POP3 account used by FennoVex
 *
 */

public class Account {
  /** The local username, for identification */
  public String user = null;
  /** The usual POP3 password */
  public String password = null;
  /** IP address of the IMAP/POP3 server */
  public String server = null;
  /** The proxy username, for identification */
  public String proxyUser = null;
  /** The mailbox's protocol - must be "IMAP"  or "POP"*/
  public String type = "POP";
  /** The port we have to connect to the server */
  public int port = 110;
  /** The address we send mail from */
  public String address = null;
  /** The SpamCop address we can send case to */
  public String spamCopAddress = null;
  /** This account's behaviour - like the program's default */
  public Context context = null;
  /** True if the user is already using a POP3 connection */
  public boolean locked = false;
  /** Minutes between check for new mail - 0=Disable */
  public int autocheck = 0;
  /** True while a mailbox check runs without a client */
  public boolean isAutomode = false;
  /** Coordinates of the config window */
  public int locX = 0, locY = 0;

  /**
   * Creates a new empty account with factory initialization
   */
  public Account(String newUser) {
    // The proxy name keys both the context and its file, <proxyUser>.xml under confDir, which the
    // XML constructor reloads later.
    proxyUser = newUser;
    // Starts from the shared template, then copies the global scoring and retention values so a
    // new user begins with the program defaults rather than the template's.
    context = new Context(ArmorConsole.confDir + ArmorConsole.slash + "user_template.xml");
    context.name = proxyUser;
    context.threshold = ArmorConsole.globalContext.threshold;
    context.deleteDays = ArmorConsole.globalContext.deleteDays;
    context.verifyScore = ArmorConsole.globalContext.verifyScore;
    context.highScore = ArmorConsole.globalContext.highScore;
    context.report = ArmorConsole.globalContext.report;
    try {
      // A failed save is only logged; the account still exists in memory with its template-based
      // context.
      context.saveAs(ArmorConsole.confDir + ArmorConsole.slash + proxyUser + ".xml");
    } catch(IOException exc) {
      Logger.error("Can't save context for new user! Directory locked, perhaps?");
    }
  } // Account()
  
  /**
   * Creates a new account from a read XML element
   * 
   * @param xmlAcct The XML element representing this account
   */
  public Account(XMLElement xmlAcct) {
    user = xmlAcct.getStringAttribute("user");
    try {
      // A missing or empty attribute decodes to null, which makes checkMailbox skip this account.
      password = decodePassword(xmlAcct.getStringAttribute("password"));
    } catch(UnsupportedEncodingException uee) {
      password = null;
    }
    server = xmlAcct.getStringAttribute("server");
    // proxyUser falls back to the server user name when the attribute is absent.
    proxyUser = xmlAcct.getStringAttribute("proxyuser",user);
    type = xmlAcct.getStringAttribute("type","POP");
    // Math.abs turns a stored negative value into its positive counterpart instead of rejecting
    // it.
    port = Math.abs(xmlAcct.getIntAttribute("port",110));
    autocheck = Math.abs(xmlAcct.getIntAttribute("autocheck",0));
    address = xmlAcct.getStringAttribute("address");
    spamCopAddress = xmlAcct.getStringAttribute("spamcop","");
    locX = Math.abs(xmlAcct.getIntAttribute("locx",0));
    locY = Math.abs(xmlAcct.getIntAttribute("locy",0));
    // Each message in the loaded context is stamped with this account's sending address.
    context = new Context(ArmorConsole.confDir + ArmorConsole.slash + proxyUser + ".xml");
    if(context != null) {
      Hashtable messages = context.messages;
      if(messages != null) {
        Enumeration enumMsgs = messages.elements();
        while (enumMsgs.hasMoreElements() ) {
          Message msg = (Message)enumMsgs.nextElement();
          msg.userAddress = address;
        }
      }
    }
    // Only a positive interval starts a background check thread; 0 leaves checks manual.
    if(autocheck > 0) {
      new CheckThread();
    }
  } // Account(XMLElement)
  
  /**
   * Generates the account in XML form
   * 
   * @return The XML form of this account
   */
  public FormattedXMLElement xmlRepresentation() {
    FormattedXMLElement result = new FormattedXMLElement("account");
    result.setAttribute("user",user);
    try {
      result.setAttribute("password",encodePassword(password));
    } catch(UnsupportedEncodingException uee) {
      result.setAttribute("password","");
    }
    result.setAttribute("server",server);
    result.setAttribute("proxyuser",proxyUser);
    result.setAttribute("type",type);
    result.setIntAttribute("port",port);
    result.setIntAttribute("autocheck",autocheck);
    result.setAttribute("address",address);
    result.setAttribute("spamcop",spamCopAddress);
    result.setIntAttribute("locx",locX);
    result.setIntAttribute("locy",locY);
    return result;
  } // xmlRepresentation()
  
  /**
   * Slides bytes to prevent casual decoding of password
   * 
   * @param passwd The password, unencoded
   * @return The password, binary-encoded
   * @throws UnsupportedEncodingException May occur if ASCII can't be parsed #!?!
   */
  private String encodePassword(String passwd) throws UnsupportedEncodingException {
    // Null and empty both store as "", which decodePassword maps back to null.
    if((passwd == null) || (passwd.equals("")))
      return "";
    // Characters outside ASCII are replaced by getBytes, so they do not survive the round trip.
    byte[] data = passwd.getBytes("ASCII");
    byte[] result = new byte[data.length];
    result[0] = data[0];

    // Each byte is XORed with the previous encoded byte. Example: "abc", 0x61 0x62 0x63, becomes
    // 0x61 0x03 0x60 before Base64.
    for(int ii = 1; ii < data.length; ii++) {
      result[ii] = (byte)(data[ii] ^ result[ii-1]);
    }
    return new String(B64.encode(result,false),"ASCII");
  } //encodePassword()
  
  /**
   * Decodes a password encoded with a slide mask
   * 
   * @param passwd The password, binary-encoded
   * @return The password, unencoded
   * @throws UnsupportedEncodingException May occur if ASCII can't be parsed #!?!
   */
  private String decodePassword(String passwd) throws UnsupportedEncodingException {
    if((passwd == null) || (passwd.equals("")))
      return null;
    byte[] data = B64.decode(passwd.getBytes("ASCII"));
    byte[] result = new byte[data.length];
    result[0] = data[0];

    // Reverses encodePassword by XORing each encoded byte with the previous encoded byte: 0x61
    // 0x03 0x60 gives back 0x61 0x62 0x63.
    for(int ii = 1; ii < result.length; ii++) {
      result[ii] = (byte)(data[ii] ^ data[ii-1]);
    }
    return new String(result,"ASCII");
  } // decodePassword()
  
  /**
   * Executes a check of the POP3 mailbox
   */
  public void checkMailbox() {
    MailClient client = null;

    // A null password, including one cleared after a failed login, skips the check entirely.
    if((password != null) && (!locked)) {
      Logger.debug("Checking mail for " + proxyUser);
      client = new Censor(ArmorConsole.globalContext);
      try {
        client.connect(this, 0);
      } catch(MailClientException exc) {
        Logger.info(exc.getMessage());
        return;
      };
      // locked is set only after connect succeeds, so a failed connect leaves the account free.
      locked = true;
      isAutomode = true;

      try {
        client.setPassword(password);
      } catch(MailClientException exc) {
        Logger.error("User not recognized!");
        // Clearing the password stops every later check until a new password is set.
        password=null;
      }
      
      // Close failures are ignored so that the flags below are always reset.
      try {
        client.close();
      } catch(MailClientException exc) {}
      isAutomode = false;
      locked = false;
    }
  } // checkMailbox()

  /**
   * Counts the number of messages present into the account
   * 
   * @return The total count of messages in QUARANTINE
   */
  public int countAllMessages() {
    Hashtable messages = context.messages;
    if(messages != null) {
      return messages.size();
    } else {
      return 0;
    }
  } // countAllMessages()

  /**
   * Counts the number of "good" messages present into the account
   * 
   * @return The count of messages in QUARANTINE scoring below the threshold
   */
  public int countGoodMessages() {
    Hashtable messages = context.messages;
    int result = 0;
    if(messages != null) {
      Enumeration enumMsgs = messages.elements();
      Message msg = null;
      while (enumMsgs.hasMoreElements() ) {
        msg = (Message)enumMsgs.nextElement();
        // Only a score strictly below the threshold counts as good; a score equal to it does not.
        if(msg.score < context.threshold) result++;
      }
    }
    return result;
  } // countGoodMessages()

  /**
   * This represents an 'autocheck' thread, checking the mailbox at a given interval
   */
  protected class CheckThread implements Runnable {
    /**
     * Creates the thread and starts it immediately
     */
    public CheckThread() {
      Logger.info("Enabling auto check for " + proxyUser + " every " + autocheck + " minutes");
      new Thread(this).start();
    } // CheckThread()

    /**
     * Main loop: waits for <autocheck> minutes, then checks... until autocheck is disabled
     */
    public void run() {
      // autocheck is reread on each pass, so setting it to 0 stops the loop after the current
      // wait.
      while(autocheck > 0) {
        try {
          // Converts minutes to milliseconds: an interval of 5 sleeps 300000 ms.
          Thread.currentThread().sleep(autocheck * 60000);
          Logger.debug("Autocheck started for " + proxyUser);
          checkMailbox();
        } catch(Exception exc) {
          // Resets the flags so that an exception during a check does not leave the account locked
          // for later checks.
          isAutomode = false;
          locked = false;
          Logger.println(exc);
        }
      } // while
      Logger.debug("Exiting Autocheck for " + proxyUser);
    } // run()
  } // CheckThread
} // Account
