/*
 * Holds one mail message's headers, score and matched rule names, built either from a fetched
 * header block or from a stored XML element. parseHeaders splits raw header text and stores each
 * header through addHeader under an upper-cased key, which also copies From, Subject, Reply-To and
 * Return-Path into fields. The check methods then test those headers against address lists, DNS
 * blacklists or a Rule, and the list checks record a rule label on a hit. xmlRepresentation and
 * the XML constructor form a round trip for storage, and generateReportHeader turns a new instance
 * into the header of a report message.
 */
package com.fennovex;

import com.fennovex.net.SimpleResolver;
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
 *   This class represents a message
 *  It keeps all information extracted from headers, its score
 *  and the rules it matched.
 */
public class Message
{
    /**
     * Minute-precision format used both to write the date attribute and to read it back.
     */
    protected SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public String uniqueId = null;
    public String from = null, subject = null;
    public String replyTo = null, returnPath = null;
    public MailDate readTime = null;
    /**
     * Header values keyed by upper-cased header name, so lookups elsewhere use names such as
     * "RECEIVED" and "SENDER".
     */
    public Hashtable headers = null;
    /**
     * Names of the rules this message matched, stored as one text joined with "|".
     */
    public Vector rules = null;
    public String userAddress = null;
    public int position, size = 0, score;
    public boolean deleted = false, touched;
    public boolean reported;

    public Message(String uid)
    {
        uniqueId = uid;
        readTime = new MailDate();
        score = 0;
        headers = new Hashtable();
        rules = new Vector();
        reported = false;
    }

    public Message(XMLElement xmlMsg)
    {
        String attrValue;
        uniqueId = xmlMsg.getStringAttribute("uid");
        from = xmlMsg.getStringAttribute("from","");
        subject = xmlMsg.getStringAttribute("subject","");
        replyTo = xmlMsg.getStringAttribute("replyto","");
        returnPath = xmlMsg.getStringAttribute("returnpath","");
        // readTime is set only when a date attribute is present; an unparsable date becomes the
        // current time.
        if(((attrValue=xmlMsg.getStringAttribute("date"))!=null))
        {
            try{readTime = new MailDate(df.parse(attrValue).getTime());}
            catch(ParseException e){readTime = new MailDate();}
        }
        score = xmlMsg.getIntAttribute("score",0);
        size = xmlMsg.getIntAttribute("size",0);
        if((attrValue=xmlMsg.getStringAttribute("reported"))!=null)
        {
            reported = attrValue.equalsIgnoreCase("YES");
        }
        else reported = true;
        headers = new Hashtable();
        rules = new Vector();
        if((attrValue=xmlMsg.getContent())!=null)
        {
            // StringTokenizer skips empty tokens, so a content of "a||b" gives the two rules a and
            // b.
            StringTokenizer st = new StringTokenizer(attrValue,"|");
            while(st.hasMoreTokens())
                rules.addElement(st.nextToken());
        }
    }

    protected void addHeader(String header, String content)
    {
        // A repeated header is appended to the earlier value on a new line indented by two spaces,
        // so two Received lines end up as one value containing both.
        String oldContent = (String)headers.get(header.toUpperCase());
        if(oldContent!=null)
        {
            content = oldContent + System.getProperty("line.separator")+"  "+content;
        }
        // The field gets the merged text, so a second From header also appears in from.
        if(header.equalsIgnoreCase("From")) from = new String(content);
        else if(header.equalsIgnoreCase("Subject")) subject = new String(content);
        else if(header.equalsIgnoreCase("Reply-To")) replyTo = new String(content);
        else if(header.equalsIgnoreCase("Return-Path")) returnPath = new String(content);
        headers.put(header.toUpperCase(),content);
    }

    public void parseHeaders(String headerText)
	{
        // Splitting on CR, LF and form feed drops blank lines, so the loop reads until a line
        // holding only "." or the end of the text.
        StringTokenizer st = new StringTokenizer(headerText,"\r\n\f");
        String line, lastHeader = null, headerName, headerContent;
        int spaceIndex;
        headers = new Hashtable();
        while(st.hasMoreTokens())
	    {
            line=st.nextToken();
            if(line.equals("."))//end of headers
                break;
            try
            {
                // A line that starts with a space or tab continues the previous header and is
                // appended to it through addHeader.
                if(line.startsWith(" ") || line.startsWith("\t"))
                {
                    headerName = lastHeader;
                    headerContent = line.trim();
                }
                else
                {
                    // "Subject: hi" splits at ": " into Subject and hi; "X:y" has no space after
                    // the colon and splits at ":" into X and y.
                    if((spaceIndex=line.indexOf(": "))>=0)
                    {
                        headerName = line.substring(0,spaceIndex);
                        headerContent = line.substring(spaceIndex+2);
                    }
                    else
                    {
                        spaceIndex=line.indexOf(":");
                        headerName = line.substring(0,spaceIndex);
                        headerContent = line.substring(spaceIndex+1);
                    }
                    lastHeader = headerName;
                }
                addHeader(headerName,headerContent);
            }
            catch(Exception e){}
        }
        Logger.debug("Message from "+from+" fetched on "+readTime+":");
    }

    public FormattedXMLElement xmlRepresentation()
    {
        FormattedXMLElement result = new FormattedXMLElement("msg");
        result.setAttribute("uid",uniqueId);
        result.setAttribute("date",df.format(readTime));
        result.setIntAttribute("score",score);
        result.setIntAttribute("size",size);
        if(from!=null)
            result.setAttribute("from",from);
        if(subject!=null)
            result.setAttribute("subject",subject);
        if(replyTo!=null)
            result.setAttribute("replyto",replyTo);
        if(returnPath!=null)
            result.setAttribute("returnpath",returnPath);
        result.setAttribute("reported",reported?"YES":"NO");
        Enumeration enumRules = rules.elements();
        String ruleStr = "";
        while(enumRules.hasMoreElements())
        {
            if(ruleStr.equals("")==false)
                ruleStr += "|";
            ruleStr += ((String)enumRules.nextElement());
        }
        result.setContent(ruleStr);
        return result;
    }

    public boolean isInAddressBook(Vector addresses)
    {
        Enumeration enumEntries = addresses.elements();
        String origin = from, reply = replyTo, sender = (String)headers.get("SENDER");
        // Each entry is tested as a lower-cased substring of the From, Sender and Reply-To values,
        // so an entry holding only a domain matches any address in that domain.
        if(origin==null && sender==null && reply==null)return false;
        if(origin!=null) origin = from.toLowerCase();
        if(reply!=null) reply = replyTo.toLowerCase();
        if(sender!=null) sender = sender.toLowerCase();
        String address;
        while(enumEntries.hasMoreElements())
        {
            address = ((String)enumEntries.nextElement()).toLowerCase();
            if(((origin!=null) && origin.indexOf(address)>=0)
                || ((sender!=null) && sender.indexOf(address)>=0)
                || ((reply!=null) && reply.indexOf(address)>=0))
            {
                Logger.debug("Message from a known address");
                // The first matching entry adds this label to rules and ends the search; a message
                // without any of the three headers never matches.
                rules.addElement("Known address");
                return true;
            }
        }
        return false;
    }

	public boolean isInBlackBook(Vector addresses)
	{
        Enumeration enumEntries = addresses.elements();
		String origin = from, reply = replyTo, sender = (String)headers.get("SENDER");
        if(origin==null && sender==null && reply==null)
            return false;
        if(origin!=null)
            origin = from.toLowerCase();
        if(reply!=null)
            reply = replyTo.toLowerCase();
		if(sender!=null)
            sender = sender.toLowerCase();
        String address;
        while(enumEntries.hasMoreElements())
        {
            address = ((String)enumEntries.nextElement()).toLowerCase();
            if(((origin!=null) && origin.indexOf(address)>=0)
                || ((sender!=null) && sender.indexOf(address)>=0)
                || ((reply!=null) && reply.indexOf(address)>=0))
            {
                Logger.debug("Message from a blocked address");
                // Same matching as isInAddressBook, but with the label for a blocked sender.
                rules.addElement("Blocked address");
                return true;
            }
        }
        return false;
    }

    public boolean checkAgainstBlackList()
    {
        // All Received lines sit in this one value, merged by addHeader, and the loop takes
        // bracketed IP addresses from its end back to its start.
        String header = (String)headers.get("RECEIVED");
        int openBracket, closeBracket;
        String ipAddress;
        BlackListCache blCache = new BlackListCache();
         String[] blackListServers = {"relays.osirusoft.com", "bl.spamcop.net", "relays.ordb.org"};
        if(header==null)
            return false;
        SimpleResolver resolver;
        try{resolver = new com.fennovex.net.SimpleResolver();}
        catch(UnknownHostException e)
        {
            Logger.debug("Can't find DNS resolver!");
            return false;
        }
        while(true)
        {
            openBracket = header.lastIndexOf('[');
            if(openBracket<0)break;
            closeBracket = header.indexOf(']', openBracket);
            if(closeBracket<0)break;
            ipAddress = header.substring(openBracket+1, closeBracket);
            // Cutting the header just before the bracket makes the next pass find the previous
            // bracketed address.
            header = header.substring(0, openBracket-1);
            // A cache answer of 1 ends the check as blocked and 0 moves on to the next address;
            // any other answer falls through to the DNS queries.
            switch(blCache.isInCache(ipAddress))
            {
                case 1:
                    Logger.debug("Found "+ipAddress+" in BL cache as blocked");
                     return true;
                case 0:
                    Logger.debug("Found "+ipAddress+" in BL cache as free");
                     continue;
            }
            //query each blacklist with the reversed IP address
            StringTokenizer st = new StringTokenizer(ipAddress, ".");
            String ip1,ip2,ip3,ip4,blQuery;
            try{
                ip1 = st.nextToken();
                ip2 = st.nextToken();
                ip3 = st.nextToken();
                ip4 = st.nextToken();
            }
            catch(NoSuchElementException e){continue;}
            for(int ii=0; ii<blackListServers.length; ii++)
            {
              // The octets are reversed and joined to the blacklist zone, so a.b.c.d is queried as
              // d.c.b.a.zone; an existing A record means the address is listed.
              blQuery = ip4+"."+ip3+"."+ip2
                      +"."+ip1+"."+blackListServers[ii];
              Logger.debug("Searching BLs for record: "+blQuery);
                try
                {
                    if(resolver.aRecordExists(blQuery))
                    {
                        Logger.debug("Found "+ipAddress+" in "+blackListServers[ii]);
                        blCache.addToCache(ipAddress, blackListServers[ii], true);
                        return true;
                    }
                }
                catch(IOException e){
                    Logger.debug("Can't query "+blackListServers[ii]+" for records!");
                    // A query failure ends the whole check with false, without trying the other
                    // zones or addresses.
                    return false;
                    }
            }
            // An address no zone lists is cached as free under the name All.
            blCache.addToCache(ipAddress, "All", false);
        }
        return false;
    }

    public boolean checkAgainstRule(Rule rule)
    {
        String headerName = rule.headerName, headerToMatch;
        //header must contain the user's address
        if(rule.matchType==Rule.USER_ADDR)
        {
            headerToMatch = (String)headers.get(rule.headerName.toUpperCase());
            if(headerToMatch==null)
                return false;
            return (headerToMatch.toLowerCase().indexOf(userAddress)>=0);
        }
        //header must not contain the user's address
        if(rule.matchType==Rule.NO_USER_ADDR)
        {
            headerToMatch = (String)headers.get(rule.headerName.toUpperCase());
            if(headerToMatch==null)
                return true;
            return (headerToMatch.toLowerCase().indexOf(userAddress)<0);
        }
        // The header name Any tests every stored header value and succeeds on the first one the
        // rule matches.
        if(rule.headerName.equals("Any"))
        {
            Enumeration enumHdrs = headers.elements();
            String content;
            while(enumHdrs.hasMoreElements())
            {
                content = (String)enumHdrs.nextElement();
                if(rule.match(content))
                    return true;
            }
            return false;
        }
        // For a named header the value may be null when the header is absent, and Rule.match
        // decides what that means.
        return rule.match((String)headers.get(rule.headerName.toUpperCase()));
    }

    public void generateReportHeader(Account acct)
    {
        String host;
        try{host = InetAddress.getLocalHost().getHostName();}
        catch(UnknownHostException e){host = "localhost";}
        // Marks this as a generated report: score and position -1, a fixed size of 1024 and
        // reported already set, so it is neither scored nor reported again.
        score = -1;
        position = -1;
        size = 1024;
        touched = true;
        reported = true;
        userAddress = acct.address;
        addHeader("From","FennoVex@"+host);
        addHeader("Date",readTime.toString());
        addHeader("To",userAddress);
        // The Message-Id is built from readTime's millisecond value and the local host name, so
        // two reports made in the same millisecond on one host share an id.
        addHeader("Message-Id","<"+readTime.getTime()+"@"+host+">");
        addHeader("Subject","FennoVex: messages filtered on "+readTime.toString());
    }

    public String dumpHeaders()
    {
        if(headers==null)
            return null;
        String result = new String();
        // Headers come out in hash table order with upper-cased names, not in their arrival order,
        // and the block ends with an empty CRLF line.
        Enumeration enumHeaders = headers.keys();
        String hName;
        while(enumHeaders.hasMoreElements())
        {
            hName = (String)enumHeaders.nextElement();
            result = result.concat(hName+": "+(String)headers.get(hName)+"\r\n");
        }
        return result+"\r\n";
    }

    public String dump()
    {
        // Fixed-width text block that Context.generateReport joins for each unreported message;
        // the To line reads null when no To header was stored.
        return "Message From: "+from+"\r\n"
                    +"          To: "+(String)headers.get("TO")+"\r\n"
                    +"     Subject: "+subject+"\r\n"
                    +"        Size: "+size+"\r\n"
                    +"       Score: "+score+"\r\n"
                    +" Rules match: "+rules+"\r\n"
                    +"-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-"+"\r\n";
    }
}
