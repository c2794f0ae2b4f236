/*
 * Reads mail from one mailbox over IMAP and sits behind the MailClient interface. Calls must come
 * in order. First connect opens the socket and checks the greeting. Then setPassword logs in,
 * selects INBOX and records the message count from the EXISTS reply. The fetch, store and count
 * methods follow, and close comes last. Each command carries a fresh tag held in commandID. The
 * client reads reply lines into the shared response field until a line starts with that tag, and
 * the command succeeds only if that line continues with " OK". The mode field gates every mailbox
 * operation on TRANSACTION_MODE.
 */
package com.fennovex.net;

import com.fennovex.Account;
import com.fennovex.Context;
import com.fennovex.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
 * IMAP4 client functions.
 */
public class IMAP4Client implements MailClient {
	
	/**
	 * Becomes TRANSACTION_MODE only after both LOGIN and SELECT succeed. The mailbox methods and
	 * counters refuse to run in any other mode.
	 */
	public int mode = GREETING_MODE;
	
	public Context context = null;
	
	public Account account = null;
	
	protected static int CHUNK_SIZE = 32768;
	
	protected Socket client;
	
	protected BufferedReader in;
	
	protected BufferedWriter out;
	
	/**
	 * Starts at 1, so the first command is tagged A001.
	 */
	protected int cmdNumber = 1;
	
	/**
	 * Tag of the most recent command. Each read loop watches for it to find the tagged completion
	 * line among the untagged "*" lines.
	 */
	protected String commandID = "";
	
	/**
	 * Pads the counter to at least three digits, so 7 becomes "007". From 1000 on, the full number
	 * is written, e.g. "A1000".
	 */
	protected DecimalFormat cmdFormat = new DecimalFormat("000");
	
	/**
	 * The last line read from the server, usually the tagged completion line. readResponse exposes
	 * it and the OK checks test it.
	 */
	private String response;
	
	/**
	 * Starts as the EXISTS count from SELECT. delete lowers it by one per call.
	 */
	private int messageCount = 0;
	
	/**
	 * The EXISTS count from SELECT, never changed afterwards. It sizes the arrays filled by the
	 * FETCH 1:* calls.
	 */
	private int maxMessageCount = 0;
	
	/**
	 * -1 means not yet computed. getMboxSize computes it once and caches it.
	 */
	private int mboxSize = -1;
	
	/**
	 * Only stores the context; nothing touches the network until connect.
	 */
	public IMAP4Client(Context ctxt) {
		context = ctxt;
	}
	
	/**
	 * Make a tag to prefix each command
	 * sent to the IMAP server.
	 */
	protected String nextCommandID() {
		// Post-increment: with cmdNumber 1 this returns "A001" and leaves the counter at 2.
		commandID = new StringBuffer("A")
			.append(cmdFormat.format(cmdNumber++)).toString();
		
		return commandID;
	}
	
	/**
	 * Encode a value as an IMAP quoted string.
	 */
	private static String quoteString(String value) throws MailClientException {
		// Null becomes the text "null" rather than failing here.
		String s = String.valueOf(value);
		StringBuffer buf = new StringBuffer("\"");
		for (int ii = 0; ii < s.length(); ii++) {
			char c = s.charAt(ii);
			// CR or LF would end the LOGIN line early, so these characters are rejected before
			// anything is sent.
			if (c == '\r' || c == '\n' || c == '\0') {
				throw new MailClientException(
					"Invalid character in login credentials");
			}
			// Backslash and double quote get a backslash in front, so a"b\ is sent as "a\"b\\".
			if (c == '"' || c == '\\') {
				buf.append('\\');
			}
			buf.append(c);
		}
		return buf.append('"').toString();
	}
	
	/**
	 * Log the exception and rethrow it as a MailClientException.
	 */
	protected void logAndConvert(Exception ex) throws MailClientException {
		// The full exception goes to the log, but only its message reaches the caller. This method
		// never returns normally.
		Logger.println(ex);
		throw new MailClientException(ex.getMessage());
	} 
	
	public void connect(Account account, int port) 
			throws MailClientException {
		
		try {
			client = new Socket(account.server, port);
			
			in = new BufferedReader(
				new InputStreamReader(client.getInputStream()));
			
			out = new BufferedWriter(
				new OutputStreamWriter(client.getOutputStream()));
			
			Logger.debug(new StringBuffer("IMAP4 ").append(account.server)
				.append(" connected").toString());
			
			mode = GREETING_MODE;
			
			// This 30-second read timeout applies to every later readLine on this socket. A
			// stalled server raises an exception that the catch blocks turn into
			// MailClientException.
			client.setSoTimeout(30000);
			response = in.readLine();
			// readLine gives null at end of stream, meaning the server closed before sending a
			// greeting.
			if (response == null) {
				// Closed before the greeting
				throw new EOFException(new StringBuffer("Connection closed by ")
					.append(account.server).toString());
			}
			
			Logger.debug(new StringBuffer("IMAP4 ").append(account.server)
				.append(" response : <Greeting> ").append(response).toString());
		} catch (ConnectException connExc) {
			Logger.info(new StringBuffer("Connection with ")
				.append(account.server).append(" is down").toString());
			throw new MailClientException(
				new StringBuffer("Can't connect to ")
					.append(account.server).toString());
		} catch (Exception ex) {
			Logger.println(ex);
			throw new MailClientException(
				new StringBuffer("Can't connect to ")
					.append(account.server).toString());
		}
       
		// The account is kept only when the greeting starts with "* OK". Any other greeting is
		// thrown back with the server's own text.
		if (response.startsWith("* OK")) {
			this.account = account;
		} else {
			throw new MailClientException(response);
		}
	}
	
	public void setPassword(String pass) throws MailClientException {
		// Set before anything is sent, so a failed login or select leaves the client out of
		// TRANSACTION_MODE.
		mode = AUTHORIZATION_MODE;
		
		try {
			// Both values are quoted before the write, so bad characters fail without sending
			// anything.
			String quotedUser = quoteString(account.user);
			String quotedPass = quoteString(pass);
			out.write(
				new StringBuffer(nextCommandID())
					.append(" LOGIN ")
					.append(quotedUser)
					.append(" ")
					.append(quotedPass)
					.append(NET_TERM)
					.toString());
			out.flush();
		
			response = in.readLine();
			
			Logger.debug(new StringBuffer("IMAP4 ")
				.append(account.server)
				.append(" response : <LOGIN> ")
				.append(response).toString());
			
			// Only the single line after LOGIN is examined. Success needs the tag plus " OK", e.g.
			// "A001 OK ...".
			if (!response.startsWith(
					new StringBuffer(commandID).append(" OK").toString())) {
				throw new MailClientException(response);
			}
        
			out.write(
				new StringBuffer(nextCommandID())
					.append(" SELECT INBOX")
					.append(NET_TERM)
					.toString());
			out.flush();
		
			// Untagged lines are read until the tagged reply. A line like "* 12 EXISTS" yields 12
			// from its second token for both counters.
			while (true) {
				response = in.readLine();
				if (response.endsWith("EXISTS")) {
					StringTokenizer tok = new StringTokenizer(response);
					tok.nextToken();
					messageCount = Integer.parseInt(tok.nextToken());
					maxMessageCount = messageCount;
				}
				if (response.startsWith(commandID)) {
					break;
				}
			}
			
			Logger.debug(new StringBuffer("IMAP4 ")
				.append(account.server)
				.append(" response : <SELECT INBOX> ")
				.append(response).toString());
			
			if (!response.startsWith(
					new StringBuffer(commandID).append(" OK").toString())) {
				throw new MailClientException(response);
			}
			
			mode = TRANSACTION_MODE;
		} catch (MailClientException ex) {
			// Rethrown unchanged so the server's reply text is kept. Other exceptions go through
			// logAndConvert.
			throw ex;
		} catch (Exception ex) {
			logAndConvert(ex);
		}
	}
	
	public int getMessageCount() throws MailClientException {
		if (mode == TRANSACTION_MODE) {
			return messageCount;
		} else {
			throw new MailClientException(
				"Must authorize the user before this call");
		}
	}
	
	public int getMaxMessageCount() throws MailClientException {
		if (mode == TRANSACTION_MODE) {
			return this.maxMessageCount;
		} else {
			throw new MailClientException(
				"Must authorize the user before this call");
		}
	}
	
	public int getMboxSize() throws MailClientException {
		if (mode == TRANSACTION_MODE) {
			// The first call fetches every size and sums them. Later calls return the cached sum,
			// which delete does not reset.
			if (mboxSize == -1) {
				int[] sizes = getMessageSizes();
			
				mboxSize = 0;
				for (int ii = 0; ii < sizes.length; ii++) {
					mboxSize += sizes[ii];
				}
			}
			
			return mboxSize;
		} else {
			throw new MailClientException(
				"Must authorize the user before this call");
		}
	}
	
	public int[] getMessageSizes() throws MailClientException {
		if (mode != TRANSACTION_MODE) {
			throw new MailClientException(
				"Must authorize the user before this call");
		}
		
		int i = 0;
		
		// FETCH 1:* lists the messages marked deleted too, until they are expunged
		int[] toReturn = new int[maxMessageCount];
        
		try {
			// Untagged lines are collected until the tagged one. A line like "* 3 FETCH
			// (RFC822.SIZE 2048)" is cut before its last ")", and its last token, 2048, fills the
			// next array slot in reply order.
			out.write(
				new StringBuffer(nextCommandID())
					.append(" FETCH 1:* RFC822.SIZE")
					.append(NET_TERM)
					.toString());
			out.flush();
			
			while (true) {
				response = in.readLine();
				if (response.startsWith(commandID)) {
					break;
				}
				String str = response.substring(
					0, response.lastIndexOf(")"));
				
				StringTokenizer tok = 
					new StringTokenizer(str);
				
				while (tok.hasMoreElements()) {
					str = tok.nextToken();
				}
				
				toReturn[i] = Integer.parseInt(str);
				
				i++;
			}
		} catch (Exception ex) {
			// Cleared before logAndConvert, which always throws.
			toReturn = null;
			logAndConvert(ex);
		}
		
		// Reached after the loop; the OK check uses the tagged line left in response.
		if (!response.startsWith(
				new StringBuffer(commandID).append(" OK").toString())) {
			toReturn = null;
			throw new MailClientException(response);
		}
		
		return toReturn;
	}
	
	public String[] getMessageIds() throws MailClientException {
		if (mode != TRANSACTION_MODE) {
			throw new MailClientException(
				"Must authorize the user before this call");
		}
		
		int i = 0;
		
		// FETCH 1:* lists the messages marked deleted too, until they are expunged
		String[] toReturn = new String[maxMessageCount];
		
		try {
			// Parsed like the sizes: "* 3 FETCH (UID 517)" gives "517" as the id for the next
			// slot.
			out.write(
				new StringBuffer(nextCommandID())
					.append(" FETCH 1:* UID")
					.append(NET_TERM)
					.toString());
			out.flush();
			
			while (true) {
				response = in.readLine();
				if (response.startsWith(commandID)) {
					Logger.debug(new StringBuffer("IMAP4 ")
						.append(account.server)
						.append(" response : <FETCH UID> ")
						.append(response).toString());
					break;
				}
				
				String str = response.substring(
					0, response.lastIndexOf(")"));
				StringTokenizer tok = new StringTokenizer(str);
				
				while (tok.hasMoreElements()) {
					str = tok.nextToken();
				}
				
				toReturn[i] = str;
				
				i++;
			}
	    } catch (Exception ex) {
			logAndConvert(ex);
		}
		
		if (!response.startsWith(
				new StringBuffer(commandID).append(" OK").toString())) {
			throw new MailClientException(response);
		}
		
		return toReturn;
	}
	
    public String getMessageHeaders(int message) 
    		throws MailClientException {
    	
		// Header lines are joined with CRLF after each one. With no usable lines, an empty string
		// is returned.
		String toReturn = "";
		
		if (mode != TRANSACTION_MODE) {
			throw new MailClientException(
				"Must authorize the user before this call");
		}
		
		try {
			out.write(
				new StringBuffer(nextCommandID())
					.append(" FETCH ")
					.append(message)
					.append(" RFC822.HEADER")
					.append(NET_TERM)
					.toString());
			out.flush();
			
			while (true) {
				boolean firstLine = true;
				
				response = in.readLine();
				
				// Lines starting with "*", such as the untagged FETCH line that opens the reply,
				// are not copied.
				if (response.startsWith("*") && firstLine) {
					firstLine = false;
					continue;
				}
				
				if (response.startsWith(commandID)) {
					 Logger.debug(new StringBuffer("IMAP4 ")
						.append(account.server)
						.append(" response : <FETCH HEADER> ")
						.append(response).toString());
					break;
				}
				
				// A line that is only ")" closes the FETCH response and is left out.
				if (!response.equals(")")) {
					toReturn = new StringBuffer(toReturn)
						.append(response).append(NET_TERM).toString();
				}
			}
		} catch (Exception ex) {
			logAndConvert(ex);
		}
		
		if (!response.startsWith(
				new StringBuffer(commandID).append(" OK").toString())) {
			throw new MailClientException(response);
		}
		
		return toReturn;
	}
	
	public void getMessageToStream(int message, BufferedWriter os) 
			throws MailClientException {
		
		if (mode != TRANSACTION_MODE) {
			throw new MailClientException(
				"Error : must be in transaction mode for this call");
		}

		try {
			out.write(
				new StringBuffer(nextCommandID())
					.append(" FETCH ")
					.append(message)
					.append(" BODY[]")
					.append(NET_TERM)
					.toString());
			out.flush();
			
			// The first reply line, the untagged FETCH line announcing the body, is read and
			// dropped.
			String str = in.readLine();
			
			while (true) {
				str = in.readLine();
				if (str.startsWith(commandID)) {
					response = str;
					Logger.debug(new StringBuffer("IMAP4 ")
						.append(account.server)
						.append(" response : <FETCH BODY> ")
						.append(response).toString());
					break;
				}

				// A line that is exactly "." is written as "..".
				if (str.equals(".")) {
					str = new StringBuffer(str).append(".").toString();
				}
				
				// The closing ")" of the FETCH response is not copied. Every other line goes to os
				// with CRLF appended.
				if (!str.equals(")")) {
					os.write(new StringBuffer(str).append(NET_TERM)
						.toString());
				}
			}
		} catch (Exception ex) {
			logAndConvert(ex);
		}
		
		if (!response.startsWith(
				new StringBuffer(commandID).append(" OK").toString())) {
			throw new MailClientException(response);
		}
	}
	
    /**
     * Same reading loop as getMessageToStream, but the lines are collected into a String.
     */
    public String getMessage(int message) 
    		throws MailClientException {
    	
		String toReturn = "";
		
		if (mode != TRANSACTION_MODE) {
	    	throw new MailClientException(
	    		"Error : must be in transaction mode for this call");
		}

		try {
			out.write(
				new StringBuffer(nextCommandID())
					.append(" FETCH ")
					.append(message)
					.append(" BODY[]")
					.append(NET_TERM)
					.toString());
			out.flush();
			
			String str = in.readLine();
			
			while (true) {
				str = in.readLine();
				if (str.startsWith(commandID)) {
					response = str;
					Logger.debug(new StringBuffer("IMAP4 ")
						.append(account.server)
						.append(" response : <FETCH BODY> ")
						.append(response).toString());
					break;
				}
				
				if (str.equals(".")) {
					str = new StringBuffer(str).append(".").toString();
				}
				
				if (!str.equals(")")) {
					toReturn = new StringBuffer(toReturn)
						.append(str).append(NET_TERM).toString();
				}
			}
		} catch (Exception ex) {
			logAndConvert(ex);
		}
		
		if (!response.startsWith(
				new StringBuffer(commandID).append(" OK").toString())) {
			throw new MailClientException(response);
		}
		
		return toReturn;
	}
    
    public void delete(int message) 
    		throws MailClientException {
    	
		if (mode != TRANSACTION_MODE) {
			throw new MailClientException(
				"Error : must be in transaction mode for this call");
		}

		try {
			out.write(
				new StringBuffer(nextCommandID())
					.append(" STORE ")
					.append(message)
					.append(" +FLAGS (\\Deleted)")
					.append(NET_TERM)
					.toString());
			out.flush();
			
			// Untagged replies such as FETCH flag updates are read and ignored until the tagged
			// line.
			do {
				response = in.readLine();
			} while (!response.startsWith(commandID));
			
			Logger.debug(new StringBuffer("IMAP4 ")
				.append(account.server)
				.append(" response : <STORE +Deleted> ")
				.append(response).toString());
		
			// Lowered as soon as the tagged line arrives; the OK check follows. maxMessageCount
			// stays as it was, so message numbers keep matching the FETCH arrays.
			messageCount--;
		} catch (Exception ex) {
			logAndConvert(ex);
		}
		
		if (!response.startsWith(
				new StringBuffer(commandID).append(" OK").toString())) {
			throw new MailClientException(response);
		}
		
	}

    public void undelete() throws MailClientException {
		if (mode != TRANSACTION_MODE) {
			throw new MailClientException(
				"Error : must be in transaction mode for this call");
		}

		try {
			out.write(
				new StringBuffer(nextCommandID())
					.append(" STORE 1:* -FLAGS (\\Deleted)")
					.append(NET_TERM)
					.toString());
			out.flush();
			
			do {
				response = in.readLine();
			} while (!response.startsWith(commandID));
			
			Logger.debug(new StringBuffer("IMAP4 ")
				.append(account.server)
				.append(" response : <STORE -Deleted> ")
				.append(response).toString());
		} catch (Exception ex) {
			logAndConvert(ex);
		}
		
		if (!response.startsWith(
				new StringBuffer(commandID).append(" OK").toString())) {
			throw new MailClientException(response);
		}
	}
	
	public void close() throws MailClientException {
		try {
			// A null socket means never connected or already closed. In that case nothing is sent,
			// and the final check only sees the stored response.
			if (client != null) {
				// EXPUNGE goes before LOGOUT so messages flagged by delete are removed for good.
				out.write(
					new StringBuffer(nextCommandID())
						.append(" EXPUNGE")
						.append(NET_TERM)
						.toString());
				out.flush();

				do {
					response = in.readLine();
				} while (!response.startsWith(commandID));
				
				Logger.debug(new StringBuffer("IMAP4 ")
					.append(account.server)
					.append(" response : <EXPUNGE> ")
					.append(response).toString());
					
				out.write(
					new StringBuffer(nextCommandID())
						.append(" LOGOUT")
						.append(NET_TERM)
						.toString());
				out.flush();
				
				do {
					response = in.readLine();
				} while (!response.startsWith(commandID));
				
				Logger.debug(new StringBuffer("IMAP4 ")
					.append(account.server)
					.append(" response : <LOGOUT> ")
					.append(response).toString());
				
				// Streams and socket are closed and client cleared, so a second close sends
				// nothing.
				in.close();
				out.close();
				
				client.close();
				client = null;
			}
		} catch (Exception ex) {
			logAndConvert(ex);
		}
		
		// No response when no server ever answered
		if (response != null && !response.startsWith(
				new StringBuffer(commandID).append(" OK").toString())) {
			throw new MailClientException(response);
		}
	}
	
	/**
	 * Returns the stored line: the greeting, or the tagged completion line of the latest command.
	 */
	public String readResponse() {
		return response;
	}
	
	public int getMode() {
		return mode;
	}
}
