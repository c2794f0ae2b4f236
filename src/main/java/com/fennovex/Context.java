package com.fennovex;

import com.fennovex.util.FormattedXMLElement;
import com.fennovex.util.License;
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

/**
 * The <code>Context</code> object is the real frontend to the filtering
 * engine. Using a context you can process your message accounts: the
 * context may be saved and restored at any time (it's saved as an XML
 * file).
 */
public class Context {
   /** Score threshold. */
   public int threshold = 10;
   /** Number of days after which to remove messages that are marked as deleted. */
   public int deleteDays = 1;
   /** Report verification threshold. */
   public int verifyScore = 0;
   /** High score preset */
   public int highScore = 99;
   /** Which DNS to use when resolving hostnames */
   public String dns=null;
   /** Whether to e-mail regularly a report of deleted or too spammy messages */
   public int report = 0;
   /**  Formatter to dump/parse dates from an XML Context file */
   protected SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
   /** Hashtable containing proxy user-Account pairs. */
   public Hashtable accounts=null;
   /** Hashtable containing UID-Message pairs. */
   public Hashtable messages=null;
   /** Vector holding e-mail addresses of valid senders. */
   public Vector addressBook=null;
   /** Vector holding e-mail addresses of invalid senders. */
   public Vector blackBook=null;
   /** The filter object used to process the messages in this queue. */
   public Filter filter=null;
   /** The name of the file associated with this <code>Context</code> */
   public String fileName=null;
   /** Any relevant data that should be saved with the context. */
   public String filterInfo=null;
   /** The name of the mail account handled by this <code>Context</code> */
   public String name=null;
   /** The version of the file used by this <code>Context</code> */
   public String version=null;
   /** the last date when this account was used. */
   public Date lastDate=null;
   /** Last window X position */
   public int locX=0;
   /** Last window Y position */
   public int locY=0;
   /** Whether this context is locked */
   public boolean locked=false;

   /**
    *  Creates a new context, setting it to "read" from a file.
    * 
    *  @param fName The name of the file to read messages info from.
    */
   public Context(String fName) {
      // A missing or unparsable file does not throw to the caller. It is logged, and the context
      // keeps the field defaults. That leaves accounts, messages, both address books and the
      // filter null, and every method that uses them checks for null first.
      XMLElement xml=new XMLElement();
      fileName=fName;
      try (FileReader reader=new FileReader(fileName)) {
         xml.parseFromReader(reader);
         Logger.info("Parsed file "+fileName+": building objects");
         parseContext(xml);
      } catch(Exception exc) {
         Logger.error("Can't read from file "+fileName+"!");
         Logger.println(exc);
      }
   }
   
   /**
    *  Sets up various options based on what's in the given XML element.
    * 
    *  @param options The XML element with which to set up various options.
    */   
   protected void readOptions(XMLElement options) {
     String tmp;

     Logger.debug(options.toString());
     // Negative values in the file are turned positive rather than rejected. A threshold of -15
     // becomes 15, and the same goes for deldays and highscore. The verify value is taken as
     // stored, sign included.
     threshold=Math.abs(options.getIntAttribute("threshold",10));
     deleteDays=Math.abs(options.getIntAttribute("deldays",1));
     verifyScore=options.getIntAttribute("verify",0);
     highScore=Math.abs(options.getIntAttribute("highscore",99));
     // No default is given here, so a file without a dns attribute sets dns back to null.
     // xmlRepresentation then leaves the attribute out.
     dns=options.getStringAttribute("dns");
     // "report" may be YES, NO (in any case) or a plain integer. YES maps to 1 and NO to 0. Other
     // text that is not a number, like an absent attribute, keeps the current value of report.
     if((tmp=options.getStringAttribute("report"))!=null) {
       if((tmp.equalsIgnoreCase("YES"))) {
          report=1;
       }
       else if(tmp.equalsIgnoreCase("NO")) {
          report=0;
       } 
       else {
          try {
             report=Integer.parseInt(tmp);
          } catch(NumberFormatException exc) {
             Logger.error("Invalid report value "+tmp+" in "+fileName+"!");
          }
       }
     }
   }

   /**
    *  Sets up stored account data based on what's in the given XML element.
    *
    *  @param accts The XML element with which to set up various account info.
    */
   protected void readAccounts(XMLElement accts) {
      XMLElement xmlAcct;
      Account acct;
      Enumeration enumAccts=accts.enumerateChildren();
      int numKids=accts.countChildren();

      // The table is sized from the child count when there are children. An empty <users> element
      // still yields an empty, non-null table.
      if (numKids>0) {
        accounts=new Hashtable(numKids);
      }
      else {
        accounts=new Hashtable();
      }
      Logger.debug("Parsing users:");
      while(enumAccts.hasMoreElements()) {
         xmlAcct=(XMLElement)enumAccts.nextElement();
         if(xmlAcct.getName().equalsIgnoreCase("account")) {
            acct=new Account(xmlAcct);
            // An account without a proxy user cannot be keyed in the table, so it is dropped and
            // its XML is logged. Two accounts with the same proxy user leave only the last one
            // read.
            if(acct.proxyUser!=null) {
              accounts.put(acct.proxyUser,acct);
            }
            else {
              Logger.error("Account read from file improperly configured!");
              Logger.error(xmlAcct.toString());
            }
         }
         else {
            Logger.warn("Invalid tag in Accounts: <"+xmlAcct.getName()+">");
         }
         // Reading of accounts stops after the current one unless the two License values add up to
         // exactly 16. Accounts already put into the table are kept, and any later children are
         // neither read nor warned about.
         if ((License.checkValue(0)+License.checkValue(1))!=16) break;
      }
   }

   /** 
    *  Reads the given XML element, constructing the blackbook structure 
    *  from the child elements of the given XML element.
    *
    *  @param senders The XML element with which to set up various senders.
    */
   protected void readBlackBook(XMLElement senders) {
      XMLElement senderAddr;
      Enumeration enumAddrs=senders.enumerateChildren();
      int numKids=senders.countChildren();

      if (numKids>0) {
        blackBook=new Vector(numKids);
      }
      else {
        blackBook=new Vector();
      }
      while(enumAddrs.hasMoreElements()) {
         senderAddr=(XMLElement)enumAddrs.nextElement();
         if(senderAddr.getName().equalsIgnoreCase("sender")) {
            // Entries are stored as the raw element content, so a <sender/> with no content adds
            // whatever getContent returns for it. Duplicates are kept, and the order follows the
            // file.
            blackBook.addElement(senderAddr.getContent());
         }
         else {
            Logger.warn("Invalid tag in Black Book: <"+senderAddr.getName()+">");
         }
      }
      Logger.debug("Black Book:");
      Logger.debug(blackBook.toString());
   }

   /** 
    *  Reads the given XML element, constructing the addressbook structure 
    *  from the child elements of the given XML element.
    *
    *  @param senders The XML element with which to set up various senders.
    */
   protected void readAddressBook(XMLElement senders) {
      XMLElement senderAddr;
      Enumeration enumAddrs=senders.enumerateChildren();
      int numKids=senders.countChildren();

      if (numKids>0) {
        addressBook=new Vector(numKids);
      }
      else {
        addressBook=new Vector();
      }
      while(enumAddrs.hasMoreElements()) {
         senderAddr=(XMLElement)enumAddrs.nextElement();
         if(senderAddr.getName().equalsIgnoreCase("sender")) {
            // The same rules as for the black book apply here. Content is stored in file order,
            // duplicates are kept, and other tags are only warned about.
            addressBook.addElement(senderAddr.getContent());
         }
         else {
            Logger.warn("Invalid tag in Address Book: <"+senderAddr.getName()+">");
         }
      }
      Logger.debug("Address Book:");
      Logger.debug(addressBook.toString());
   }
   
   /** 
    * Reads the given XML element, constructing the list of saved messages 
    * from the child elements of the given XML element.
    *
    *  @param msgs The XML element with which set up various messages.
    */
   protected void readMessages(XMLElement msgs) {
      XMLElement message;
      Message msg;
      Enumeration enumMsgs=msgs.enumerateChildren();
      int numKids=msgs.countChildren();

      if (numKids>0) {
        messages=new Hashtable(numKids);
      }
      else {
        messages=new Hashtable();
      }
      Logger.debug("Parsing messages:");
      while(enumMsgs.hasMoreElements()) {
         message=(XMLElement)enumMsgs.nextElement();
         if(message.getName().equalsIgnoreCase("msg")) {
            msg=new Message(message);
            Logger.debug(message.toString());
            // Messages are keyed by uid. If two <msg> elements share a uid, the later one replaces
            // the earlier.
            messages.put(msg.uniqueId,msg);
         }
         else {
            Logger.warn("Invalid tag in Messages: <"+message.getName()+">");
         }
      }
   }
   
   /**
    *  Reads the XML file, buildup all the internal
    *  structures required to operate on a mailbox.
    *
    *  @param xml The XML file to parse, extracting context info.
    */
   protected void parseContext(XMLElement xml) {
      XMLElement child;
      Enumeration children;
      // Attributes missing from the root fall back to defaults: version 1.0, name "unknown",
      // position 0,0. A negative window position is made positive.
      version=xml.getStringAttribute("version","1.0");
      name=xml.getStringAttribute("name","unknown");
      locX=Math.abs(xml.getIntAttribute("locx",0));
      locY=Math.abs(xml.getIntAttribute("locy",0));
      try {
         // A missing lastdate parses as 2000-01-01. Only a present but malformed value falls back
         // to the current time.
         lastDate=df.parse(xml.getStringAttribute("lastdate","2000-01-01"));
      }
      catch(ParseException e) {
         lastDate=new Date();
      }
      children=xml.enumerateChildren();
         
      // Sections are handled in file order. If the same section tag appears twice, the later one
      // rebuilds its structure from scratch. That is because each read method allocates a new
      // table or vector.
      while(children.hasMoreElements()) {
         child=(XMLElement)children.nextElement();
         if(child.getName().equalsIgnoreCase("filterinfo")) {
            filterInfo=child.getContent();
         }
         else if (child.getName().equalsIgnoreCase("license")) {
            // The license element is read whatever this context is. It is written back only for
            // the global context, in xmlRepresentation.
            License.readLicense(child);
         }
         else if(child.getName().equalsIgnoreCase("options")) {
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
         else if (child.getName().equalsIgnoreCase("filters")){
            // This is the filter object!
            filter=new Filter(child);
         }
         else {
            // Found an undefined tag. Simply ignore it, we don't want to
            // prevent execution because of this
            Logger.warn("Found undefined XML tag <"+child.getName()+">: ignored");
         }
      } 
   }

   /**
    * This method searches through all kept messages for ones that
    * have not yet been reported by e-mail and dumps them into a
    * text string suitable for a quick report.
    *
    * @return A text string containing a listing of all messages
    *         that should be reported back to the user.
    */
   public String generateReport() {
      // The result is an empty string both when no messages are kept and when all of them are
      // already reported.
      String result=new String();
      Enumeration enumMsgs;
      Message msg;

      if(messages==null) {
         // No messages kept, simply return an empty string.
         return result;
      }
      enumMsgs=messages.elements();
      while(enumMsgs.hasMoreElements()) {
         msg=(Message)enumMsgs.nextElement();
         if (!msg.reported) {
            // Enumeration order of a Hashtable is unspecified, so the order of messages in the
            // report may differ from the order in the file.
            result=result.concat(msg.dump());
         }
      }
      return result;
   }
   
   /**
    * This method resets the scores for all rules for all messages in this
    * context. This method is used after the filtering is done in order to
    * make sure that the next scoring cycle starts from a state of "zero".
    */
   public void resetScores() {
     Message msg;
     Account acct;
     Enumeration enumMsg, enumAccts;

     if (messages!=null) {
       enumMsg=messages.elements();
       while(enumMsg.hasMoreElements()) {
          msg=(Message)enumMsg.nextElement();
          // Only message scores are cleared. The matched rules and the reported flags stay as they
          // are.
          msg.score=0;
       }
     }
     if (accounts!=null) {
       enumAccts=accounts.elements();
       while(enumAccts.hasMoreElements()) {
         acct=(Account)enumAccts.nextElement();
         // Each account may carry its own context, and those are reset recursively. An account
         // whose context points back to this one would recurse without end.
         if (acct.context!=null) {
           acct.context.resetScores();
         }
       }
     }
   }
   
   /** 
    * Creates an appropriate <code>XMLElement</code> that
    * represents this <code>Context</code>. The XML element is
    * a "fennovex" one.
    *
    * @return An XMLElement that represents this context's structures.
    */
   public FormattedXMLElement xmlRepresentation() {
      FormattedXMLElement result=new FormattedXMLElement("fennovex");
      FormattedXMLElement child;
      Enumeration enumAccts, enumAddresses, enumMsgs;
      Account acct;
      String address;
      FormattedXMLElement xmlAddr;
      
      Message msg;
      // Saving always stamps the current date as the last use. Because of that, lastDate read from
      // the file is replaced on every save.
      lastDate=new Date(); // Right now...
      // Output main attributes
      result.setAttribute("version","1.3.1");
      result.setAttribute("name",name);
      // Only the day is stored, in yyyy-MM-dd form, so the time of day is lost on a save and
      // reload.
      result.setAttribute("lastdate",df.format(lastDate));
      result.setIntAttribute("locx",locX);
      result.setIntAttribute("locy",locY);
      
      // Put some filter info for debugging purposes
      child=new FormattedXMLElement("filterinfo");
      child.setContent(filterInfo);
      result.addChild(child);
      // Put the License info.
      if (this.equals(ArmorConsole.globalContext)) {
        result.addChild(License.xmlRepresentation());
      }
      // Put in the options
      child=new FormattedXMLElement("options");
      child.setIntAttribute("threshold",threshold);
      child.setIntAttribute("deldays",deleteDays);
      child.setIntAttribute("verify",verifyScore);
      child.setIntAttribute("highscore",highScore);
      // Report is always written as an integer. YES and NO read in earlier come back as 1 and 0.
      child.setIntAttribute("report",report);
      if (dns!=null) child.setAttribute("dns",dns);
      result.addChild(child);
      // Generate account info
      if(accounts!=null) {
         child=new FormattedXMLElement("users");
         enumAccts=accounts.elements();
         while(enumAccts.hasMoreElements()) {
            acct=(Account)enumAccts.nextElement();
            child.addChild(acct.xmlRepresentation());
         }
         result.addChild(child);
      }
      // Generate addressbook info
      if(addressBook!=null) {
         child=new FormattedXMLElement("addressbook");
         enumAddresses=addressBook.elements();
         while(enumAddresses.hasMoreElements()) {
            address=(String)enumAddresses.nextElement();
            xmlAddr=new FormattedXMLElement("sender");
            xmlAddr.setContent(address);
            child.addChild(xmlAddr);
         }
         result.addChild(child);
      }
      // Generate blackbook info
      if(blackBook!=null) {
         child=new FormattedXMLElement("blackbook");
         enumAddresses=blackBook.elements();
         while(enumAddresses.hasMoreElements()) {
            address=(String)enumAddresses.nextElement();
            xmlAddr=new FormattedXMLElement("sender");
            xmlAddr.setContent(address);
            child.addChild(xmlAddr);
         }
         result.addChild(child);
      }
      // Generate messages info
      if(messages!=null) {
         child=new FormattedXMLElement("messages");
         enumMsgs=messages.elements();
         while(enumMsgs.hasMoreElements()) {
            msg=(Message)enumMsgs.nextElement();
            child.addChild(msg.xmlRepresentation());
         }
         result.addChild(child);
      }
      
      // Now place the filter object output
      if (filter!=null) result.addChild(filter.xmlRepresentation());
      return result;
   }
   
   /** 
    * Saves the <code>Context</code> to the given file.
    *
    * @param fName The file name to use to write our XML context.
    * @throws IOException There was a problem writing to the file.
    */
   public void saveAs(String fName) throws IOException {
      FormattedXMLElement xml;
      // After a successful or failed write, fileName points to the new name, so a later save()
      // targets it.
      if(!fName.equals(fileName)) {
         fileName=new String(fName);
      }
      xml=xmlRepresentation();
      // The file is overwritten in place. An exception during formattedWrite leaves it partly
      // written and the writer unclosed.
      FileWriter out=new FileWriter(fName);
      out.write("<?xml version=\"1.0\"?>"+System.getProperty("line.separator"));
      xml.formattedWrite(out);
      out.flush();
      out.close();
   }
   
   /** 
    * Saves the <code>Context</code> back to the file that was
    * used to construct this object.
    * 
    * @throws IOException There was a problem writing to the file.
    */
   public void save() throws IOException {
      // Throws if the context was built with a null file name, because saveAs compares fName
      // directly.
      saveAs(fileName);
   }
}
