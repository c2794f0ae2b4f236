/*
 * Loads and saves the program's persistent state as one XML document: options, accounts, the
 * address and black books, stored messages, filter settings and license data. The constructor
 * reads the named file and passes the root element to parseContext, which sends each child element
 * by tag name to a reader method that fills the public fields. xmlRepresentation rebuilds an
 * element tree from those fields and saveAs writes it back. A failed read is logged, and every
 * field not reached keeps its default. resetScores and generateReport walk the stored messages,
 * and resetScores also descends into each account's own context.
 */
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
 *   This class collects all user and context information.
 *  All this information is make persistent by reading/writing
 *  it to an XML file.
 */
public class Context {
    /**
     * Defaults used when the file or its options element is missing; readOptions replaces each one
     * only when a value is parsed.
     */
    public int threshold = 10, deleteDays = 1, verifyScore = 0, highScore = 99;
    public String dns = null;
    public int report = 0;
    /**
     * Day-only format shared by reading and writing the lastdate attribute, so the stored date
     * keeps no time of day.
     */
    protected SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * accounts maps each account's proxyUser to its Account, and messages maps each message's
     * uniqueId to its Message.
     */
    public Hashtable accounts = null, messages = null;
    /**
     * Both books hold plain address strings that Message matches case-insensitively as substrings.
     */
    public Vector addressBook = null,  blackBook = null;
    public Filter filter = null;
    public String fileName = null, filterInfo = null, name = null, version = null;
    public Date lastDate = null;
    public int locX = 0, locY = 0;
    public Context(String fName)
    {
        // The name is kept even if reading fails, so a later save() creates the file at this path.
        fileName = fName;
        XMLElement xml = new XMLElement();
        try (FileReader reader = new FileReader(fileName))
        {
            xml.parseFromReader(reader);
            Logger.info("Parsed file "+fileName+": building objects");
		    parseContext(xml);
        }
        catch(Exception exc)
        {
            // Any parse or I/O exception ends loading at that point; sections already parsed keep
            // their values and the rest stay at defaults.
            Logger.error("Can't read from file "+fileName+"!");
            Logger.println(exc);
        }
    }

    protected void readOptions(XMLElement options)
    {
     Logger.debug(options.toString());
        // Math.abs turns a negative stored value positive, so -5 is read as 5; verify is the one
        // option that keeps its sign.
        threshold = Math.abs(options.getIntAttribute("threshold",10));
        deleteDays = Math.abs(options.getIntAttribute("deldays",1));
        verifyScore = options.getIntAttribute("verify",0);
        highScore = Math.abs(options.getIntAttribute("highscore",99));
        dns = options.getStringAttribute("dns");
        String attrValue;
        // YES and NO are matched ignoring case and map to 1 and 0; any other text must be an
        // integer, or Integer.parseInt throws and loading stops in the constructor's catch.
        if(((attrValue=options.getStringAttribute("report"))!=null))
        {
            if(attrValue.equalsIgnoreCase("YES"))report = 1;
            else if(attrValue.equalsIgnoreCase("NO"))report = 0;
            else report = Integer.parseInt(attrValue);
        }
    }

    protected void readAccounts(XMLElement accts)
    {
      Enumeration enumAccts = accts.enumerateChildren();
      int numKids = accts.countChildren();
      // Each reader sizes its collection from the child count and replaces any earlier one, so a
      // repeated section in the file keeps only its last occurrence.
      if(numKids>0)accounts = new Hashtable(numKids);
      else accounts = new Hashtable();
	  XMLElement xmlAcct;
      Logger.debug("Parsing users:");
	  while(enumAccts.hasMoreElements())
	  {
	      xmlAcct = (XMLElement)enumAccts.nextElement();
		    if(xmlAcct.getName().equalsIgnoreCase("account"))
			{
				Account acct = new Account(xmlAcct);
				// An account with no proxyUser cannot be keyed and is skipped; a later account
				// with the same proxyUser replaces the earlier one.
				if(acct.proxyUser==null)
				{
				    Logger.error("Account read from file improperly configured!");
				    Logger.error(xmlAcct.toString());
				}
				else accounts.put(acct.proxyUser,acct);
			}
			else Logger.warn("Invalid tag in Accounts: <"+xmlAcct.getName()+">");
		    //stop reading accounts if the license check fails
            if((License.checkValue(0)+License.checkValue(1))!=16)
                break;
	    }
    }

    protected void readBlackBook(XMLElement senders)
    {
      Enumeration enumAddrs = senders.enumerateChildren();
      int numKids = senders.countChildren();
      if(numKids>0)blackBook = new Vector(numKids);
      else blackBook = new Vector();
	  XMLElement senderAddr;
	  while(enumAddrs.hasMoreElements())
	  {
	      senderAddr = (XMLElement)enumAddrs.nextElement();
		    // The text content of each sender element is stored as is, and other tags are logged
		    // and skipped.
		    if(senderAddr.getName().equalsIgnoreCase("sender"))
		        blackBook.addElement(senderAddr.getContent());
			  else Logger.warn("Invalid tag in Black Book: <"+senderAddr.getName()+">");
	    }
        Logger.debug("Black Book:");
	      Logger.debug(blackBook.toString());
    }

    protected void readAddressBook(XMLElement senders)
    {
      Enumeration enumAddrs = senders.enumerateChildren();
      int numKids = senders.countChildren();
      if(numKids>0)addressBook = new Vector(numKids);
      else addressBook = new Vector();
	  XMLElement senderAddr;
	  while(enumAddrs.hasMoreElements())
	  {
	      senderAddr = (XMLElement)enumAddrs.nextElement();
		    if(senderAddr.getName().equalsIgnoreCase("sender"))
			    addressBook.addElement(senderAddr.getContent());
		    else Logger.warn("Invalid tag in Address Book: <"+senderAddr.getName()+">");
	    }
        Logger.debug("Address Book:");
	      Logger.debug(addressBook.toString());
    }

	protected void readMessages(XMLElement msgs)
	{
      Enumeration enumMsgs = msgs.enumerateChildren();
      int numKids = msgs.countChildren();
      if(numKids>0)messages = new Hashtable(numKids);
      else messages = new Hashtable();
	  XMLElement message;
     Logger.debug("Parsing messages:");
	  while(enumMsgs.hasMoreElements())
	  {
	      message = (XMLElement)enumMsgs.nextElement();
		    if(message.getName().equalsIgnoreCase("msg"))
		    {
			    Message msg = new Message(message);
               Logger.debug(message.toString());
			    // Messages are keyed by uid, so a duplicate uid keeps only the last message read.
			    messages.put(msg.uniqueId, msg);
		    }
		    else Logger.warn("Invalid tag in Messages: <"+message.getName()+">");
	    }
	}

    protected void parseContext(XMLElement xml)
    {
        version = xml.getStringAttribute("version","1.0");
        name = xml.getStringAttribute("name","unknown");
        locX = Math.abs(xml.getIntAttribute("locx",0));
        locY = Math.abs(xml.getIntAttribute("locy",0));
        // A missing lastdate falls back to the 2000-01-01 text, and text that fails to parse
        // becomes the current time.
        try{lastDate=df.parse(xml.getStringAttribute("lastdate","2000-01-01"));}
        catch(ParseException e){lastDate=new Date();}
	    Enumeration children = xml.enumerateChildren();
	    while(children.hasMoreElements())
        {
	    	XMLElement child = (XMLElement)children.nextElement();
            // Tag names match ignoring case, and the children are handled in file order.
            if(child.getName().equalsIgnoreCase("filterinfo"))
                filterInfo = child.getContent();
            else if(child.getName().equalsIgnoreCase("license"))
		    	License.readLicense(child);
		    else if(child.getName().equalsIgnoreCase("options"))
			    readOptions(child);
	        else if(child.getName().equalsIgnoreCase("users"))
	            readAccounts(child);
	    	else if(child.getName().equalsIgnoreCase("addressbook"))
	    	    readAddressBook(child);
			else if(child.getName().equalsIgnoreCase("blackbook"))
				readBlackBook(child);
		    else if(child.getName().equalsIgnoreCase("messages"))
		    	readMessages(child);
		    else if(child.getName().equalsIgnoreCase("filters"))
			    filter = new Filter(child);
		    else Logger.warn("Found undefined XML tag <"+child.getName()+">: ignored");
	    }
    }

    public String generateReport()
    {
      Message msg;
      // Messages already marked reported are left out, so an empty or missing table yields an
      // empty string.
      String result = new String();
      if(messages!=null)
      {
           Enumeration enumMsgs = messages.elements();
           while(enumMsgs.hasMoreElements())
           {
            msg = (Message)enumMsgs.nextElement();
            if(msg.reported==false)
               result = result.concat(msg.dump());
           }
           return result;
       }
      else return result;
    }

    public void resetScores()
    {
        Message msg;
        if(messages!=null)
        {
            Enumeration enumMsgs = messages.elements();
			while(enumMsgs.hasMoreElements())
			{
				msg = (Message)enumMsgs.nextElement();
				msg.score=0;
			}
        }

        Account acct;
        if(accounts!=null)
        {
            Enumeration enumAccts = accounts.elements();
			while(enumAccts.hasMoreElements())
			{
                acct = (Account)enumAccts.nextElement();
                  // Accounts with no context of their own are skipped; the others have their
                  // stored message scores cleared as well.
                  if(acct.context!=null)
				        acct.context.resetScores();
	        }
        }
    }

    public FormattedXMLElement xmlRepresentation()
    {
        FormattedXMLElement result = new FormattedXMLElement("fennovex");
        // Building the tree stamps lastDate with the current time, so every save records the day
        // it was written.
        lastDate = new Date();
        // The version is always written as 1.2, whatever version was read.
        result.setAttribute("version","1.2");
        result.setAttribute("name",name);
        result.setAttribute("lastdate",df.format(lastDate));
        result.setIntAttribute("locx",locX);
        result.setIntAttribute("locy",locY);
        FormattedXMLElement child = new FormattedXMLElement("filterinfo");
        child.setContent(filterInfo);
        result.addChild(child);
        // License data goes only into the tree built for the context equal to
        // ArmorConsole.globalContext.
        if(equals(ArmorConsole.globalContext)) //append the license only to the global context
            result.addChild(License.xmlRepresentation());
        child = new FormattedXMLElement("options");
        child.setIntAttribute("threshold",threshold);
        child.setIntAttribute("deldays",deleteDays);
        child.setIntAttribute("verify",verifyScore);
        child.setIntAttribute("highscore",highScore);
        // report is written as a number, so a YES read from the file comes back as 1 on the next
        // load.
        child.setIntAttribute("report",report);
        if(dns!=null)
            child.setAttribute("dns",dns);
        result.addChild(child);
        // Sections whose collection is still null are left out, so a section that was never read
        // is not written as an empty one.
        if(accounts!=null)
        {
            child = new FormattedXMLElement("users");
            Enumeration enumAccts = accounts.elements();
            Account acct;
            while(enumAccts.hasMoreElements())
            {
                acct = (Account)enumAccts.nextElement();
                child.addChild(acct.xmlRepresentation());
            }
            result.addChild(child);
        }
        if(addressBook!=null)
        {
            child = new FormattedXMLElement("addressbook");
            Enumeration enumAddresses = addressBook.elements();
            String address;
            FormattedXMLElement xmlAddr;
            while(enumAddresses.hasMoreElements())
            {
                address = (String)enumAddresses.nextElement();
                 xmlAddr = new FormattedXMLElement("sender");
                xmlAddr.setContent(address);
                child.addChild(xmlAddr);
            }
            result.addChild(child);
        }
		if(blackBook!=null)
		{
			child = new FormattedXMLElement("blackbook");
			Enumeration enumAddresses = blackBook.elements();
			String address;
			FormattedXMLElement xmlAddr;
			while(enumAddresses.hasMoreElements())
			{
				address = (String)enumAddresses.nextElement();
                xmlAddr = new FormattedXMLElement("sender");
                xmlAddr.setContent(address);
                child.addChild(xmlAddr);
			}
			result.addChild(child);
	    }
        if(messages!=null)
        {
            child = new FormattedXMLElement("messages");
            Enumeration enumMsgs = messages.elements();
            Message msg;
            while(enumMsgs.hasMoreElements())
            {
                msg = (Message)enumMsgs.nextElement();
                child.addChild(msg.xmlRepresentation());
            }
            result.addChild(child);
        }
        if(filter!=null)
           result.addChild(filter.xmlRepresentation());
        return result;
    }

    public void saveAs(String fName) throws IOException
    {
        // Saving under a new name makes it the target for later calls to save().
        if(fName.equals(fileName)==false)fileName=new String(fName);
        // The tree is built before the file is opened, so the lastDate side effect happens even if
        // opening the file fails.
        FormattedXMLElement xml = this.xmlRepresentation();
        FileWriter out = new FileWriter(fName);
        // The XML declaration is written by hand because formattedWrite emits only the element
        // tree.
        out.write("<?xml version=\"1.0\"?>"+System.getProperty("line.separator"));
        xml.formattedWrite(out);
        out.flush();
        out.close();
    }

    public void save() throws IOException
    {
        saveAs(fileName);
    }
}
