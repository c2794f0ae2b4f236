/*
 * Sends a message as a spam report by mail to the account's report address. run calls checkSender,
 * then notifyBounce with the start name, bounceMessage, a save of the account context, and
 * notifyBounce with the end name; exceptions from sending and saving are caught and logged or
 * ignored. checkSender parses the report address and, only on first use, finds the domain's
 * preferred MX host through SimpleResolver; mailHost and domain are static, so later instances
 * reuse them. bounceMessage talks SMTP to that host and sends the text from getMessageData as a
 * message/rfc822 attachment inside a multipart body.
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

/**
 * Reports a spam message to SpamCop.net
 *
 */

public class SpamCopReporter extends SMTPBouncer {

    /** The name of the report start notification */
    public final static String ReportStartNotification = "SpamCopReportStart";

    /** The name of the report end notification */
    public final static String ReportEndNotification = "SpamCopReportEnd";

    /**
     * Shared by all instances and set only while mailHost is still null, so the first successful
     * lookup fixes both for the rest of the run; sender is parsed again on every call.
     */
    private static String domain = null;
    private static String mailHost = null;

    public SpamCopReporter(Account a, Message m) {
        super(a, m);
    }

    public void run() {
        // Returns before any notification when no report address or mail host is available.
        if (!checkSender(msg)) return;

        notifyBounce(ReportStartNotification, acct);
        try {
            bounceMessage(acct, msg);
        } catch (Exception exc) {
            Logger.info("Can't report the message to SpamCop service!");
            Logger.println(exc);
        }

        try {
            // Saved whether or not the report was sent; a failed save is ignored.
            acct.context.save();
        } catch (IOException e) {}

        notifyBounce(ReportEndNotification, acct);
    }

    /**
     * Splits the user's own address into localSender and localDomain for the MAIL FROM line, then
     * parses the report address; returns true only when that address has "@" at index 2 or later
     * and a mail host is known.
     */
    protected boolean checkSender(Message msg) {

        String checkAddress = null;
        int endDomain;

        if ((endDomain = msg.userAddress.indexOf("@")) > -1) {
            if (endDomain > 0) {
                localSender = msg.userAddress.substring(0, endDomain);
            } else {
                // An address starting with "@" gives an empty local part.
                localSender = new String("");
            }
            localDomain = msg.userAddress.substring(endDomain + 1);
        }
        checkAddress = acct.spamCopAddress;

        if (checkAddress != null && checkAddress.indexOf("@") >= 2) {
            int beginSender;
            if ((beginSender = checkAddress.indexOf("<")) > 0) {
                checkAddress = checkAddress.substring(beginSender);
            }

            StringTokenizer st = new StringTokenizer(checkAddress, "@");
            String beforeAt = st.nextToken();

            beginSender = beforeAt.lastIndexOf("<");
            if (beginSender < 0) {
                sender = beforeAt;
            } else {
                sender = beforeAt.substring(beginSender + 1);
            }

            // The MX lookup runs only the first time; later calls keep the cached host and domain.
            if (mailHost == null) {
                String afterAt = st.nextToken();
                endDomain = afterAt.indexOf(">");
                if (endDomain < 0) {
                    domain = afterAt;
                } else {
                    domain = afterAt.substring(0, endDomain);
                }

                SimpleResolver resolver = null;
                try {
                    resolver = new SimpleResolver();
                } catch (UnknownHostException e) {
                    Logger.error("Can't get a DNS resolver!");
                    return false;
                }

                // getMXRecords returns null when the query fails, so null and empty both mean no
                // host.
                Vector mxRecords = resolver.getMXRecords(domain);
                if (mxRecords != null && !mxRecords.isEmpty()) {
                    // Picks the lowest-preference record from the list just fetched.
                    mailHost = resolver.getPreferredMXRecord(domain);
                } else {
                    Logger.info("No MX server found to check address!");
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Send a message to SpamCop.
     */
    private void bounceMessage(Account acct, Message msg) throws IOException {
        String messageData = null;

        String localhost = null;
        try {
            localhost = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            localhost = "localhost";
        }

        // A locked account, or one without a password, gets no report; this check comes before any
        // connection is opened.
        if (acct.locked || acct.password == null) return;

        Socket client = null;
        BufferedReader in = null;
        BufferedWriter out = null;

        try {
            // Port 25 with a 30 second read timeout; a connect failure is logged and the report is
            // dropped.
            client = new Socket(mailHost, 25);
            client.setSoTimeout(30000);
            in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));
        } catch (Exception e) {
            Logger.info("Can't connect to " + mailHost);
            return;
        }

        String response = in.readLine();
        Logger.debug("SMTP server response : <Greeting> " + response);

        // Each step reads one reply line and goes on only on a 2xx code; otherwise the streams and
        // socket are closed and the method returns without an error.
        if (!response.startsWith("2")) {
            in.close();
            out.close();
            client.close();
            return;
        }
        out.write("HELO " + localhost + "\r\n");
        out.flush();

        response = in.readLine();
        Logger.debug("SMTP server response : <HELO> " + response);

        if (!response.startsWith("2")) {
            in.close();
            out.close();
            client.close();
            return;
        }
        // The envelope sender is the user's own address, with the local host name used when no
        // domain was found.
        out.write(
            "MAIL FROM: <"
                + localSender
                + "@"
                + (localDomain != null ? localDomain : localhost)
                + ">"
                + "\r\n");
        out.flush();

        response = in.readLine();
        Logger.debug("SMTP server response : <MAIL> " + response);

        if (!response.startsWith("2")) {
            in.close();
            out.close();
            client.close();
            return;
        }

        out.write(
            "RCPT TO: <" + sender + "@" + domain + ">" + "\r\n");
        out.flush();

        response = in.readLine();
        Logger.debug("SMTP server response : <RCPT> " + response);

        if (!response.startsWith("2")) {
            in.close();
            out.close();
            client.close();
            return;
        }

        // The account is locked while the message text is read and unlocked on success and on
        // failure; if it was locked since the check above, a bare line break is attached instead.
        if (!acct.locked) {
            acct.locked = true;
            try {
                messageData = getMessageData(acct, msg.uniqueId);
            } catch (Exception e) {
                Logger.error("Can't read the message to bounce!");
                acct.locked = false;
                in.close();
                out.close();
                client.close();
                return;
            }
            acct.locked = false;
        } else {
            messageData = "\r\n";
        }

        out.write("DATA\r\n");
        out.flush();

        response = in.readLine();
        Logger.debug("SMTP server response : <DATA> start " + response);

        // DATA must be answered with a 3xx code, the go-ahead to send the body.
        if (!response.startsWith("3")) {
            in.close();
            out.close();
            client.close();
            return;
        }

        // send the headers
        out.write(
            "From: <"
                + localSender
                + "@"
                + (localDomain != null ? localDomain : localhost)
                + ">"
                + "\r\n");

        out.write("To: <" + sender + "@" + domain + ">" + "\r\n");

        out.write("Subject: Spam report\r\n");
        out.write("Date: " + new MailDate().toString() + "\r\n");
        out.write("MIME-Version: 1.0\r\n");
        // Multipart body with a fixed boundary: an empty text part, then the message as a
        // message/rfc822 attachment, then the closing boundary.
        out.write("Content-Type: multipart/mixed;\r\n");
        out.write("  boundary=\"FennoVex_Spam_Report_MIME_Part\"\r\n");
        out.write("\r\n");

        out.flush();

        // set the message text
        out.write("This is a multi-part message in MIME format.\r\n");
        out.write("--FennoVex_Spam_Report_MIME_Part\r\n");
        out.write("Content-Type: text/plain; charset=us-ascii\r\n");
        out.write("Content-Transfer-Encoding: 7bit\r\n");
        out.write("\r\n");
        out.write("\r\n");

        // set the attachment with the original message
        out.write("--FennoVex_Spam_Report_MIME_Part\r\n");
        out.write("Content-Type: message/rfc822\r\n");
        out.write("Content-Disposition: attachment\r\n");
        out.write("\r\n");
        out.flush();

        // Written as returned by getMessageData, followed by a line break so the closing boundary
        // starts a new line.
        out.write(messageData);

        out.write("\r\n");

        out.write("--FennoVex_Spam_Report_MIME_Part--\r\n");
        out.write("\r\n");
        // A line holding a single dot ends the SMTP data; a 2xx reply confirms the server accepted
        // it.
        out.write(".\r\n");
        out.flush();

        response = in.readLine();
        Logger.debug("SMTP server response : <DATA> end " + response);
        if (!response.startsWith("2")) {
            in.close();
            out.close();
            client.close();
            return;
        }

        try {
            // QUIT failures are only logged, since the report has already been accepted.
            out.write("QUIT" + "\r\n");
            out.flush();
            response = in.readLine();
            Logger.debug("SMTP server response : <QUIT> " + response);
        } catch (Exception exc) {
            Logger.println(exc);
        }

        in.close();
        out.close();
        client.close();
        return;
    }
}
