package com.fennovex.net;

/**
 * Exceptions which occur while using
 * MailClients.
 * 
 * @see Exception
 */
public class MailClientException extends Exception {

	/**
	 * @param s		A description of the error 
	 */
	public MailClientException(String s) {
		// Stored as the detail message, which getMessage() later returns to callers.
		super(s);
	}
}
