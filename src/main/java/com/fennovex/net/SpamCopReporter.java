/*
 * Reports a message to SpamCop by mailing it over SMTP, as a message/rfc822 attachment, to the
 * address set in the account. run first calls checkSender, which parses that address and resolves
 * the report domain's MX hosts. bounceMessage then connects to the first reachable host and sends
 * HELO, MAIL FROM, RCPT TO, DATA and QUIT, giving up at the first reply whose leading digit is not
 * the expected one. The domain and host list are static, so they are shared by every reporter in
 * the process. Start and end notifications bracket each attempt, and the account context is saved
 * even when the report fails.
 */
package com.fennovex.net;

import com.fennovex.Account;
import com.fennovex.Message;
import com.fennovex.util.Logger;
import com.fennovex.util.MailDate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

// Bounces messages to SpamCop reporting service
////////////////////////////////////////////////
public class SpamCopReporter extends SMTPBouncer {
// Constants
public static final String ReportStartNotification = "SpamCopReportStart" ;
public static final String ReportEndNotification = "SpamCopReportEnd" ;

// Variables
private static String domain = null;
/**
 * Filled on the first successful check and then reused, so later reports skip the DNS lookup and
 * keep the domain parsed at that time.
 */
private static Vector mailHosts = null;

// Methods
//////////////////////////////////////////////////////
public SpamCopReporter(Account account , Message message) {
   super(account, message);
}


//////////////////////////////////////////////////////
public void run() {
   // Check sender
   if (!checkSender(msg)) {
      // An unusable address ends the run before any notification is sent.
      return;
   }

   // Notify start of bouncing
   notifyBounce(ReportStartNotification, acct);
   // Failures while reporting are only logged, so the save and the end notification below still
   // happen.
   try {
      bounceMessage( acct, msg);
   } catch (Exception exc) {
      Logger.info("Can't report the message to SpamCop service!");
      Logger.println(exc);
   }

   try {
     // A failed save is ignored.
     acct.context.save();
   } catch (IOException exc) {
   }

   // Notify end of bouncing
   notifyBounce(ReportEndNotification, acct);
}

//////////////////////////////////////////////////////
protected boolean checkSender(Message msg) {
   int beginSender, endDomain;

// Extract sender and domain
   if ((endDomain = msg.userAddress.indexOf("@")) > -1) {
     if (endDomain > 0)
         localSender = msg.userAddress.substring(0, endDomain);
     else
         localSender = new String("");
     localDomain = msg.userAddress.substring(endDomain+1);
   }

// Minimal address check
   String header;
   // The "@" must sit at index 2 or later, so the address has at least two characters before it.
   if (((header = acct.spamCopAddress) == null) ||
       (header.indexOf("@") < 2)) {
        return false;
   }

// Extract spamcop account
   if ((beginSender = header.indexOf("<")) > 0) {
      header = header.substring(beginSender);
   }
   StringTokenizer st = new StringTokenizer(header , "@");

   // The text before the first "@", minus everything up to its last "<", becomes the SpamCop
   // account name.
   String beforeAt = st.nextToken();
   beginSender = beforeAt.lastIndexOf("<");
   if (beginSender < 0)
      sender = beforeAt;
   else
      sender = beforeAt.substring(beginSender+1);

//Extract spamcop host
   if (mailHosts == null) {
     // The text after the "@" up to any ">" is the domain whose MX hosts receive the report.
     String afterAt = st.nextToken();
     endDomain = afterAt.indexOf(">");
     if (endDomain < 0) {
        domain=afterAt;
     }
     else {
       domain = afterAt.substring(0,endDomain);
     }
     SimpleResolver resolver = null;
     try {
       resolver = new SimpleResolver();
     }
     catch(UnknownHostException exc) {
       Logger.error("Can't get a DNS resolver!");
       return false;
     }
     // getMXRecords returns null when the DNS exchange fails.
     mailHosts = resolver.getMXRecords( domain );
     if (mailHosts == null || mailHosts.isEmpty()) {
        Logger.info("No MX server found to report mail!");
        return false;
     }
   }

   return true;
}


//////////////////////////////////////////////////////
private void bounceMessage(Account acct, Message msg)
                           throws IOException {
   Socket client = null;
   String messageData = null;
   String presentHost;

   String localhost;
   try {
     // The local host name is used in HELO and, when the user address had no domain, as the
     // sender's domain.
     localhost = InetAddress.getLocalHost().getHostName();
   }
   catch (UnknownHostException exc) {
     localhost = "localhost";
   }

   // A locked account or one without a password is skipped without any log entry.
   if (acct.locked || (acct.password == null)) return;

   // Connect to the first reachable MX host
   int ii;
   // Hosts are tried in list order on port 25, and the loop stops at the first socket that
   // connects.
   for (ii = 0; ii < mailHosts.size(); ii++) {
     presentHost = (String)mailHosts.elementAt(ii);
     try {
       client = new Socket( presentHost , 25 );
       Logger.info("Connected to " + presentHost);
       break;
     }
     catch (Exception exc) {
       Logger.info("Can't connect to "+presentHost);
     }
   }

   // No MX server reachable
   if ((ii >= mailHosts.size()) || (client == null))  {
      Logger.info("Can't connect to any of SpamCop MX servers!");
      return;
   }

   // Sort new host as the preferred one
   if (ii>0) {
     String badMX = (String) mailHosts.elementAt(0);
     mailHosts.setElementAt(mailHosts.elementAt(ii), 0);
     mailHosts.setElementAt(badMX, ii);
   }

   BufferedReader in;
   BufferedWriter out;
   String response;

   try {
      // Each readLine below waits at most 30 seconds for the server.
      client.setSoTimeout(1000*30);
      in = new BufferedReader(new InputStreamReader(client.getInputStream()));
      out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));
   } catch (Exception exc) {
      Logger.println(exc );
      return;
   }

   // Check welcome from server
   response = in.readLine();
   Logger.debug("SMTP server response : <Greeting> " + response);
   // A reply starting with "2" means success, and any other reply closes the streams and the
   // socket and ends the report.
   if (! response.startsWith("2")) {
      in.close();
      out.close();
      client.close();
      return ;
   }

   // HELO command
   out.write(("HELO "+localhost+"\r\n"));
   out.flush();
   response = in.readLine();
   Logger.debug("SMTP server response : <HELO> " + response);
   if (! response.startsWith("2")) {
      in.close();
      out.close();
      client.close();
      return ;
   }

   // MAIL FROM: command
   out.write("MAIL FROM: <" + localSender + "@" +
             (localDomain != null ? localDomain : localhost) + ">" + "\r\n");
   out.flush();
   response = in.readLine();
   Logger.debug("SMTP server response : <MAIL> " + response);
   if (! response.startsWith("2")) {
      in.close();
      out.close();
      client.close();
      return ;
   }

   // RCPT TO: command
   out.write("RCPT TO: <" + sender + "@" + domain + ">" + "\r\n");
   out.flush();
   response = in.readLine();
   Logger.debug("SMTP server response : <RCPT> " + response);
   if (! response.startsWith("2")) {
      in.close();
      out.close();
      client.close();
      return ;
   }

   // Read the message to report
   if (! acct.locked) {
      // The account is locked while the message is read, and unlocked again on both success and
      // failure.
      acct.locked = true;
      try {
        messageData = getMessageData(acct, msg.uniqueId);
      }
      catch (Exception exc) {
        Logger.error("Can't read the message to bounce!");
        acct.locked = false;
        in.close();
        out.close();
        client.close();
        return;
      }
      acct.locked = false;
   }
   else {
       // If the account became locked after the check above, only a blank line is sent as the
       // attached message.
       messageData = "\r\n";
   }

   // DATA command
   out.write("DATA\r\n");
   out.flush();
   response = in.readLine();
   Logger.debug("SMTP server response : <DATA> start " + response);
   // DATA is accepted with an intermediate 3xx reply, which asks for the message content.
   if (! response.startsWith("3")) {
      in.close();
      out.close();
      client.close();
      return ;
   }

   // Send report
   out.write( "From: <" + localSender + "@" +
              (localDomain != null ? localDomain : localhost) +
              ">" + "\r\n");
   out.write( "To: <" + sender + "@" + domain + ">" + "\r\n");
   out.write( "Subject: Spam report" + "\r\n");
   out.write( "Date: " + new MailDate().toString() + "\r\n");
   out.write( "MIME-Version: 1.0" + "\r\n");
   // The boundary declared here separates the parts written below, and the blank line that follows
   // ends the headers.
   out.write( "Content-Type: multipart/mixed;"+"\r\n");
   out.write( "  boundary=\"FennoVex_Spam_Report_MIME_Part\""+"\r\n");
   out.write( "" + "\r\n");
   out.flush();

   // MIME part for text
   out.write( "This is a multi-part message in MIME format." + "\r\n");
   // The first part is an empty plain-text body.
   out.write( "--FennoVex_Spam_Report_MIME_Part" + "\r\n");
   out.write( "Content-Type: text/plain; charset=us-ascii" + "\r\n");
   out.write( "Content-Transfer-Encoding: 7bit" + "\r\n");
   out.write( "" + "\r\n");
   out.write( "" + "\r\n");

   // RFC822 attached part as reported message
   out.write( "--FennoVex_Spam_Report_MIME_Part" + "\r\n");
   // The second part carries the reported message whole, as an attachment.
   out.write( "Content-Type: message/rfc822" + "\r\n");
   out.write( "Content-Disposition: attachment" + "\r\n");
   out.write( "" +"\r\n");
   out.flush();

   // Include the reported message
   out.write(messageData);
   out.write( "" + "\r\n");

   // End of MIME part
   out.write( "--FennoVex_Spam_Report_MIME_Part--" + "\r\n");
   out.write( "" + "\r\n");

   // End of DATA command
   out.write( "." + "\r\n");
   out.flush();
   response = in.readLine();
   Logger.debug("SMTP server response : <DATA> end " + response);
   if (! response.startsWith("2")) {
      in.close();
      out.close();
      client.close();
      return ;
   }

   // QUIT command
   try {
      // Once the message is accepted, a failing QUIT is only logged.
      out.write( "QUIT" + "\r\n");
      out.flush();
      response = in.readLine();
      Logger.debug("SMTP server response : <QUIT> " + response);
   }
   catch(Exception exc) {
      Logger.println(exc);
   }
   in.close();
   out.close();
   client.close();
   return ;
}


}
