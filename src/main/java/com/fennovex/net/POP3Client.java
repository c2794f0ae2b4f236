/*
 * Speaks POP3 over a plain socket. connect reads the greeting and keeps any angle-bracket
 * challenge. setPassword logs in by APOP or USER/PASS, then runs STAT and, the first time, LIST.
 * The mailbox calls then fetch sizes, ids, headers and bodies, or delete and reset. mode gates
 * those calls, response holds the last server text, and messageSizes caches sizes that retrieval
 * uses to choose block reads. Calls must go connect, setPassword, mailbox calls, then close.
 */
package com.fennovex.net;

import com.fennovex.Account;
import com.fennovex.Context;
import com.fennovex.util.Logger;
import com.fennovex.util.MD5;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.util.StringTokenizer;

public class POP3Client implements MailClient {

    // 1 = connected, 2 = logging in, 3 = transaction (authorized)
    public int mode = GREETING_MODE;
    
    public Context context = null;
    public Account account = null;
    
    /**
     * Messages whose cached size is above this value are first read as raw character blocks, and
     * only the tail is read line by line.
     */
    protected static int CHUNK_SIZE = 32768; // size of the char[] used for reading large messages

    protected Socket client;
    protected BufferedReader in;
    protected BufferedWriter out;
    /**
     * The challenge includes its angle brackets. It is null when the greeting has none or when an
     * APOP attempt was rejected.
     */
    protected String serverChallenge;
    protected boolean useAPOP;
    /**
     * Filled only while still null, so it holds the sizes listed at login time.
     */
    protected int[] messageSizes = null;
    /**
     * Holds the last server line. LIST and UIDL append their data lines to it with no separator.
     */
    private String response;
    private int messageCount;
    /**
     * Snapshot of the STAT count, which undelete uses to restore messageCount.
     */
    private int maxMessageCount;
    private int mboxSize;

    public POP3Client(Context ctxt, boolean apopFlag) {
	context = ctxt;
	useAPOP = apopFlag;
    }

    /**
     * Always throws, so callers never continue past it.
     */
    protected void logAndConvert(Exception ex) throws MailClientException {
	Logger.println(ex);
	throw new MailClientException(ex.getMessage());
    }

    public void connect(Account acct, int port) throws MailClientException {
	try {
	    client = new Socket(acct.server, port);
	    in = new BufferedReader(new InputStreamReader(client.getInputStream()));
	    out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));

	    Logger.debug("POP3 "+acct.server+" connected");
	    mode = GREETING_MODE;

	    // This 30-second read timeout covers every later read on the socket. A stalled server
	    // gives a timeout exception that is reported as MailClientException.
	    client.setSoTimeout(30000);
	    response = in.readLine();
	    if (response == null) {	// closed before the greeting
		throw new EOFException("Connection closed by "+acct.server);
	    }
	    // A challenge is taken only when a '<' comes before the first '>'. "+OK ready <1.2@host>"
	    // yields "<1.2@host>". "+OK ready" has both indexes at -1, so the test fails and the
	    // challenge is null.
	    if (response.indexOf("<") < response.indexOf(">") && response.indexOf("<") >= 0) {
		serverChallenge = response.substring(response.indexOf("<"),response.indexOf(">") + 1);
		Logger.debug("POP3 "+acct.server+" challenge: \""+serverChallenge+"\"");
	    } else {
		serverChallenge = null;
	    }
	    Logger.debug("POP3 "+acct.server+" response : <Greeting> "+response);
	} catch (ConnectException e) {
	    Logger.info("Connection with "+acct.server+" is down");
	    throw new MailClientException("Can't connect to "+acct.server);
	} catch (Exception ex) {
	    Logger.println(ex);
	    throw new MailClientException("Can't connect to "+acct.server);
	}
	// A -ERR greeting is thrown with the server's own text. account is recorded only on +OK.
	if (!response.startsWith("+OK")) {
	    throw new MailClientException(response);
	} else {
	    account = acct;
	}
    }
    
    public void setPassword(String pass) throws MailClientException {
	mode = AUTHORIZATION_MODE;

	try {
	    if (serverChallenge != null && useAPOP) {
		
		// The MD5 digest of the challenge followed by the password, sent as hex.
		String md5 = MD5.asHex(new MD5(serverChallenge+pass).finale());
		out.write("APOP "+account.user+" "+md5+"\r\n");
		out.flush();
		Logger.debug("APOP "+account.user+" ********");
		response = in.readLine();
		Logger.debug("POP3 "+account.server+" response : <APOP> "+response);
		
		// Clearing the challenge makes a later setPassword on this connection take the USER/PASS
		// path. The check below still fails this attempt.
		if (!response.startsWith("+OK")) {
		    serverChallenge = null;
		}
	    } else {
		out.write("USER "+account.user+"\r\n");
		out.flush();
		response = in.readLine();
		Logger.debug("POP3 "+account.server+" response : <User Name> "+response);
		
		if (!response.startsWith("+OK")) {
		    throw new MailClientException(response);
		}
		
		out.write("PASS "+pass+"\r\n");
		out.flush();
		response = in.readLine();
		Logger.debug("POP3 "+account.server+" response : <Password> "+response);
	    }
	    if (!response.startsWith("+OK")) {
		throw new MailClientException(response);
	    }
	    mode = TRANSACTION_MODE;
	    // Counts and sizes are loaded right after login, so the getters work from this point on.
	    getStatus();
	} catch (MailClientException ex) {
	    throw ex;
	} catch (Exception ex) {
	    logAndConvert(ex);
	}
    }
    
    private void getStatus() throws MailClientException {
	try {
	    out.write("STAT\r\n");
	    out.flush();
	    response = in.readLine();
	    Logger.debug("POP3 "+account.server+" response : <Status> "+response);
	    
	    if (!response.startsWith("+OK")){
		throw new MailClientException(response);
	    }
	    // "+OK 3 1200" gives messageCount = maxMessageCount = 3 and mboxSize = 1200.
	    StringTokenizer tok = new StringTokenizer(response);
	    tok.nextToken(); //skip the "+OK" part
	    maxMessageCount = messageCount = Integer.parseInt(tok.nextToken());
	    mboxSize = Integer.parseInt(tok.nextToken());
	    if (messageSizes == null) {
		messageSizes = getMessageSizes();
	    }
	} catch (MailClientException ex) {
	    throw ex;
	} catch (Exception ex) {
	    logAndConvert(ex);
	}
    }

    public int getMessageCount() throws MailClientException {
	if (mode == TRANSACTION_MODE) {
	    return messageCount;
	} else {
	    throw new MailClientException("Must authorize the user before this call");
	}
    }

    public int getMaxMessageCount() throws MailClientException {
	if (mode == TRANSACTION_MODE) {
	    return maxMessageCount;
	} else {
	    throw new MailClientException("Must authorize the user before this call");
	}
    }

    public int getMboxSize() throws MailClientException {
	if (mode == TRANSACTION_MODE) {
	    return mboxSize;
	} else {
	    throw new MailClientException("Must authorize the user before this call");
	}
    }

    public int[] getMessageSizes() throws MailClientException {
	if (mode != TRANSACTION_MODE) {
	    throw new MailClientException("Must authorize the user before this call");
	}

	int i = 0;
	// For an empty mailbox it returns null without sending LIST.
	if (messageCount == 0) {
	    return null;
	}

	int[] toReturn = new int[messageCount];
	try {
	    out.write("LIST\r\n");
	    out.flush();
	    
	    response = in.readLine();
	    Logger.debug("POP3 "+account.server+" response : <List messages> "+response);
	    if (!response.startsWith("+OK")){
		throw new MailClientException(response);
	    }
	    // Each data line is "index size". For the lines "1 300" and "2 540", toReturn[1] = 540.
	    // Slots follow line order, not the message number.
	    while (true) {	// read the list of messages
		String str = in.readLine(); 
		if (str.equals(".")) {
		    break;
		} else {
		    response += str;
		}
		StringTokenizer tok = new StringTokenizer(str);
		tok.nextToken(); //skip the message index
		toReturn[i++] = Integer.parseInt(tok.nextToken());
	    }
	} catch (MailClientException ex) {
	    toReturn = null;
	    throw ex;
	} catch (Exception ex) {
	    toReturn = null;
	    logAndConvert(ex);
	}
	return toReturn;
    }

    public String[] getMessageIds() throws MailClientException {
	if (mode != TRANSACTION_MODE) {
	    throw new MailClientException("Must authorize the user before this call");
	}
	int i = 0;
	// The array is sized by the current messageCount. Ids are stored in the order the lines
	// arrive.
	String[] toReturn = new String[messageCount];
	try {
	    out.write("UIDL\r\n");
	    out.flush();
	    
	    response = in.readLine();
	    Logger.debug("POP3 "+account.server+" response : <List IDs> "+response);
	    if (!response.startsWith("+OK"))
		throw new MailClientException(response);
	    while (true) {	// read the list of message ids
		String str = in.readLine(); 
		if (str.equals(".")) {
		    break;
		} else {
		    response += str;
		}
		StringTokenizer tok = new StringTokenizer(str);
		tok.nextToken(); //skip the message index
		toReturn[i++] = tok.nextToken();
	    }
	} catch (MailClientException ex) {
	    throw ex;
	} catch (Exception ex) {
	    logAndConvert(ex);
	}

	return toReturn;
    }

    public String getMessageHeaders(int message) throws MailClientException {
	String toReturn = "";
	if (mode != TRANSACTION_MODE)
	    throw new MailClientException("Must authorize the user before this call");
	try {
	    // TOP with 0 asks for the headers and no body lines. Each returned line is rejoined with
	    // CRLF.
	    out.write("TOP "+message+" 0"+"\r\n");
	    out.flush();
	    
	    response = in.readLine();
	    Logger.debug("POP3 "+account.server+" response : <Headers> "+response);
	    if (!response.startsWith("+OK"))
		throw new MailClientException(response);
	    
	    while (true) {	// read the header lines up to the terminating "."
		String str = in.readLine(); 
		if (str.equals("."))
		    return toReturn;
		else {
		    toReturn += str+"\r\n";
		}
	    }
	} catch (MailClientException ex) {
	    throw ex;
	} catch (Exception ex) {
	    logAndConvert(ex);
	}
	return toReturn;
    }

    public void getMessageToStream(int message, BufferedWriter os) throws MailClientException {
	if (mode != TRANSACTION_MODE)
	    throw new MailClientException("Error : must be in POP3 transaction mode for this call");

	try {
	    char[] readBuffer = new char[CHUNK_SIZE];
	    int readChars;
	    
	    // message is 1-based and indexes the cached LIST sizes. For a size of 70000, blocks are
	    // read until at most 32768 remain. If more than 4 remain, the rest of the current line is
	    // written, then lines are copied until the lone ".". The byte count from LIST is compared
	    // with characters read.
	    int msgSize = messageSizes[message-1];
	    out.write("RETR "+message+"\r\n");
	    out.flush();
	    
	    response = in.readLine();
	    Logger.debug("POP3 "+account.server+" response : <Get Message> "+response);
	    if (!response.startsWith("+OK"))
		throw new MailClientException(response);
	    
	    // read the message in chunks of size CHUNK_SIZE
	    while (msgSize > CHUNK_SIZE)
		if ((readChars = in.read(readBuffer, 0, CHUNK_SIZE)) > 0) {
		    os.write(readBuffer, 0, readChars);
		    msgSize -= readChars;
		} else if (readChars < 0) {	// connection dropped
		    // A read of -1 means end of stream, which is reported as EOFException and then as
		    // MailClientException.
		    throw new EOFException("Connection closed by "+account.server);
		}
	    
	    // finish the line the last chunk ended in
	    if (msgSize > 4) {
		os.write(in.readLine()+"\r\n");		
	    }
	    
	    while (true) {	// read the remaining lines up to the terminating "."
		String str = in.readLine();
		if (str.equals("."))
		    break;
		else {
		    os.write(str+"\r\n");
		}
	    }
	} catch (MailClientException ex) {
	    throw ex;
	} catch (Exception ex) {
	    logAndConvert(ex);
	}
    }

    public String getMessage(int message) throws MailClientException {
	String toReturn = "";
	if (mode != TRANSACTION_MODE)
	    throw new MailClientException("Error : must be in POP3 transaction mode for this call");
	
	try {
	    char[] readBuffer = new char[CHUNK_SIZE];
	    int readChars;
	    
	    // Same read sequence as getMessageToStream, but the text builds up in a String.
	    int msgSize = messageSizes[message-1];
	    out.write("RETR "+message+"\r\n");
	    out.flush();
	    
	    response = in.readLine();
	    Logger.debug("POP3 "+account.server+" response : <Get Message> "+response);
	    if (!response.startsWith("+OK"))
		throw new MailClientException(response);
	    
	    // read the message in chunks of size CHUNK_SIZE
	    while (msgSize > CHUNK_SIZE)
		if ((readChars = in.read(readBuffer, 0, CHUNK_SIZE)) > 0) {
		    toReturn += new String(readBuffer, 0, readChars);
		    msgSize -= readChars;
		} else if (readChars < 0) {	// connection dropped
		    throw new EOFException("Connection closed by "+account.server);
		}
	    
	    // finish the line the last chunk ended in
	    if (msgSize > 4)
		toReturn += in.readLine()+"\r\n";
	    
	    while (true) {	// read the remaining lines up to the terminating "."
		String str = in.readLine();
		if (str.equals("."))
		    break;
		else {
		    toReturn += str+"\r\n";
		}
	    }
	} catch (MailClientException ex) {
	    throw ex;
	} catch (Exception ex) {
	    logAndConvert(ex);
	}
	return toReturn;
    }
    
    public void delete(int message) throws MailClientException {
	if (mode != TRANSACTION_MODE)
	    throw new MailClientException("Error : must be in POP3 transaction mode for this call");
	try {
	    out.write("DELE "+message+"\r\n");
	    out.flush();
	    response = in.readLine();
	    Logger.debug("POP3 "+account.server+" response : <Delete Message> "+response);
	    // The count drops once any reply line arrives, before that reply is checked for +OK.
	    messageCount--;
	} catch (Exception ex) {
	    logAndConvert(ex);
	}
	if (!response.startsWith("+OK"))
	    throw new MailClientException(response);
    }
    
    public void undelete() throws MailClientException {
	if (mode != TRANSACTION_MODE)
	    throw new MailClientException("Error : must be in POP3 transaction mode for this call");

	try {
	    out.write("RSET\r\n");
	    out.flush();
	    response = in.readLine();
	    Logger.debug("POP3 "+account.server+" response : <Undelete> "+response);
	} catch (Exception ex) {
	    logAndConvert(ex);
	}
	if (!response.startsWith("+OK"))
	    throw new MailClientException(response);
	// RSET restores every message marked deleted, so the count returns to the STAT value.
	messageCount = maxMessageCount;	// the deleted messages are listed again
    }
    
    public void close() throws MailClientException {

	try {
	    // QUIT is sent only while a socket is open. Setting client to null makes a second close
	    // send nothing and only recheck the earlier response.
	    if (client != null) {
		// need to do this only when talking to a server
		out.write("QUIT\r\n");
		out.flush();
	    
		response = in.readLine();
		Logger.debug("POP3 "+account.server+" response : <Quit> "+response);

		in.close();
		out.close();
		client.close();
		client = null;
	    }
	} catch (Exception ex) {
	    logAndConvert(ex);
	}
	// response is null if no server line was ever read, and then nothing is thrown.
	if (response != null && !response.startsWith("+OK"))
	    throw new MailClientException(response);
    }

    /**
     * Returns the last status line, or after LIST or UIDL, that line joined with the listed
     * entries.
     */
    public String readResponse() {
	return response;
    }
    
    public int getMode() {
	return mode;
    }
}
