package com.fennovex;

import com.fennovex.net.SimpleResolver;
import com.fennovex.util.B64;
import com.fennovex.util.FormattedXMLElement;
import com.fennovex.util.Logger;
import com.fennovex.util.MailDate;

import java.io.IOException;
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
 * This class represents a single message from the user's mailbox.
 * In order to provide easy and compact representation the whole
 * message will not be downloaded from the server. Each message
 * instance represents one short e-mail message. 
 */
public class Message {
   /**  Formatter to dump/parse dates from an XML Context file */
   protected SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
   /** The uniqueID for this mail message, used to refer to the message */
   public String uniqueId=null;
   /** Date when this message was read from the mail server/post office. */
   public MailDate readTime=null; 
   /** headers in this e-mail message */
   public Hashtable headers=null;
   /** Rules that matched this message */
   public Vector rules=null;
   /** The "From" address in the message */
   public String from = "";
   /** The "Subject" field of this message */
   public String subject = "";
   /** the "Reply-To" address in the message */
   public String replyTo = "";
   /** the "Return-Path" address in the message */
   public String returnPath = "";
   /** The user's e-mail address for this message. */
   public String userAddress = null;
   /** The position of this message on the queue. */
   public int position;
   /** Size of this message on the server */
   public int size=0;
   /** Score given to this message by the filter */
   public int score;
   /** Whether the message was marked as deleted or not */
   public boolean deleted=false;
   /** Whether the context associated with the message has "touched" it. */
   public boolean touched;
   /** Whether the message has already been reported to the user. */
   public boolean reported;

   /** 
    * Creates a new <code>Message</code> object for a message whose
    * data will be used to make a filtering decision
    *
    * @param uid the UID of the message on the server
   */
   public Message(String uid) {
      uniqueId=uid;
      readTime=new MailDate();
      score=0;
      headers=new Hashtable();
      rules = new Vector();
      reported=false;
   }
   
   /** 
    * Creates a new <code>Message</code> object from the contents of
    * the given XML element. 
    *
    *  @param xmlMsg The xml element associated with this Message.
    */
   public Message(XMLElement xmlMsg) {
      String tmp;
      StringTokenizer st;

      // There is no default for uid, so a <msg> without one gets a null uniqueId.
      // Context.readMessages then fails on put with a null key.
      uniqueId=xmlMsg.getStringAttribute("uid");
      from=xmlMsg.getStringAttribute("from","");
      subject=xmlMsg.getStringAttribute("subject","");
      replyTo=xmlMsg.getStringAttribute("replyto","");
      returnPath=xmlMsg.getStringAttribute("returnpath","");   
      // If the date is absent, readTime stays null and xmlRepresentation cannot format it. Only a
      // malformed date falls back to the current time.
      if((tmp=xmlMsg.getStringAttribute("date"))!=null) {
         try {
            readTime=new MailDate(df.parse(tmp).getTime());
         } 
         catch(ParseException e) {
            readTime=new MailDate();
         }
      }
      score=xmlMsg.getIntAttribute("score",0);
      size=xmlMsg.getIntAttribute("size",0);
      // Messages stored without a reported flag count as already reported, so they never show up
      // in generateReport.
      if((tmp=xmlMsg.getStringAttribute("reported"))!=null) {
         reported=tmp.equalsIgnoreCase("YES");
      }
      else {
         reported=true;
      }
      // Headers are not kept in the xml file, start with an empty table
      headers=new Hashtable();
      rules=new Vector();
      // Setup rules
      if((tmp=xmlMsg.getContent())!=null) {
         // Rule names are stored joined by "|", matching xmlRepresentation. Empty tokens are
         // skipped, so "A||B" reads back as two rules.
         st=new StringTokenizer(tmp,"|");
         while(st.hasMoreTokens()) {
            rules.addElement(st.nextToken());
         }
      }
   }
   
   /**
    * A helper method to add valid headers to our hashtable and their
    * values to our list.
    *
    * @param header The header to add to our hashtable.
    * @param content The value for that header.
    */ 
   protected void addHeader(String header, String content) {
      // Header names are keyed in upper case, so "Subject" and "SUBJECT" share one entry. A
      // repeated header is appended on a new line indented four spaces.
      String oldContent=(String)headers.get(header.toUpperCase());
         
      if (oldContent!=null) {
        content = oldContent + System.getProperty("line.separator") + 
                  "    " + content;
      }  

      // The convenience fields take the combined content, which already holds the old value.
      if (header.equalsIgnoreCase("From")){
         from=content;
      } else if (header.equalsIgnoreCase("Subject")) {
         subject=content;
      } else if (header.equalsIgnoreCase("Reply-To")) {
         replyTo=content;
      } else if (header.equalsIgnoreCase("Return-Path")) {
        returnPath=content;
      }
      headers.put(header.toUpperCase(),content);
   }

   /** 
    * Parses a message's headers.
    *
    * @param str The string to parse for headers.
    */
   public void parseHeaders(String str){
      StringTokenizer st;
      String tmp, allHeaders=str, header, content;
      int col;
      String lastHeader=null;

      // Previously parsed headers are discarded; from, subject, replyTo and returnPath are set
      // again by each header parsed.
      this.headers=new Hashtable();
     
      // Blank lines vanish because consecutive separators produce no empty tokens. As a result, a
      // header/body blank line does not stop parsing; only a line of "." does.
      st=new StringTokenizer(allHeaders,"\r\n\f");
      while(st.hasMoreTokens()) {
        try {
          tmp=st.nextToken();
          if (tmp.equals(".")) {
            break;
          }
          // A line starting with whitespace, or one with no colon at all, is treated as a
          // continuation of the last header. Before any header has been seen, lastHeader is null,
          // and addHeader throws. The surrounding catch then silently drops that line.
          if (tmp.startsWith(" ") || (tmp.startsWith("\t")) || ((!tmp.startsWith(" ") && tmp.indexOf(":")<0))) {
             // Got a header line that is continuation of previous!
             header=lastHeader;
             content=tmp.trim();
          } else {
             // "Name: value" splits at the first ": ". Without the space it splits at the first
             // ":". For example, "X:1: y" gives header "X:1" and content "y".
             if ((col=tmp.indexOf(": "))>=0){  // strict style?
                header=tmp.substring(0,col);
                content=tmp.substring(col+2);
             } else {
                col = tmp.indexOf(":");
                header=tmp.substring(0,col);
                content=tmp.substring(col+1);
             }   
             lastHeader=header;
          }
          // Decoding runs on every line, continuation lines included, before they are merged with
          // earlier content.
          content = B64.decodeIso(content); //in case it's B64 encoded
          addHeader(header,content);
        }
        catch(Exception e) { }
      }
      Logger.debug("Message from "+from+" fetched on "+readTime+":"); 
   }
   
   /** 
    * Creates an appropriate <code>XMLElement</code> that
    * represents this <code>Message</code>.
    *
    * @return An XMLElement that represents this message's structures.
    */
   public FormattedXMLElement xmlRepresentation() {
      FormattedXMLElement result=new FormattedXMLElement("msg");
      Enumeration enumRules;
            
      result.setAttribute("uid",uniqueId);
      // Dates are stored to the minute in yyyy-MM-dd HH:mm. Seconds are lost on reload.
      result.setAttribute("date",df.format(readTime));
      result.setIntAttribute("score",score);
      result.setIntAttribute("size",size);
      if(from!=null) result.setAttribute("from",from);
      if(subject!=null) result.setAttribute("subject",subject);
      if(replyTo!=null) result.setAttribute("replyto",replyTo);
      if(returnPath!=null) result.setAttribute("returnpath",returnPath);
      // Written as YES/NO so the XML constructor can read the flag back.
      result.setAttribute("reported",reported?"YES":"NO");
      // Output the matched rules
      enumRules=rules.elements();
      // Rules are joined with "|" and with no trailing separator. A rule name containing "|" comes
      // back as several rules.
      String ruleStr="";
      while(enumRules.hasMoreElements()) {
         if(!ruleStr.equals("")) {
            ruleStr=ruleStr+"|";
         }
         ruleStr+=(String)enumRules.nextElement();
      }
      result.setContent(ruleStr);
      return result;
   }

   /**
    * Verifies whether the message is from a known address.
    *
    * @param addresses The addressbook to check against.
    * @return Whether the message's address is in the addressbook.
    */
   public boolean isInAddressBook(Vector addresses) {
      String tmp=null, origin=from, reply=replyTo, sender=(String)headers.get("SENDER");
      Enumeration enumEntries=addresses.elements();

      // Matching is by case-insensitive substring. An entry "example.com" matches any From, Sender
      // or Reply-To containing it. An empty entry matches every non-null address.
      if ((origin==null) && (sender==null) && (reply==null)) return false;
      if (origin!=null) origin=from.toLowerCase();
      if (reply!=null) reply=replyTo.toLowerCase();
      if (sender!=null) sender=sender.toLowerCase();
      while(enumEntries.hasMoreElements()) {
         tmp=((String)enumEntries.nextElement()).toLowerCase();
         if (((origin!=null) && (origin.indexOf(tmp)>=0)) ||
             ((sender!=null) && (sender.indexOf(tmp)>=0)) ||
             ((reply!=null) && (reply.indexOf(tmp)>=0))) {
           Logger.debug("Message from a known address");
           // A match is also recorded in rules, so calling this more than once adds the label
           // again.
           rules.addElement("Known address");
           return true;
         }
      }
      return false;
   }

   /**
    * Verifies whether the message is from a blocked address.
    *
    * @param addresses The addresses to check against.
    * @return Whether the message's address is in the blacklist. 
    */
   public boolean isInBlackBook(Vector addresses) {
      String tmp=null, origin=from, reply=replyTo, sender=(String)headers.get("SENDER");
      Enumeration enumEntries=addresses.elements();

      if ((origin==null) && (sender==null) && (reply==null)) return false;
      if (origin!=null) origin=from.toLowerCase();
      if (reply!=null) reply=replyTo.toLowerCase();
      if (sender!=null) sender=sender.toLowerCase();
      while(enumEntries.hasMoreElements()) {
         tmp=((String)enumEntries.nextElement()).toLowerCase();
         if (((origin!=null) && (origin.indexOf(tmp)>=0)) ||
             ((sender!=null) && (sender.indexOf(tmp)>=0)) ||
             ((reply!=null) && (reply.indexOf(tmp)>=0))) {
           Logger.debug("Message from a blocked address");
           // Same as the address book: substring match, case-insensitive, and each hit appends a
           // rule label.
           rules.addElement("Blocked address");
           return true;
         }
      }
      return false;
   }
   
   
   /**  
    * Checks a message against the DNS BlackLists in order to check
    * for known spam senders.
    *
    * @return The BL server in which the sender appears, or null
    *         if this is not a known spam address.
    */
   public String checkAgainstBlackList() {
      String header = (String) headers.get("RECEIVED"), blServer, blQuery;
      String ipAddress;
      int openBracket, closeBracket, serverIndex;
      StringTokenizer st;
      BlackListCache blCache=new BlackListCache();
      Vector blackListServers=BlackListCache.blServers;
      String ip1, ip2, ip3, ip4;
      SimpleResolver resolver;

      Logger.debug("BL Servers: "+blackListServers);
      if (header == null) {
         // This message has no Received header. It might be spam, but
         // we don't really know anything...
         Logger.info("NULL Header for BLs!");
         return null;
      }
      try {
         resolver=new SimpleResolver();
      }
      catch(UnknownHostException e) {
         // Couldn't find the resolver. Don't check any further.
         Logger.debug("Can't find DNS resolver!");
         return null;
      }
      // Bracketed addresses are taken from the end of the combined Received text backwards, so the
      // first hop recorded is tried first. Each pass cuts the header just before the '['.
      while((openBracket=header.lastIndexOf('[')) >= 0
            && (closeBracket=header.indexOf(']', openBracket)) >= 0) {
          ipAddress = header.substring(openBracket + 1, closeBracket);
          header=header.substring(0,openBracket-1);
          // Get the IP address to check with the BLs
          // First check with the cache to see if we've done this query before!
          switch(blCache.isInCache(ipAddress)) {
              case 0:
                  // Next IP. We've already cleared this one
                  Logger.debug("Found "+ipAddress+" in BL cache as free");
                  break;
              case 1:
                  // We got a match! Return right away, it's spam
                  Logger.debug("Found "+ipAddress+" in BL cache as blocked");
                  return "BL Cache";
              default:  // Unknown: perform actual query.
                  // Extract the IP address from the bracketed area, then check with the BLs
                  st=new StringTokenizer(ipAddress,".");
                  try {
                     ip1=st.nextToken();
                     ip2=st.nextToken();
                     ip3=st.nextToken();
                     ip4=st.nextToken();
                  }
                  catch(NoSuchElementException e) {
                     continue; // Invalid IP address, test next bracket
                  }
                  // Now, search the BL servers to see if it's there
                  for(serverIndex=0; serverIndex<blackListServers.size(); serverIndex++) {
                     blServer=(String)blackListServers.get(serverIndex);
                    // The query is generally the IP with the byte order reversed
                    blQuery=ip4+"."+ip3+"."+ip2+"."+ip1+"."+blServer;
                    Logger.debug("Searching BLs for record: "+blQuery);
                    try {
                       if(resolver.aRecordExists(blQuery)) {
                          Logger.debug("Found "+ipAddress+" in "+blServer);
                          // Put in the BL cache for future use then return
                          blCache.addToCache(ipAddress,blServer,true);
                          return blServer;
                      }
                    }
                    catch(IOException e) {
                       Logger.debug("Can't query "+blServer+" for records!");
                       // A lookup error ends the whole check as "not listed", and nothing is
                       // cached for this address.
                       return null;
                    }
                 }
                 // If we got till here, prepare for the next address
                 // but first, log that we didn't take it!
                 blCache.addToCache(ipAddress,"All",false);
	             break;
         }
      }
      return null;
   }

   /**
    * Verifies whether the message matches the given rule.
    *
    * @param rule The rule to match.
    * @return null if the message doesn't match the rule, or the affected header
    *         otherwise.
    */
   public String checkAgainstRule(Rule rule){
      String headerName = rule.headerName;
      // USER_ADDR and NO_USER_ADDR test whether the header contains userAddress, which must be lower
      // case and non-null. USER_ADDR matches when the address is there, NO_USER_ADDR when it is
      // absent. A missing header counts as absent for NO_USER_ADDR.
      if (rule.matchType == Rule.USER_ADDR) {
         String headerToMatch = (String) headers.get(headerName.toUpperCase());
         if (headerToMatch != null && headerToMatch.toLowerCase().indexOf(userAddress) >= 0){
            // Reply is that we got the match...
            return headerName;
         }
         return null;
      } else if (rule.matchType == Rule.NO_USER_ADDR) {
         String headerToMatch = (String) headers.get(headerName.toUpperCase());
         if (headerToMatch != null && headerToMatch.toLowerCase().indexOf(userAddress) >= 0){
            // Addressed to the user, so no match
            return null;
         }
         // If it's not addressed to the user, an actual match!!
         return headerName;
      }
      else {
         // Check any header against this rule, or do we have a match?
         if (headerName.equals("Any")) {
             Enumeration enumHdrs=headers.elements();
             String content;

             // For "Any", the rule is tried against every header value, and the first hit reports
             // "Any", not the name of the header that matched.
             while (enumHdrs.hasMoreElements()){
                 content=(String)enumHdrs.nextElement();
                 if (rule.match(content))

                // Reply is that we got the match...
                return headerName;
             }
         } else if (rule.match((String) headers.get(headerName.toUpperCase()))){

             // Reply is that we got the match...
             return headerName;
         }
      }
      return null;
   }
   
   /** 
    * Generates the default report header for this message.
    * 
    * @param acct The account for which this header is being generated.
    */ 
   public void generateReportHeader(Account acct) {
     String host;
     
     try {
       host=java.net.InetAddress.getLocalHost().getHostName();
     }
     catch(java.net.UnknownHostException e) {
       host="localhost";
     }
     // These fixed values mark the report as a synthetic message. A score of -1 and position -1
     // keep it out of normal scoring and queue handling, and reported keeps it out of the next
     // report.
     score=-1;
     position=-1;
     size=1024;
     touched=true;
     reported=true;
     userAddress=acct.address;
     this.addHeader("From","FennoVex@"+host);
     this.addHeader("Date",readTime.toString());
     this.addHeader("To",userAddress);
     // The Message-Id uses the read time in milliseconds and the host, so it stays unique per host
     // as long as two reports are not built in the same millisecond.
     this.addHeader("Message-Id","<"+readTime.getTime()+"@"+host+">");
     this.addHeader("Subject","FennoVex: messages filtered on "+readTime.toString());
   }
   
   /**
    * Returns all headers of this message, one per line.
    *
    * @return The message headers, or null if there are none.
    */
   public String dumpHeaders(){
     String result = new String();
     // Header order follows the Hashtable and not the original message. A blank line ends the
     // block, as a header section must.
     if (headers == null) return null;
     Enumeration enumHeaders = headers.keys();
     while (enumHeaders.hasMoreElements()){
        String hName = (String)enumHeaders.nextElement();
        result = result + hName + ": "+(String)headers.get(hName)+"\r\n";
     }
     result=result+"\r\n";
     return result;
   }

   /** 
    * Returns a human-readable rundown of this message.
    *
    * @return A human-readable rundown with selected data on this message
    */
   public String dump() {
      // headers.get("TO") shows as "null" when the message has no To header.
      return "Message From: "+from+"\r\n"+
             "          To: "+(String)headers.get("TO")+"\r\n"+
             "     Subject: "+subject+"\r\n"+
             "        Size: "+size+"\r\n"+
             "       Score: "+score+"\r\n"+
             " Rules match: "+rules+"\r\n"+ 
             "-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-"+
             "\r\n";
   }
}
