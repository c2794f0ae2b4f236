/*
 * Checks whether a message's sender address exists by asking the sender domain's preferred mail
 * exchanger, without sending any mail. check picks the address to test, splits it into local part
 * and domain, looks up the domain's MX records through SimpleResolver and passes the preferred
 * host to checkUser. checkUser runs an SMTP session up to RCPT TO, with postmaster at the user's
 * domain as envelope sender, and returns true only when the recipient is accepted. Failures along
 * the way, from a missing resolver to a refused command, give false.
 */
package com.fennovex.net;

import com.fennovex.Message;
import com.fennovex.util.Logger;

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
 * Checks if a message sender has a valid e-mail address
 *
 */
public class SMTPChecker {
    /**
    * Checks if sender is valid
    */
    public boolean check(Message msg) {

        SimpleResolver resolver = null;
        try {
            // The resolver is created before the address is parsed, so without a DNS server no
            // address can pass.
            resolver = new SimpleResolver();
        } catch (UnknownHostException e) {
            Logger.error("Can't get a DNS resolver!");
            return false;
        }

        String checkAddress = null;
        // Return-Path is preferred, then Reply-To, then From; empty strings are skipped like
        // nulls.
        if (msg.returnPath != null && !msg.returnPath.equals("")) {
            checkAddress = msg.returnPath;
        } else if (msg.replyTo != null && !msg.replyTo.equals("")) {
            checkAddress = msg.replyTo;
        } else {
            checkAddress = msg.from;
        }

        // With no address there is nothing to check; the next test skips addresses containing
        // bounce, noreply or nospam only in that exact lower case.
        if (checkAddress == null) return false;

        // Skip automated addresses (bounce, noreply, nospam)
        if (checkAddress.indexOf("bounce") >= 0 ||
                checkAddress.indexOf("noreply") >= 0 ||
                checkAddress.indexOf("nospam") >= 0) return false;

        int beginSender;
        if ((beginSender = checkAddress.indexOf("<")) > 0) {
            // keep only the part starting at the angle bracket
            checkAddress = checkAddress.substring(beginSender);
        }

        if (checkAddress.indexOf("@") < 1) return false;
        StringTokenizer st = new StringTokenizer(checkAddress, "@");
        String beforeAt = st.nextToken();
        // an address ending with "@" has no domain to check
        if (!st.hasMoreTokens()) return false;
        String afterAt = st.nextToken();

        String sender = null;
        // Only the text after the last "<" is the local part; anything after a second "@" is
        // ignored.
        beginSender = beforeAt.lastIndexOf("<");
        if (beginSender < 0) {
            sender = beforeAt;
        } else {
            sender = beforeAt.substring(beginSender + 1);
        }

        String domain = null;
        int endDomain = afterAt.indexOf(">");
        if (endDomain < 0) {
            domain = afterAt;
        } else {
            domain = afterAt.substring(0, endDomain);
        }

        String localDomain = null;
        // The user's domain is used for postmaster in MAIL FROM; without an "@" it stays null and
        // checkUser uses the local host name.
        if ((endDomain = msg.userAddress.indexOf("@")) > -1) {
            localDomain = msg.userAddress.substring(endDomain + 1);
        }

        Logger.info(
            new StringBuffer("Checking ")
                .append(sender)
                .append("@")
                .append(domain)
                .append(" with postmaster@")
                .append(localDomain).toString());

        Vector mxRecords = resolver.getMXRecords(domain);
        if (mxRecords != null && !mxRecords.isEmpty()) {
            // check connecting with the mail host
            try {
                // Any exception from the SMTP exchange is logged and the check returns false.
                return checkUser(sender, domain, resolver.getPreferredMXRecord(domain), localDomain);
            } catch (Exception exc) {
                Logger.println(exc);
            }
        } else {
            Logger.info("No MX server found to check address!");
        }

        return false;
    } 

    /**
     * Opens port 25 on mailHost with a 20 second read timeout and sends HELO, MAIL FROM and RCPT
     * TO, needing a 2xx reply to each before the next; the RCPT reply decides the result.
     */
    private boolean checkUser(
        String sender,
        String domain,
        String mailHost,
        String localDomain) throws IOException {

        String localhost = null;
        try {
            localhost = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            localhost = "localhost";
        }

        Socket client = null;
        BufferedReader in = null;
        BufferedWriter out = null;

        try {
            client = new Socket(mailHost, 25);
            client.setSoTimeout(20000);
            in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));
        } catch (Exception e) {
            Logger.info("Can't connect to " + mailHost);
            return false;
        }

        String response = in.readLine();
        Logger.debug("SMTP server response : <Greeting> " + response);

        if (!response.startsWith("2")) {
            in.close();
            out.close();
            client.close();
            return false;
        }
        out.write("HELO " + localhost + "\r\n");
        out.flush();

        response = in.readLine();
        Logger.debug("SMTP server response : <HELO> " + response);

        if (!response.startsWith("2")) {
            in.close();
            out.close();
            client.close();
            return false;
        }
        out.write(
            "MAIL FROM: <postmaster@"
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
            return false;
        }

        out.write("RCPT TO: <" + sender + "@" + domain + ">" + "\r\n");
        out.flush();

        response = in.readLine();
        Logger.debug("SMTP server response : <RCPT> " + response);

        // A 2xx reply to RCPT means the recipient was accepted; the session ends with QUIT and no
        // DATA is sent, and a failed QUIT does not change the result.
        if (response.startsWith("2")) {
            // address is fine
            try {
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
            return true;
        } else {
            in.close();
            out.close();
            client.close();
            return false;
        }
    }
}
