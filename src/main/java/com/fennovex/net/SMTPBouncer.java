/*
 * Sends a "user unknown" delivery-failure notice for one message directly to its sender's mail
 * exchangers over SMTP port 25. run() first calls checkSender, which fills the sender, domain,
 * local user and mail-host fields that bounceMessage then reads, so that order is required.
 * Between RCPT and DATA, the original message is fetched with a fresh POP3, APOP or IMAP client,
 * deleted from the mailbox, removed from the context's message table and quoted in the notice.
 * Start and end notifications are posted around the attempt only when the sender check passes, and
 * the context is saved afterwards.
 */
package com.fennovex.net;

import com.fennovex.Account;
import com.fennovex.Message;
import com.fennovex.util.Logger;
import com.fennovex.util.MailDate;
import com.fennovex.util.NotificationCenter;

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
 * Bounces a message back to its sender with a "user unknown" delivery
 * failure notice, sent directly to the sender's MX servers. Runs in its
 * own thread.
 */
public class SMTPBouncer implements Runnable {


	/**
	 * Posted to the default notification center with the account as the object.
	 */
	public static final String BounceStartNotification = "MailBounceStart";
	public static final String BounceEndNotification = "MailBounceEnd";

	// We need an account to connect to
	protected Account acct = null;
	// We need one message to bounce
	protected Message msg = null;
	// The user of the mailbox
	protected String localSender = null;
	/**
	 * Part after the "@" of the message's user address; stays null when that address has no "@",
	 * in which case MAIL FROM uses the host name.
	 */
	protected String localDomain = null;
	// The sender of the message
	protected String sender = null;
	/**
	 * Sender's domain, taken from after the "@" up to any ">"; used for the MX lookup and the RCPT
	 * address.
	 */
	private String domain = null;
	/**
	 * MX hosts from the resolver, tried in order by bounceMessage.
	 */
	private Vector mailHosts = null;

	public SMTPBouncer(Account account, Message message) {
		acct = account;
		msg = message;
	}

	public void run() {
		// An unusable sender or missing MX ends the run before any notification is posted.
		if (!checkSender(msg)) return;
        notifyBounce(BounceStartNotification,acct);
	
		try {
			bounceMessage(acct,msg);
		} catch (Exception exc) {
			Logger.info("Can't bounce the message back to sender!");
			Logger.println(exc);
		}
		try {
			acct.context.save();
		} catch (IOException ioe) {}
		notifyBounce(BounceEndNotification,acct);
	}

	protected void notifyBounce(String notificationName, Account acct) {
		NotificationCenter.defaultCenter().postNotification(notificationName,acct);
	}

	protected boolean checkSender(Message msg) {
		SimpleResolver resolver = null;
		try {
			resolver = new SimpleResolver();
		} catch (UnknownHostException uhe) {
			Logger.error("Can't get a DNS resolver!");
			return false;
		}
		// From possible validity to certain invalidity
		String header = "";
		if ((msg.returnPath != null) && (!msg.returnPath.equals("")))
			header = msg.returnPath;
		else if ((msg.replyTo != null) && (!msg.replyTo.equals("")))
			header = msg.replyTo;
		else
			header = msg.from;

		if (header == null)  return false;
		if (	(header.indexOf("bounce")   >= 0) ||
				(header.indexOf("noreply")  >= 0) ||
				(header.indexOf("nospam")   >= 0) )
			return false;

		int beginSender = 0;
		// Only a "<" after position 0 triggers the cut; a leading "<" is removed later by the
		// lastIndexOf step.
		if ((beginSender = header.indexOf("<")) > 0) {
			header = header.substring(beginSender);
		}
		
		if (header.indexOf("@") < 1) return false;

		// Only the first two tokens are used, so "a@b@c" gives domain "b".
		StringTokenizer st = new StringTokenizer(header,"@");
		String beforeAt = st.nextToken();
		// An address ending with "@" has no domain to bounce to
		if (!st.hasMoreTokens()) return false;
		String afterAt = st.nextToken();

		beginSender = beforeAt.lastIndexOf("<");
		if (beginSender < 0)
			sender = beforeAt;
		else
			sender = beforeAt.substring(beginSender+1);

		int endDomain = afterAt.indexOf(">");
		if (endDomain < 0)
			domain = afterAt;
		else
			domain = afterAt.substring(0,endDomain);

		// Sender and domain are written into SMTP command lines, where a CR or LF would split the
		// command.
		if (hasControlChars(sender) || hasControlChars(domain)) {
			Logger.info("Sender address contains invalid characters!");
			return false;
		}

		// An "@" at position 0 leaves localSender empty; with no "@" both local fields stay null.
		if ((endDomain = msg.userAddress.indexOf("@")) > -1) {
			if (endDomain > 0)
				localSender = msg.userAddress.substring(0,endDomain);
			else
				localSender = new String("");
			localDomain = msg.userAddress.substring(endDomain+1);
		}

		mailHosts = resolver.getMXRecords(domain);
		if (mailHosts == null || mailHosts.isEmpty()) {
			Logger.info("No MX server found to check address!");
			return false;
		}

		return true;
	}


	/**
	 * True for any character below space or DEL.
	 */
	private static boolean hasControlChars(String value) {
		for (int ii=0; ii<value.length(); ii++) {
			char c = value.charAt(ii);
			if ((c < 0x20) || (c == 0x7f)) return true;
		}
		return false;
	}

	/**
	 * Synchronized on this bouncer; the protocol is chosen by the prefix of the account type. The
	 * message is found by scanning the ids; if none matches, the loop stops at ids.length and
	 * message number ids.length+1 is requested.
	 */
	protected synchronized String getMessageData(Account acct, String msgId) throws MailClientException {
		String toReturn = null;
		String[] ids = null;

		// Client BEGIN
		MailClient client;
		if (acct.type.startsWith("POP"))
			client = new POP3Client(acct.context,false);
		else if (acct.type.startsWith("APOP"))
			client = new POP3Client(acct.context,true);
		else if (acct.type.startsWith("IMAP"))
			client = new IMAP4Client(acct.context);
		else
			throw new MailClientException("Protocol "+acct.type+" not supported");
		client.connect(acct,acct.port);
		client.setPassword(acct.password);
		ids = client.getMessageIds();
		int ii=0;
		for (ii=0; (ii<ids.length) && (!ids[ii].equals(msgId)); ii++);
		// Server message numbers are 1-based, so index 0 is message 1.
		toReturn = client.getMessage(ii+1);
		client.delete(ii+1);
		acct.context.messages.remove(msgId);
		client.close();
		// Client END

		try {
			acct.context.save();
		} catch (IOException ioe) {}

		return toReturn;
	}

	private void bounceMessage(Account acct, Message msg) throws IOException {

		Socket client = null;
		String messageData=null;
		String localhost;
	
		try {
			localhost = InetAddress.getLocalHost().getHostName();
		} catch (java.net.UnknownHostException uhe) {
			localhost = "localhost";
		}

		// The account must be free and have a password, because getMessageData logs in with it.
		if (acct.locked || (acct.password == null)) return;

		// Open the connection to the server
		int ii = 0;
		String presentHost;
		// Stops at the first host that accepts a connection; ii then stays below the host count.
		for (ii=0; ii<mailHosts.size(); ii++) {
			presentHost = (String) mailHosts.elementAt(ii);
			try {
				client = new Socket(presentHost,25);
				Logger.info("Connected to "+presentHost);
				break;
			} catch (Exception exc) {
				Logger.info("Can't connect to "+presentHost);
			}
		}
		if ((ii >= mailHosts.size()) || (client == null)) {
			Logger.info("Can't connect to any of "+domain+" MX servers!");
			return;
		}
	
		// Start the SMTP transaction
		BufferedReader in;
 		BufferedWriter out;
		String response;

		try {
			// Each readLine waits at most 30 seconds; a timeout throws out of this method to
			// run(), which logs it.
			client.setSoTimeout(30000);
			in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));
		} catch (Exception exc) {
			Logger.println(exc);
			return;
		}

		// Read greeting
		response = in.readLine();
		Logger.debug("SMTP server response : <Greeting> "+response);
		// Replies are judged by their first digit: 2 for success here, and 3 for the DATA
		// go-ahead.
		if (!response.startsWith("2")) {
			in.close();
			out.close();
			client.close();
			return;
		}

		// HELO localhost
		out.write("HELO "+localhost+"\r\n");
		out.flush();
		response = in.readLine();
		Logger.debug("SMTP server response : <HELO> "+response);
		if (!response.startsWith("2")) {
			in.close();
			out.close();
			client.close();
			return;
		}

		// MAIL FROM : mailer-daemon@domain
		out.write("MAIL FROM: <mailer-daemon@"+((localDomain != null)?localDomain:localhost)+">"+"\r\n");
		out.flush();
		response = in.readLine();
		Logger.debug("SMTP server response : <MAIL> "+response);
		if (!response.startsWith("2")) {
			in.close();
			out.close();
			client.close();
			return;
		}

		// RCPT TO : user@domain.

		out.write("RCPT TO: <"+sender+"@"+domain+">"+"\r\n");
		out.flush();
		response = in.readLine();
		Logger.debug("SMTP server response : <RCPT> "+response);
		if (!response.startsWith("2")) {
			in.close();
			out.close();
			client.close();
			return;
		}

		// Read the message to bounce
	
		if (!acct.locked) {
			// The lock is held during the fetch, so a proxy session's USER for this account is
			// refused meanwhile; if the account is already locked, only a blank line is quoted.
			acct.locked = true;
			try {
				messageData = getMessageData(acct,msg.uniqueId);
			} catch (Exception exc) {
				Logger.error("Can't read the message to bounce!");
				acct.locked = false;
				in.close();
				out.close();
				client.close();
				return;
			}
			acct.locked = false;
		}
		else
			messageData ="\r\n";

		// Send the message to bounce
	
		out.write("DATA\r\n");
		out.flush();
		response = in.readLine();
		Logger.debug("SMTP server response : <DATA> start "+response);
		if (!response.startsWith("3")) {
			in.close();
			out.close();
			client.close();
			return;
		}

		// Header lines are followed by a blank line, which separates them from the notice body.
		out.write("From: <mailer-daemon@"+((localDomain != null)?localDomain:localhost)+">"+"\r\n");
		out.write("To: <"+sender+"@"+domain+">"+"\r\n");
		out.write("Subject: Returned mail: user unknown"+"\r\n");
		out.write("Date: "+new MailDate().toString()+"\r\n");
		out.write("Return-Path: <"+localSender+"@"+localDomain+">"+"\r\n");
		out.write("\r\n");
		out.flush();
		out.write("This message was created automatically by mail delivery software"+"\r\n"+"\r\n");
		out.write("   ----- The following addresses had permanent fatal errors -----"+"\r\n");
		out.write("<"+localSender+"@"+localDomain+">"+"\r\n");
		out.write("   SMTP error from remote mailer after RCPT TO:<"+localSender+"@"+localDomain+">"+"\r\n");
		out.write("   550 <"+localSender+"@"+localDomain+">: User unknown"+"\r\n"+"\r\n");
		out.write("   ----- This is a copy of the message, including all the headers. -----"+"\r\n"+"\r\n");
		out.flush();
	
		// Send the message data and end off the session

		out.write(messageData);
		out.write(".\r\n");
		out.flush();

		response = in.readLine();
		Logger.debug("SMTP server response : <DATA> end "+response);
		if (!response.startsWith("2")) {
			in.close();
			out.close();
			client.close();
			return;
		}

		try {
			// QUIT failures are only logged, since the server has already accepted the message.
			out.write("QUIT\r\n");
			out.flush();
			response = in.readLine();
			Logger.debug("SMTP server response : <QUIT> "+response);
		} catch (Exception exc) {
			Logger.println(exc);
		}

		in.close();
		out.close();
		client.close();

	}



}
