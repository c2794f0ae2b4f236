/*
 * Loads an XML settings file into public fields and tables, and writes those fields back as XML.
 * The constructor parses the file with nanoxml and passes the root to parseContext. That method
 * reads the root attributes, then sends each child element, by name, to a reader that fills the
 * options, accounts, address book, black book, messages or a Filter. xmlRepresentation rebuilds
 * the tree from the current fields, and saveAs writes it to disk, so any in-memory changes are
 * what get saved. A table stays null when its element was missing from the file.
 */
package com.fennovex;

import com.fennovex.util.FormattedXMLElement;
import com.fennovex.util.Logger;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nanoxml.XMLElement;

public class Context {

   /**
    * Default used only when the file has no options element; readOptions replaces it with the
    * absolute value of the "threshold" attribute.
    */
   public int threshold = 10;

   public int deleteDays = 1;

   public int verifyScore = 0;

   public int highScore = 99;

   /**
    * Stays null unless the options element has a "dns" attribute; while null, xmlRepresentation
    * writes no dns attribute.
    */
   public String dns = null;

   /** Report setting: "YES" is read as 1, "NO" as 0, anything else
    *  is parsed as a number.
    */
   public int report = 0;

   /** Date format used for the "lastdate" attribute.
    */
   protected SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

   /** The accounts read from the file, keyed by proxy user.
    */
   public Hashtable accounts = null;

   /** The messages stored in the settings file, keyed by unique id.
    */
   public Hashtable messages = null;

   /** An auxiliary list of senders that you trust.
    */
   public Vector addressBook = null;

   /** An auxiliary black list of senders you don't want to receive email from.
    */
   public Vector blackBook = null;

   /** The Filter object is where evaluation of messages is done against the
    * rulesets defined in the settings file.
    */
   public Filter filter = null;

   /** The name of the settings file.
    */
   public String fileName = null;

   /** Content of the filterinfo element.
    */
   public String filterInfo = null;

   /** The name stored in the settings file.
    */
   public String name = null;

   /** XML schema version the settings file uses.
    */
   public String version = null;

   /** The date when the file was last saved.
    */
   public Date lastDate = null;

   /** The stored x,y location.
    */
   public int locX = 0;
   public int locY = 0;

   public boolean locked = false;

   /** Reads and parses the given settings file. Errors are logged and
    * leave the defaults in place.
    */
   public Context(String fName) {
      // The name is stored before reading, so save() has a target even when parsing fails below.
      fileName = fName;
      XMLElement xml = new XMLElement();
      try (FileReader reader = new FileReader(fileName)) {
         xml.parseFromReader(reader);
         Logger.info("Parsed file " + fileName + ": building objects");
         parseContext(xml);
      }
      catch (Exception exc) {
         Logger.error("Can't read from file " + fileName + "!");
         Logger.println(exc);
      }
   }

   protected void readOptions(XMLElement options) {
      Logger.debug(options.toString());
      // Negative values are made positive, so threshold="-5" gives 5. verify, read below, is the
      // only number here left signed.
      threshold = Math.abs(options.getIntAttribute("threshold", 10));
      deleteDays = Math.abs(options.getIntAttribute("deldays", 1));
      verifyScore = options.getIntAttribute("verify", 0);
      highScore = Math.abs(options.getIntAttribute("highscore", 99));
      dns = options.getStringAttribute("dns");
      String attrValue;
      // getStringAttribute returns null when the attribute is absent, so report keeps its previous
      // value in that case.
      if ((attrValue = options.getStringAttribute("report")) != null) {
         if (attrValue.equalsIgnoreCase("YES"))
            report = 1;
         else if (attrValue.equalsIgnoreCase("NO"))
            report = 0;
         else
            report = Integer.parseInt(attrValue);
      }
   }

   protected void readAccounts(XMLElement accts) {
      Enumeration enumAccts = accts.enumerateChildren();
      int numKids = accts.countChildren();
      // Presizes the table to the child count; the no-argument form is used when there are no
      // children.
      if (numKids > 0)
         accounts = new Hashtable(numKids);
      else
         accounts = new Hashtable();

      Logger.debug("Parsing users:");
      while (enumAccts.hasMoreElements()) {
         XMLElement xmlAcct = (XMLElement) enumAccts.nextElement();
         if (xmlAcct.getName().equalsIgnoreCase("account")) {
            Account acct = new Account(xmlAcct);
            // An account without a proxy user cannot be keyed, so it is logged and left out of the
            // table.
            if (acct.proxyUser == null) {
               Logger.error("Account read from file improperly configured!");
               Logger.error(xmlAcct.toString());
            }
            else {
               // A later account with the same proxy user replaces the earlier one.
               accounts.put(acct.proxyUser, acct);
            }
            // Skips the warning below, which is reached only for elements not named "account".
            continue;
         }
         Logger.warn("Invalid tag in Accounts: <" + xmlAcct.getName() + ">");
      }
   }

   protected void readBlackBook(XMLElement senders) {
      Enumeration enumAddrs = senders.enumerateChildren();
      int numKids = senders.countChildren();
      if (numKids > 0)
         blackBook = new Vector(numKids);
      else
         blackBook = new Vector();
      while (enumAddrs.hasMoreElements()) {
         XMLElement senderAddr = (XMLElement) enumAddrs.nextElement();
         if (senderAddr.getName().equalsIgnoreCase("sender")) {
            // Stores the element's text content as the entry; non-sender children are only warned
            // about.
            blackBook.addElement(senderAddr.getContent());
            continue;
         }
         Logger.warn("Invalid tag in Black Book: <" + senderAddr.getName() + ">");
      }
      Logger.debug("Black Book:");
      Logger.debug(blackBook.toString());
   }

   protected void readAddressBook(XMLElement senders) {
      Enumeration enumAddrs = senders.enumerateChildren();
      int numKids = senders.countChildren();
      if (numKids > 0)
         addressBook = new Vector(numKids);
      else
         addressBook = new Vector();
      while (enumAddrs.hasMoreElements()) {
         XMLElement senderAddr = (XMLElement) enumAddrs.nextElement();
         if (senderAddr.getName().equalsIgnoreCase("sender")) {
            // Duplicate addresses are kept, because a Vector does not deduplicate.
            addressBook.addElement(senderAddr.getContent());
            continue;
         }
         Logger.warn("Invalid tag in Address Book: <" + senderAddr.getName() + ">");
      }
      Logger.debug("Address Book:");
      Logger.debug(addressBook.toString());
   }

   protected void readMessages(XMLElement msgs) {
      Enumeration enumMsgs = msgs.enumerateChildren();
      int numKids = msgs.countChildren();
      if (numKids > 0)
         messages = new Hashtable(numKids);
      else
         messages = new Hashtable();
      Logger.debug("Parsing messages:");
      while (enumMsgs.hasMoreElements()) {
         XMLElement message = (XMLElement) enumMsgs.nextElement();
         if (message.getName().equalsIgnoreCase("msg")) {
            Message msg = new Message(message);
            Logger.debug(message.toString());
            // Keyed by unique id, so a later msg with the same id replaces the earlier one.
            messages.put(msg.uniqueId, msg);
            continue;
         }
         Logger.warn("Invalid tag in Messages: <" + message.getName() + ">");
      }
   }

   protected void parseContext(XMLElement xml) {
      // Only the version read from the file is stored here; xmlRepresentation writes its own fixed
      // version string instead.
      version = xml.getStringAttribute("version", "1.0");
      name = xml.getStringAttribute("name", "unknown");
      locX = Math.abs(xml.getIntAttribute("locx", 0));
      locY = Math.abs(xml.getIntAttribute("locy", 0));
      try {
         // An absent attribute yields 2000-01-01. A value that does not match yyyy-MM-dd falls to
         // the catch and becomes the current time.
         lastDate = df.parse(xml.getStringAttribute("lastdate", "2000-01-01"));
      }
      catch (ParseException exc) {
         lastDate = new Date();
      }

      Enumeration children = xml.enumerateChildren();
      // Children are handled in file order; a repeated section element builds a new table that
      // replaces the one read earlier.
      while (children.hasMoreElements()) {
         XMLElement child = (XMLElement)children.nextElement();
         if (child.getName().equalsIgnoreCase("filterinfo")) {
            filterInfo = child.getContent();
         }
         else if (child.getName().equalsIgnoreCase("options")) {
            readOptions(child);
         }
         else if (child.getName().equalsIgnoreCase("users")) {
            readAccounts(child);
         }
         else if (child.getName().equalsIgnoreCase("addressbook")) {
            readAddressBook(child);
         }
         else if (child.getName().equalsIgnoreCase("blackbook")) {
            readBlackBook(child);
         }
         else if (child.getName().equalsIgnoreCase("messages")) {
            readMessages(child);
         }
         else if (child.getName().equalsIgnoreCase("filters")) {
            filter = new Filter(child);
         }
         else {
      	    Logger.warn("Found undefined XML tag <" + child.getName() + ">: ignored");
         }
      }
   }

   /**
    * Builds a report from the dumps of all messages not yet reported.
    */
   public String generateReport() {
      // Stays empty when messages is null or every message is already reported.
      String result = new String();
      if (messages != null) {
         Enumeration enumMsgs = messages.elements();
         // Hashtable enumeration order is unspecified, so dumps do not follow file order.
         while (enumMsgs.hasMoreElements()) {
            Message msg = (Message) enumMsgs.nextElement();
            if (msg.reported == false) {
               // Only reads the reported flag; nothing here marks messages as reported.
               result = result.concat(msg.dump());
            }
         }
      }
      return result;
   }

   /**
    * Resets the scores of all messages and of the accounts' contexts.
    */
   public void resetScores() {
      if (messages != null) {
         Enumeration enumMsgs = messages.elements();
         while (enumMsgs.hasMoreElements()) {
            Message msg = (Message) enumMsgs.nextElement();
            msg.score = 0;
         }
      }
      if (accounts != null) {
         Enumeration enumAccts = accounts.elements();
         while (enumAccts.hasMoreElements()) {
            Account acct = (Account) enumAccts.nextElement();
            // Accounts without a context are skipped; the others have resetScores called on their
            // context.
            if (acct.context != null)
               acct.context.resetScores();
         }
      }
   }

   public FormattedXMLElement xmlRepresentation() {
      FormattedXMLElement result = new FormattedXMLElement("fennovex");

      // Side effect: building the XML also updates lastDate to now, so the saved file carries the
      // save date.
      lastDate = new Date();
      // Written as a fixed value, not the version field read from the file.
      result.setAttribute("version", "1.3.2");
      result.setAttribute("name", name);
      result.setAttribute("lastdate", df.format(lastDate));
      result.setIntAttribute("locx", locX);
      result.setIntAttribute("locy", locY);
      FormattedXMLElement child = new FormattedXMLElement("filterinfo");
      child.setContent(filterInfo);
      result.addChild(child);
      child = new FormattedXMLElement("options");
      child.setIntAttribute("threshold", threshold);
      child.setIntAttribute("deldays", deleteDays);
      child.setIntAttribute("verify", verifyScore);
      child.setIntAttribute("highscore", highScore);
      // Always written as a number, so a file that said report="YES" is saved as report="1".
      child.setIntAttribute("report", report);
      if (dns != null) {
         child.setAttribute("dns", dns);
      }
      result.addChild(child);

      // A null table means the section was missing when read, and it is left out. An empty table
      // still produces an empty element.
      if (accounts != null) {
         child = new FormattedXMLElement("users");
         Enumeration enumAccts = accounts.elements();
         while (enumAccts.hasMoreElements()) {
            Account acct = (Account) enumAccts.nextElement();
            child.addChild(acct.xmlRepresentation());
         }
         result.addChild(child);
      }

      if (addressBook != null) {
         child = new FormattedXMLElement("addressbook");
         Enumeration enumAddresses = addressBook.elements();
         while (enumAddresses.hasMoreElements()) {
            String address = (String) enumAddresses.nextElement();
            FormattedXMLElement xmlAddr =
               new FormattedXMLElement("sender");
            xmlAddr.setContent(address);
            child.addChild(xmlAddr);
         }
         result.addChild(child);
      }

      if (blackBook != null) {
         child = new FormattedXMLElement("blackbook");
         Enumeration enumAddresses = blackBook.elements();
         while (enumAddresses.hasMoreElements()) {
            String address = (String) enumAddresses.nextElement();
            FormattedXMLElement xmlAddr =
               new FormattedXMLElement("sender");
            xmlAddr.setContent(address);
            child.addChild(xmlAddr);
         }
         result.addChild(child);
      }

      if (messages != null) {
         child = new FormattedXMLElement("messages");
         Enumeration enumMsgs = messages.elements();
         while (enumMsgs.hasMoreElements()) {
            Message msg = (Message) enumMsgs.nextElement();
            child.addChild(msg.xmlRepresentation());
         }
         result.addChild(child);
      }
      if (filter != null)
         result.addChild( filter.xmlRepresentation() );

      return result;
   }

   /**
    * Save the contents of this pop3 context into the file specified.
    * The file name of this context is set to the given name.
    */
   public void saveAs(String fName) throws IOException {
       // The file name changes before writing, so it holds the new name even if the write below
       // throws.
       if (!fName.equals(fileName))
          fileName = new String(fName);
       FormattedXMLElement xml = xmlRepresentation();
       FileWriter out = new FileWriter(fName);
       // Writes the XML declaration and the platform line separator before the formatted tree.
       out.write("<?xml version=\"1.0\"?>" +
          System.getProperty("line.separator"));
       xml.formattedWrite(out);
       out.flush();
       out.close();
   }
   
   /**
    * Save the contents of this pop3 context into its current file.
    */
   public void save() throws IOException {
       // Uses the name given at construction or by the last saveAs.
       saveAs(fileName);
   }
}
