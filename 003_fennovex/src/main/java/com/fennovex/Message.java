package com.fennovex;

import com.fennovex.net.SimpleResolver;
import com.fennovex.util.B64;
import com.fennovex.util.FormattedXMLElement;
import com.fennovex.util.Logger;
import com.fennovex.util.MailDate;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import nanoxml.XMLElement;

/**
 * This class loads (from POP3) and represent a mail message from POP3.
 */
public class Message {
    /**
     * Minute precision only: seconds of readTime are lost when a message is saved and loaded back.
     */
    protected SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /** Unique ID given by the POP3 server at connect time */
    public String uniqueId = null;
    /** When the message was read */
    public MailDate readTime = null;
    /** source address */
    public String from = "";
    /** Message subject */
    public String subject = "";
    /** Reply-To address */
    public String replyTo = "";
    /** Return-Path */
    public String returnPath = "";
    /** All headers */
    public Hashtable headers = null;
    /** Message position (-1 if not read from host) */
    public int position;
    /** address of the account this mail is stored in */
    public String userAddress = null;
    /** message size in bytes */
    public int size = 0;
    /** Message score */
    public int score;
    /** Message marked as deleted */
    public boolean deleted = false;
    /** Message has been processed */
    public boolean touched;
    /** Report sent for this message? */
    public boolean reported;
    /** Rules that matched this message */
    public Vector rules = null;

    // ================================================================
    // =    Construction, destruction                                  =
    // ================================================================

    /**
     * Creates a new (empty) message.
     *
     * @param uid the message unique ID as given by POP3 server.
     */
    public Message(String uid) {
	uniqueId	= uid;
	readTime 	= new MailDate();
	score		= 0;

	headers		= new Hashtable();
	rules		= new Vector();

	reported	= false;
    }

    /**
     * Creates a new message loaded from XML storage.
     *
     * @param xmlMsg the &lt;msg&gt; XML tag from storage
     */
    public Message(XMLElement xmlMsg) {
	String attrValue;

	uniqueId 	= xmlMsg.getStringAttribute("uid");

	from     	= xmlMsg.getStringAttribute("from", "");
	subject  	= xmlMsg.getStringAttribute("subject", "");
	replyTo  	= xmlMsg.getStringAttribute("replyto", "");
	returnPath 	= xmlMsg.getStringAttribute("returnpath", "");

	// A missing "date" attribute leaves readTime null; an unparsable one falls back to the current
	// time.
	if ((attrValue = xmlMsg.getStringAttribute("date")) != null) {
	    try {
	    	readTime = new MailDate(df.parse(attrValue).getTime());
	    } catch (ParseException exc) {
	    	readTime = new MailDate();
	    }
	}
	score		= xmlMsg.getIntAttribute("score", 0);
	size		= xmlMsg.getIntAttribute("size", 0);

	// A stored message without a "reported" attribute counts as already reported.
	if ((attrValue = xmlMsg.getStringAttribute("reported")) != null)
	    reported = attrValue.equalsIgnoreCase("YES");
	else
	    reported = true;

	headers		= new Hashtable();
	rules		= new Vector();

	// The content holds the matched rule descriptions joined by "|", as written by
	// xmlRepresentation().
	if ((attrValue = xmlMsg.getContent()) != null) {
	    StringTokenizer st = new StringTokenizer(attrValue, "|");

	    while (st.hasMoreTokens())
		rules.addElement(st.nextToken());
	}
    }

    // ================================================================
    // =    Message headers management                                =
    // ================================================================

    /**
     * Adds an header to a mail.
     *
     * @param header original header line (with name)
     * @param content header content (maybe preformatted)
     */
    protected void addHeader(String header, String content) {
	// Header names are stored upper-cased, so lookups elsewhere must use upper-case keys such as
	// "SENDER" or "RECEIVED".
	String oldContent = (String) headers.get(header.toUpperCase());

	// A repeated or continued header is joined to the earlier value with a line separator and four
	// spaces, keeping a single entry per name.
	if (oldContent != null) {
	    content = (new StringBuffer(oldContent)).append(System.getProperty("line.separator")).append(
		    "    ").append(content).toString();
	}

	// some headers are special: also keep them in their own fields, which take the joined value
	if (header.equalsIgnoreCase("From"))
	    from = content;
	else if (header.equalsIgnoreCase("Subject"))
	    subject = content;
	else if (header.equalsIgnoreCase("Reply-To"))
	    replyTo = content;
	else if (header.equalsIgnoreCase("Return-Path"))
	    returnPath = content;

	headers.put(header.toUpperCase(), content);
    }

    /**
     * Parses a raw header to place data in various fields
     *
     * @param str headers (full header) as string
     */
    public void parseHeaders(String str) {
	// Tokenizing on CR, LF and FF drops empty lines, so the blank line between headers and body is
	// never seen; only a lone "." ends the loop.
	StringTokenizer 	st = new StringTokenizer(str, "\r\n\f");
	String			headerName		= null;
	String			headerContent	= null;
	int 			spaceIndex;
	String			line;

	headers = new Hashtable();

	while (st.hasMoreTokens()) {		// now check each line

	    line = st.nextToken();

	    if (line.equals(".")) {		// message ends here
		break;
	    }

	    try {
		// A line with leading whitespace or no colon reuses headerName from the previous line and
		// is appended to that header by addHeader.
		if (line.startsWith(" ") || line.startsWith("\t") || (line.indexOf(":") < 0)) {
		    // continuation line: belongs to the last header seen
		    headerContent	= line.trim();

		} else {
	    	    // "Subject: Hi" gives name "Subject" and content "Hi"; "Subject:Hi" takes the
	    	    // fallback branch and gives the same result.
	    	    if ((spaceIndex = line.indexOf(": ")) >= 0) {
	     		headerName 	= line.substring(0, spaceIndex);
				headerContent 	= line.substring(spaceIndex + 2);
		    } else {
			spaceIndex 	= line.indexOf(":");
	    		headerName 	= line.substring(0, spaceIndex);
	    		headerContent 	= line.substring(spaceIndex + 1);
	    	    }
		}

		// Exceptions are swallowed so one malformed line only loses that line; for example, a
		// continuation line before any header has a null headerName and is dropped.
		addHeader(headerName, B64.decodeIso(headerContent));

	    } catch (Exception exc) { }

	}

	Logger.debug("Message from "+from+" fetched"+
		     " on "+readTime+":");
    }


    // ================================================================
    // =    Matching data (lists, black lists)                        =
    // ================================================================

    /**
     * Checks for a message against an address lists
     *
     * @param addresses the address list
     * @return true if the message matches one of the addresses
     */
    public boolean isInAddressBook(Vector addresses) {
	Enumeration 	enumEntries 	= addresses.elements();
	String		origin		= from;
	String		reply		= replyTo;
	// Matching is case-insensitive substring search over From, Reply-To and Sender, so an entry
	// such as "example.com" matches any address that contains it.
	String		sender		= (String) headers.get("SENDER");
	String		address;

	if ((origin == null) && (sender == null) && (reply == null))
	    return false;

	if (origin != null)
	    origin = from.toLowerCase();

	if (reply != null)
	    reply = replyTo.toLowerCase();

	if (sender != null)
	    sender = sender.toLowerCase();

	for (;enumEntries.hasMoreElements();) {

	    // An empty entry is found at index 0 of any non-null field and therefore matches every
	    // message.
	    address = ((String) enumEntries.nextElement()).toLowerCase();

	    if (((origin != null) && (origin.indexOf(address) >= 0)) ||
		((sender != null) && (sender.indexOf(address) >= 0)) ||
		((reply != null) && (reply.indexOf(address) >= 0))) {

		Logger.info("Message from a known address");
		// Only the first matching entry is recorded, because the method returns at once.
		rules.addElement("Known address");
		return true;
	    }

	}

	return false;

    }

    /**
     * Checks for a message against an address list
     *
     * @param addresses the address list
     * @return true if the message match one of the addresses
     */
    public boolean isInBlackBook(Vector addresses) {
	Enumeration 	enumEntries 	= addresses.elements();
	String		origin		= from;
	String		reply		= replyTo;
	String		sender		= (String) headers.get("SENDER");
	String		address;

	if ((origin == null) && (sender == null) && (reply == null))
	    return false;

	if (origin != null)
	    origin = from.toLowerCase();

	if (reply != null)
	    reply = replyTo.toLowerCase();

	if (sender != null)
	    sender = sender.toLowerCase();

	for (;enumEntries.hasMoreElements();) {

	    address = ((String) enumEntries.nextElement()).toLowerCase();

	    if (((origin != null) && (origin.indexOf(address) >= 0))
		|| (sender != null && sender.indexOf(address) >= 0)
		|| (reply != null) && (reply.indexOf(address) >= 0)) {
		Logger.info("Message from a blocked address");
		rules.addElement("Blocked address");
		return true;
	    }

	}

	return false;

    }

    /**
     * Checks for a message against spam black lists
     *
     * @return the found black list DNS name, null if no matches found
     */
    public String checkAgainstBlackList() {
	// All Received headers are stored as one joined value, so this scan covers every hop.
	String 			header 		= (String) headers.get("RECEIVED");
	StringTokenizer 	st;
	String 			ip1, ip2, ip3, ip4, blQuery;
	SimpleResolver 	resolver;
	BlackListCache blCache = new BlackListCache();
	Vector blackListServers = BlackListCache.blServers;

	Logger.debug("BL Servers: " + blackListServers);

	if (header == null) {
	    Logger.info("NULL Header for BLs!");
	    return null;
	}

	try {
	    resolver = new SimpleResolver();
	} catch (UnknownHostException exc) {
	    Logger.info("Can't find DNS resolver!");
	    return null;
	}

	// walk the bracketed IP addresses of the Received headers, from the last one backwards
	int start;
	int end;
	// The bracketed address nearest the end is taken first; cutting header just before '[' moves
	// the next pass to the address before it.
	while ((start = header.lastIndexOf('[')) >= 0
	       && (end = header.indexOf (']', start)) >= 0) {
	    String ipAddress = header.substring(start + 1, end);
	    header = header.substring(0, start - 1);

	    // 0: cached as free, 1: cached as blocked, otherwise not cached
	    switch(blCache.isInCache(ipAddress)) {
	    case 0:
		Logger.debug("Found " + ipAddress + " in BL cache as free");
		continue;

	    case 1:
		Logger.info("Found " + ipAddress + " in BL cache as blocked");
		return "BL Cache";

	    default:
		break;
	    }

	    // Anything with fewer than four dot-separated parts, such as a host name, is skipped
	    // without any lookup.
	    st = new StringTokenizer(ipAddress, ".");
	    try {
		ip1 = st.nextToken();
		ip2 = st.nextToken();
		ip3 = st.nextToken();
		ip4 = st.nextToken();
	    } catch (NoSuchElementException exc) {
		continue;
	    }

	    for (int ii = 0; ii < blackListServers.size(); ii++) {
		String blServer = (String) blackListServers.get(ii);
		blQuery = ip4+"."+ip3+"."+ip2+"."+ip1+"."+blServer;

		Logger.debug("Searching BLs for record: "+blQuery);
		try {
		    if (resolver.aRecordExists(blQuery)) {
			Logger.info("Found "+ ipAddress + " in "+blServer);
			blCache.addToCache(ipAddress, blServer, true);
			return blServer;
		    }
		} catch (IOException exc) {
		    Logger.debug("Can't query "+blServer+" for records!");
		    // A DNS error on any server ends the whole check with "no match", and the address is
		    // not cached.
		    return null;
		}
	    }

	    // Reached only when no server lists the address, so it is cached as free for all servers.
	    blCache.addToCache(ipAddress, "All", false);
	}
	return null;
    }


    /**
     * Checks for a message against a rule
     *
     * @param rule the rule to check for
     * @return header name (&quot;Any&quot; in case) in case of match, null if no matches
     */
    public String checkAgainstRule(Rule rule) {
	String headerName = rule.headerName;

	if (rule.matchType == Rule.USER_ADDR) {			// SPECIAL: user address check

	    // userAddress is searched in the lower-cased header as it stands, so it must itself be
	    // lower case to ever match.
	    String headerToMatch = (String) headers.get(headerName.toUpperCase());

	    if ((headerToMatch != null) &&
		(headerToMatch.toLowerCase().indexOf(userAddress) >= 0))
		return headerName;
	    else
		return null;

	} else if (rule.matchType == Rule.NO_USER_ADDR) {			// SPECIAL: user address check

	    // Also returns headerName when the header is absent, so a message with no such header
	    // counts as a match.
	    String headerToMatch = (String) headers.get(headerName.toUpperCase());

	    if ((headerToMatch != null) &&
		(headerToMatch.toLowerCase().indexOf(userAddress) >= 0))
		return null;
	    else
		return headerName;

	} else if (headerName.equals("Any")) {			// Check against any header: return null only if no match is found

	    // Only header values are tested, not names; a match reports "Any" rather than the header
	    // that matched.
	    Enumeration enumHdrs = headers.elements();
	    String content;

	    for (; enumHdrs.hasMoreElements();) {			// check messages headers
		content = (String) enumHdrs.nextElement();

		if (rule.match(content))
		    return headerName;
	    }

	    return null;

	} else if (rule.match((String) headers.get(headerName.toUpperCase()))) {
	    return headerName;

	}

	return null;

    }


    // ================================================================
    // =    Report headers                                            =
    // ================================================================

    /**
     * Generates a FennoVex report message
     * @param acct the account the report is addressed to */
    public void generateReportHeader(Account acct) {
	String host;

	try {
	    host = InetAddress.getLocalHost().getHostName();
	} catch (UnknownHostException exc) {
	    host = "localhost";
	}

	// Score and position -1 mark this as a locally generated report rather than a message fetched
	// from the host.
	score = -1;
	position = -1; // not read from host
	size = 1024;
	touched = true;
	reported = true;

	userAddress = acct.address;

	// addHeader also appends to from and subject, so this expects a fresh message; a second call
	// would join duplicate values.
	addHeader("From", "FennoVex@"+host);
	addHeader("Date", readTime.toString());
	addHeader("To", userAddress);
	// The Message-Id is unique per millisecond of readTime on this host.
	addHeader("Message-Id", "<"+readTime.getTime()+"@"+host+">");
	addHeader("Subject", "FennoVex: messages filtered on "+readTime.toString());
    }


    // ================================================================
    // =    Conversions                                               =
    // ================================================================

    /**
     * Dumps all headers as a single string (maybe for debugging reasons)
     *
     * @return a string with all header messages: &quot;[Name]: [Content]&quot;
     */
    public String dumpHeaders() {
	if (headers == null)
	    return null;

	String 		hName;
	String 		result 			= new String();

	// Names come out upper-cased and in Hashtable order, which is unspecified.
	for (Enumeration enumHeaders = headers.keys();enumHeaders.hasMoreElements();) {
	    hName = 	(String) enumHeaders.nextElement();
	    result = 	result.concat(hName+": "+(String) headers.get(hName)+"\r\n");
	}

	return result+"\r\n";

    }

    /**
     * Dumps the message outward (maybe for debugging reasons)
     *
     * @return the message contents and other various message data
     */
    public String dump() {
	return new StringBuffer("Message From: ").append(from).append("\r\n").append(
	    "          To: ").append((String) headers.get("TO")).append("\r\n").append(
	    "     Subject: ").append(subject).append("\r\n").append(
	    "        Size: ").append(size).append("\r\n").append(
	    "       Score: ").append(score).append("\r\n").append(
	    " Rules match: ").append(rules).append("\r\n").append(
	    "-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-").append(
	    "\r\n").toString();
    }


    // ================================================================
    // =    XML                                                       =
    // ================================================================

    /**
     * Creates the standard XML representation (for saving)
     * @return a &lt;msg&gt; tag
     */
    public FormattedXMLElement xmlRepresentation() {
	FormattedXMLElement 	result = new FormattedXMLElement("msg");
	Enumeration 	enumRules = rules.elements();
	String		ruleStr = "";

	result.setAttribute("uid", uniqueId);
	result.setAttribute("date", df.format(readTime));
	result.setIntAttribute("score", score);
	result.setIntAttribute("size", size);

	if (from != null)
	    result.setAttribute("from", from);
	if (subject != null)
	    result.setAttribute("subject", subject);
	if (replyTo != null)
	    result.setAttribute("replyto", replyTo);
	if (returnPath != null)
	    result.setAttribute("returnpath", returnPath);

	result.setAttribute("reported", reported ? "YES" : "NO");

	// Rules are joined with "|" to mirror the tokenizer in the XML constructor; a rule text that
	// contains "|" comes back as two entries.
	while (enumRules.hasMoreElements()) {

	    if (!ruleStr.equals(""))
		ruleStr = ruleStr + "|";

	    ruleStr	= ruleStr + (String) enumRules.nextElement();
	}

	result.setContent(ruleStr);

	return result;

    }

}
