/*
 * Speaks the IMAP4 protocol over a plain socket to count, read, flag and remove messages in a
 * server's INBOX. connect reads the greeting; setPassword logs in, selects INBOX and records the
 * message count; the fetch and store methods then run; close expunges and logs out. Every command
 * gets a fresh tag in commandID, and each reply loop reads lines until one starts with that tag,
 * leaving it in response to be checked for "<tag> OK". mode gates the calls: the count, fetch and
 * store methods throw unless setPassword has reached TRANSACTION_MODE, so connect, then
 * setPassword, must come first.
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
 * <b>Handles basic IMAP4 client session</b>
 *
 */
public class IMAP4Client implements MailClient {
	
	// 1 = authorization, 2 = logging in, 3 = transaction
	public int mode = GREETING_MODE;
	public Context context = null;
	/**
	 * Set only at the end of connect, after an OK greeting; setPassword reads its user, and later
	 * calls read its server for logging.
	 */
	public Account account = null;
	protected static int CHUNK_SIZE = 32768;
	
	// socket
	protected Socket client;
	/**
	 * Server replies are read one line at a time through readLine, which strips the line
	 * terminator.
	 */
	protected BufferedReader in;
	protected BufferedWriter out;
	
	// response
	protected int cmdNumber = 1;
	/**
	 * Tag of the most recently sent command; reply loops stop at the first line starting with it.
	 */
	protected String commandID = "";
	/**
	 * Pads the counter to at least three digits, so the tags run A001, A002 and so on, and reach
	 * A1000 after A999.
	 */
	protected DecimalFormat cmdFormat = new DecimalFormat("000");
	/**
	 * Last line read from the server; after a completed command it holds the tagged status line.
	 */
	private String response;
	/**
	 * Starts at the EXISTS count from SELECT and drops by one on each delete call, while
	 * maxMessageCount keeps the SELECT count and sizes the arrays of the FETCH 1:* methods.
	 */
	private int messageCount = 0;
	private int maxMessageCount = 0;
	/**
	 * -1 means not yet computed; getMboxSize fills it once and then returns the cached total.
	 */
	private int mboxSize = 0;
	
	public IMAP4Client(Context ctxt) {
		context = ctxt;
		mboxSize = -1;
	}
	
	/**
	 * Stores the new tag in commandID as a side effect, so reply loops compare against it; with
	 * cmdNumber 1 it returns A001 and leaves the counter at 2.
	 */
	protected String nextCommandID() {
		commandID = new StringBuffer("A")
			.append(cmdFormat.format(cmdNumber++)).toString();
		return commandID;
	}
	
	// An IMAP quoted string: backslash and double quote are escaped
	private static String quote(String value) {
		// For the input a"b this yields "a\"b" with the surrounding quotes, so spaces or quotes in
		// a user name or password stay one argument.
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
	
	/**
	 * Always throws, so a catch block that calls it ends the method there with only the message
	 * text kept.
	 */
	protected void logAndConvert(Exception ex) throws MailClientException {
		Logger.println(ex);		
		throw new MailClientException(ex.getMessage());
	}
	
	public void connect(Account acct, int port) throws MailClientException {
		try {
			client = new Socket(acct.server,port);
			in  = new BufferedReader(new InputStreamReader(client.getInputStream()));
			// Writes are buffered, so every command below is followed by flush before its reply is
			// read.
			out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));
			
			Logger.debug(new StringBuffer("IMAP4 ")
					.append(acct.server).append(" connected").toString());
			
			// Reset so a new connection is never treated as logged in.
			mode = GREETING_MODE;
			// The 30000 ms read timeout covers every later readLine; a silent server makes it
			// throw, and the callers' catch blocks turn that into MailClientException.
			client.setSoTimeout(30000);	// 30 seconds timeout
			
			response = in.readLine();
			// A null line means the server closed the stream before sending anything.
			if(response == null)	// closed before the greeting
				throw new EOFException(new StringBuffer("Connection closed by ")
						.append(acct.server).toString());
			
			Logger.debug(new StringBuffer("IMAP4 ")
				.append(acct.server)
				.append(" response : <Greeting> ")
				.append(response)
				.toString());
		} 
		catch (ConnectException e) {
			// A refused connection is logged at info level rather than as a stack trace.
			Logger.info(new StringBuffer("Connection with ")
				.append(acct.server)
				.append(" is down")
				.toString());
				
			throw new MailClientException(new StringBuffer("Can't connect to ")
					.append(acct.server).toString());
		}
		catch (Exception ex) {
			// Any other failure, including the EOF above and a timeout, is logged and reported
			// with the same message.
			Logger.println(ex);
			
			throw new MailClientException(new StringBuffer("Can't connect to ")
					.append(acct.server).toString());
		}
	
		// Any greeting not starting with "* OK", such as "* BYE" or "* PREAUTH", is rejected with
		// the server's line as the message.
		if(!response.startsWith("* OK")){
			throw new MailClientException(response);
		}
		
		account = acct;
	}
	
	public void setPassword(String pass) throws MailClientException {
		// Set before sending, so a failed login leaves mode short of TRANSACTION_MODE and the
		// later calls keep throwing.
		mode = AUTHORIZATION_MODE;
		
		try {
			// login
			out.write(new StringBuffer(nextCommandID())
				.append(" LOGIN ")
				.append(quote(account.user)).append(" ")
				.append(quote(pass)).append("\r\n")
				.toString());
			out.flush();
			
			response = in.readLine();
			
			Logger.debug(new StringBuffer("IMAP4 ")
				.append(account.server)
				.append(" response : <LOGIN> ")
				.append(response)
				.toString());
			
			// Only one line is read, so the tagged reply such as "A001 OK LOGIN completed" must
			// come first.
			if(!response.startsWith(new StringBuffer(commandID)
					.append(" OK").toString())) {
				
				throw new MailClientException(response);
			}
			
			// select
			StringTokenizer tok;
			out.write(new StringBuffer(nextCommandID())
				.append(" SELECT INBOX")
				.append("\r\n")
				.toString());
			out.flush();
			
			// SELECT sends several untagged lines before its tagged status; they are read and
			// dropped except for EXISTS.
			do {
				response = in.readLine();
				
				// check for number of messages
				if(response.endsWith("EXISTS")) {
					// For "* 5 EXISTS" the tokens are "*" and "5", so both counts become 5.
					tok = new StringTokenizer(response);
				
					tok.nextToken();						// skip *
					messageCount = maxMessageCount =		// get and store
						Integer.parseInt(tok.nextToken()); 	// total messages
				}
			} while (!response.startsWith(commandID));
			
			Logger.debug(new StringBuffer("IMAP4 ")
				.append(account.server)
				.append(" response : <SELECT INBOX> ")
				.append(response)
				.toString());
			
			if(!response.startsWith(new StringBuffer(commandID)
					.append(" OK").toString())) {
				
				throw new MailClientException(response);
			}
			
			// Reached only when both LOGIN and SELECT answered OK.
			mode = TRANSACTION_MODE;
		} 
		catch (MailClientException ex) {
			// Rethrown as is, so the server's reply text is not lost by the generic handler below.
			throw ex;
		} 
		catch (Exception ex) {
			logAndConvert(ex);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.fennovex.net.MailClient#getMessageCount()
	 */
	public int getMessageCount() throws MailClientException {
		if(mode == TRANSACTION_MODE)
			return messageCount;
		
		throw new MailClientException("Must authorize the user before this call");
	}

	/* (non-Javadoc)
	 * @see com.fennovex.net.MailClient#getMaxMessageCount()
	 */
	public int getMaxMessageCount() throws MailClientException {
		if(mode == TRANSACTION_MODE)
			return maxMessageCount;
		
		throw new MailClientException("Must authorize the user before this call");
	}
	
	/* (non-Javadoc)
	 * @see com.fennovex.net.MailClient#getMboxSize()
	 */
	public int getMboxSize() throws MailClientException {
		if(mode == TRANSACTION_MODE) {
			// Computed once; messages deleted afterwards do not change the cached total.
			if(mboxSize == -1) {
				int[] sizes = getMessageSizes();
			
				// Replaces the -1 marker before summing; sizes {100, 250} give 350.
				mboxSize = 0;
			
				for(int i = 0; i < sizes.length; i++)
					mboxSize += sizes[i];
			}
			
			return mboxSize;
		}

		throw new MailClientException("Must authorize the user before this call");
	}

	/* (non-Javadoc)
	 * @see com.fennovex.net.MailClient#getMessageSizes()
	 */
	public int[] getMessageSizes() throws MailClientException {
		if(mode != TRANSACTION_MODE)
			throw new MailClientException("Must authorize the user before this call");

		// Index of the next slot; each untagged FETCH line fills one, in the order the server
		// sends them.
		int i = 0;
		// FETCH 1:* lists the messages marked deleted too, until they are expunged
		int[] toReturn = new int[maxMessageCount];
		
		try {
			out.write(new StringBuffer(nextCommandID())
					.append(" FETCH 1:* RFC822.SIZE")
					.append("\r\n")
					.toString());
			out.flush();

			while (true) {
				response = in.readLine();
				
				if(response.startsWith(commandID))
					break;
				
				// "* 2 FETCH (RFC822.SIZE 4096)" is cut to "* 2 FETCH (RFC822.SIZE 4096" and its
				// last token, 4096, is kept.
				String str = response.substring(0,response.lastIndexOf(")"));
				
				StringTokenizer tok = new StringTokenizer(str);
				while(tok.hasMoreElements()) {
					str = tok.nextToken();
				}
				
				toReturn[i] = Integer.parseInt(str);
				
				i++;
			}
		}
		catch (Exception ex) {
			// The result is cleared before logAndConvert throws.
			toReturn = null;
			
			logAndConvert(ex);
		}
		
		// The loop leaves the tagged line in response, for example "A004 OK FETCH completed".
		if(!response.startsWith(new StringBuffer(commandID)
				.append(" OK").toString())) {
			
			toReturn = null;
			
			throw new MailClientException(response);
		}

		return toReturn;
	}
	
	/**
	 * @return String[] containing unique-id for each message on the spool
	 */
	public String[] getMessageIds() throws MailClientException {
		if(mode != TRANSACTION_MODE)
			throw new MailClientException("Must authorize the user before this call");

		int i = 0;
		// FETCH 1:* lists the messages marked deleted too, until they are expunged
		String[] toReturn = new String[maxMessageCount];
		
		try {
			out.write(new StringBuffer(nextCommandID())
					.append(" FETCH 1:* UID")
					.append("\r\n")
					.toString());
			out.flush();

			while (true) {
				response = in.readLine();
				
				if(response.startsWith(commandID))
					break;
				
				// "* 1 FETCH (UID 7311)" gives the last token "7311", kept as a string.
				String str = response.substring(0,response.lastIndexOf(")"));
				
				StringTokenizer tok = new StringTokenizer(str);
				while(tok.hasMoreElements()) {
					str = tok.nextToken();
				}
				
				toReturn[i] = str;
				
				i++;
			}

			Logger.debug(new StringBuffer("IMAP4 ")
				.append(account.server)
				.append(" response : <FETCH UID> ")
				.append(response)
				.toString());
		}
		catch (Exception ex) {
			logAndConvert(ex);
		}

		if(!response.startsWith(new StringBuffer(commandID)
				.append(" OK").toString())) {
			
			throw new MailClientException(response);
		}
		
		return toReturn;
	}

	/* (non-Javadoc)
	 * @see com.fennovex.net.MailClient#getMessageHeaders(int)
	 */
	public String getMessageHeaders(int message) throws MailClientException {
		boolean firstLine;
		String toReturn = "";
		
		if(mode != TRANSACTION_MODE)
			throw new MailClientException("Must authorize the user before this call");
		
		try {
			out.write(new StringBuffer(nextCommandID())
					.append(" FETCH ")
					.append(message)
					.append(" RFC822.HEADER")
					.append("\r\n")
					.toString());
			out.flush();
			
			// Collects the header lines up to the tagged reply; lines starting with "*" are
			// skipped and every kept line gets CRLF appended.
			while (true) {
				firstLine = true;
				response = in.readLine();
				
				// skip first line
				if(response.startsWith("*") && firstLine) {
					firstLine = false;
					continue;
				}
				
				if(response.startsWith(commandID)) {
					Logger.debug(new StringBuffer("IMAP4 ")
						.append(account.server)
						.append(" response : <FETCH HEADER> ")
						.append(response)
						.toString());
					
					break;
				}
				
				// The lone ")" that closes the FETCH response is not part of the headers.
				if(!response.equals(")"))
					toReturn = new StringBuffer(toReturn)
						.append(response).append("\r\n").toString();
			}
		} 
		catch (Exception ex) {
			logAndConvert(ex);
		}

		if(!response.startsWith(new StringBuffer(commandID)
				.append(" OK").toString())) {
			
			throw new MailClientException(response);
		}

		return toReturn;
	}

	/**
	 * Writes the same lines getMessage would return straight to os; os is neither flushed nor
	 * closed here.
	 */
	public void getMessageToStream(int message, BufferedWriter os)
			throws MailClientException {
		String str;
		
		if (mode != TRANSACTION_MODE) {
			throw new MailClientException(
					"Error : must be in transaction mode for this call");
		}
		
		try {
			out.write(new StringBuffer(nextCommandID())
					.append(" FETCH ")
					.append(message)
					.append(" BODY[]")
					.append("\r\n")
					.toString());
			out.flush();
			
			// The first line is the untagged "* n FETCH (BODY[] ..." opener and is discarded.
			str = in.readLine();	// skip *
			
			while (true) {
				str = in.readLine();
				
				if(str.startsWith(commandID)) {
					response = str;
					
					Logger.debug(new StringBuffer("IMAP4 ")
						.append(account.server)
						.append(" response : <FETCH BODY> ")
						.append(response)
						.toString());
					
					break;
				}

				// A line holding only "." is written as "..".
				if(str.equals("."))  
					str = new StringBuffer(str).append(".").toString();
				
				// Each kept line is written with CRLF appended.
				if(!str.equals(")"))
					os.write(new StringBuffer(str).append("\r\n").toString());
			}
		} 
		catch (Exception ex) {
			logAndConvert(ex);
			
		}
		
		if(!response.startsWith(new StringBuffer(commandID)
				.append(" OK").toString())) {
			
			throw new MailClientException(response);
		}
	}
		
	/* (non-Javadoc)
	 * @see com.fennovex.net.MailClient#getMessage(int)
	 */
	public String getMessage(int message)
		throws MailClientException {
		
		String str;
		String toReturn = "";
		
		if(mode != TRANSACTION_MODE)
			throw new MailClientException("Error : must be in transaction mode for this call");

		try {
			out.write(new StringBuffer(nextCommandID())
					.append(" FETCH ")
					.append(message)
					.append(" BODY[]")
					.append("\r\n")
					.toString());
			out.flush();
			
			// The untagged FETCH opener is discarded, as in getMessageToStream.
			str = in.readLine();			// skip *
			
			while (true) {
				str = in.readLine();
				
				if(str.startsWith(commandID)) {
					response = str;
					
					Logger.debug(new StringBuffer("IMAP4 ")
						.append(account.server)
						.append(" response : <FETCH BODY> ")
						.append(response)
						.toString());
					
					break;
				}

				// format message body for parsing
				if(str.equals("."))  
					str = new StringBuffer(str).append(".").toString();

				// Each kept line is appended with CRLF, copying the accumulated text each time.
				if(!str.equals(")"))
					toReturn = new StringBuffer(toReturn)
						.append(str).append("\r\n").toString();
			}
		} 
		catch (Exception ex) {
			logAndConvert(ex);
		}

		if(!response.startsWith(new StringBuffer(commandID)
				.append(" OK").toString())) {
			
			throw new MailClientException(response);
		}

		return toReturn;
	}

	/**
	 * Only sets the \Deleted flag; the message stays in the mailbox until close sends EXPUNGE.
	 */
	public void delete(int message) throws MailClientException {
		if(mode != TRANSACTION_MODE)
			throw new MailClientException("Error : must be in transaction mode for this call");
		
		try {
			// For message 3 this sends, for example, A007 STORE 3 +FLAGS (\Deleted).
			out.write(new StringBuffer(nextCommandID())
					.append(" STORE ")
					.append(message)
					.append(" +FLAGS (\\Deleted)")
					.append("\r\n")
					.toString());
			out.flush();

			do {
				response = in.readLine();
			} while (!response.startsWith(commandID));
			
			Logger.debug(new StringBuffer("IMAP4 ")
				.append(account.server)
				.append(" response : <STORE +Deleted> ")
				.append(response)
				.toString());
			
			messageCount--;
		} 
		catch (Exception ex) {
			logAndConvert(ex);
		}
		
		if(!response.startsWith(new StringBuffer(commandID)
				.append(" OK").toString())) {
			
			throw new MailClientException(response);
		}
	}
	
	/**
	 * Clears \Deleted from every message in the mailbox, so nothing flagged by delete is removed
	 * at close.
	 */
	public void undelete() throws MailClientException {
		if(mode != TRANSACTION_MODE)
			throw new MailClientException("Error : must be in transaction mode for this call");
		
		try {
			out.write(new StringBuffer(nextCommandID())
					.append(" STORE 1:* -FLAGS (\\Deleted)")
					.append("\r\n")
					.toString());
			out.flush();

			do {
				response = in.readLine();
			} while (!response.startsWith(commandID));
			
			Logger.debug(new StringBuffer("IMAP4 ")
				.append(account.server)
				.append(" response : <STORE -Deleted> ")
				.append(response)
				.toString());
		} 
		catch (Exception ex) {
			logAndConvert(ex);
		}
		
		if(!response.startsWith(new StringBuffer(commandID)
				.append(" OK").toString())) {
			
			throw new MailClientException(response);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.fennovex.net.MailClient#close()
	 */
	public void close() throws MailClientException {
		try {
			if(client != null) {
				// EXPUNGE removes every message flagged by delete before logging out.
				out.write(new StringBuffer(nextCommandID())
						.append(" EXPUNGE")
						.append("\r\n")
						.toString());
				out.flush();

				// clear buffer
				do {
					// Untagged EXPUNGE notices are read and dropped until the tagged reply.
					response = in.readLine();
				} while (!response.startsWith(commandID));
				
				Logger.debug(new StringBuffer("IMAP4 ")
					.append(account.server)
					.append(" response : <EXPUNGE> ")
					.append(response)
					.toString());

				// logout
				out.write(new StringBuffer(nextCommandID())
						.append(" LOGOUT")
						.append("\r\n")
						.toString());
				out.flush();
				
				// clear buffer
				do {
					// LOGOUT's untagged "* BYE" line is dropped here; the loop stops at the tagged
					// reply.
					response = in.readLine();
				} while (!response.startsWith(commandID));

				Logger.debug(new StringBuffer("IMAP4 ")
					.append(account.server)
					.append(" response : <LOGOUT> ")
					.append(response)
					.toString());
				
				in.close();
				out.close();

				client.close();
				// Cleared so a second close sends nothing over the closed socket.
				client = null;
			}
		}
		catch(Exception ex) {
			logAndConvert(ex);
		}
		
		// After a full close this is the LOGOUT tagged line, which must say OK.
		if(!response.startsWith(new StringBuffer(commandID)
				.append(" OK").toString())) {
			
			throw new MailClientException(response);
		}
	}
	
	/**
	 * Returns the last line read, normally the tagged status of the last command.
	 */
	public String readResponse() { 
		return response;
	}
	
	public int getMode() {
		return mode;
	}
}
