package com.fennovex.net;

import com.fennovex.Account;

import java.io.BufferedWriter;

/**
 * MailClient classes provide base methods for
 * retrieving mail.
 * 
 * @see Account
 */
public interface MailClient {
	
	/**
	 * The greeting mode.
	 */
	public static final int GREETING_MODE = 1;
	
	/**
	 * The authorize mode.
	 */
	public static final int AUTHORIZATION_MODE = 2;
	
	/**
	 * The transaction mode.
	 */
	public static final int TRANSACTION_MODE = 3;
	
	/**
	 * The update mode.
	 */
	public static final int UPDATE_MODE = 4;
	
	/**
	 * The RFC String to terminate a line sent to
	 * a mail server.
	 */
	public static final String NET_TERM = "\r\n";
	
	/**
	 * The OK String returned by POP servers.
	 */
	public static final String PLUS_OK = "+OK";
	
	/**
	 * connect to the correct mail server.
	 * 
	 * @param acct		The user's account
	 * 
	 * @throws MailClientException	A friendly error message
	 */
	public void connect(Account acct, int port) 
			throws MailClientException;
	
	/**
	 * Set the user's password.
	 * 
	 * @param pass	The user's password
	 * 
	 * @throws MailClientException	A friendly error message
	 */
	public void setPassword(String pass) 
			throws MailClientException;
    
    /**
     * Get the number of non-deleted messages that
     * are available to be retrieved.
     * 
     * @returns		A count of non-deleted messages pending
     * 
     * @throws MailClientException	A friendly error message
     */
    
	public int getMessageCount() 
			throws MailClientException;
	
	/**
	 * Get the max message count. Differs from getMessageCount
	 * in that this method includes messages that have been
	 * deleted and all messages in the mailbox.
	 * 
	 * @returns		A count of all deleted messages and
	 * 				messages in the mbox.
	 * 
	 * @throws MailClientException	A friendly error message
	 */
	
	public int getMaxMessageCount() 
			throws MailClientException;
	
	/**
	 * Get the mbox size.
	 * 
	 * @returns		The number of bytes in the mbox.
	 * 
	 * @throws MailClientException	A friendly error message
	 */
	
	public int getMboxSize() 
			throws MailClientException;
	
    /**
	 * Get the sizes of the available messages 
	 * 
	 * @returns		An array of the message sizes in bytes.
	 * 
	 * @throws MailClientException	A friendly error message
	 */
	public int[] getMessageSizes() 
			throws MailClientException;
	
	/**
	 * Get the ids of the available messages
	 * 
	 * @returns		An array of the message ids.
	 * 
	 * @throws MailClientException	A friendly error message
	 */
	public String[] getMessageIds() 
			throws MailClientException;
	
	/**
	 * Get the headers displayed to the user.
	 * 
	 * @param message	The message number to retrieve
	 * 
	 * @returns		A string representing the headers
	 * 
	 * @throws MailClientException	A friendly error message
	 */
    public String getMessageHeaders(int message) 
    		throws MailClientException;
	
	/**
	 * Retrieve a message and print it to an
	 * output stream.
	 * 
	 * @param message	The message number to retrieve
	 * @param os	The stream that will receive the document
	 * 
	 * @throws MailClientException	A friendly error message
	 */
	public void getMessageToStream(int message, BufferedWriter os) 
			throws MailClientException;
	
	/**
	 * Retrieve a message and add it to an
	 * output string.
	 * 
	 * @param message	The message number to retrieve
	 * 
	 * @returns		A string representing the page to display
	 * 
	 * @throws MailClientException	A friendly error message
	 */
    public String getMessage(int message) 
    		throws MailClientException;
    
    /**
     * Delete a message.
     * 
     * @param message	The message number to delete
     * 
     * @throws MailClientException	A friendly error message
     */
    public void delete(int message) 
    		throws MailClientException;
	
	/**
	 * Undelete all messages.
	 * 
	 * @throws MailClientException	A friendly error message
	 */
	public void undelete() throws MailClientException;
	
	/**
	 * Log off the server.
	 * 
	 * @throws MailClientException	A friendly error message
	 */
	public void close() throws MailClientException;
	
	/**
	 * Get the last response from the server.
	 * 
	 * @returns		The last response from the server.
	 */
	public String readResponse();
	
	/**
	 * Get the current mode from the server.
	 * 
	 * @returns		The current mode the server is in.
	 */
	public int getMode();
}
