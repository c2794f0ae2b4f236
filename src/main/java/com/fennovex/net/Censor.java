/*
 * Wraps a POP3 or IMAP client and shows its caller only the messages the spam filter lets through,
 * plus an optional report message. connect picks and connects the inner client and posts the start
 * notification. setPassword logs in, scores each unchecked message on its own thread, waits for
 * the threads, then builds the visible list that the other MailClient methods index from 1.
 * Deletions are only marked on the shared Message objects until close, which deletes on the
 * server, prunes and saves the account context's message table, and posts the end notification.
 */
package com.fennovex.net;

import com.fennovex.Account;
import com.fennovex.Context;
import com.fennovex.Message;
import com.fennovex.util.Logger;
import com.fennovex.util.NotificationCenter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Censor implements MailClient {
	public static final String CheckStartNotification = "MailCheckStart";
	public static final String CheckEndNotification = "MailCheckEnd";
	public static final String MessageCountNotification = "MessageCount";
	public static final String CheckMessageNotification = "CheckMessage";
	
	private static final String REPORT_ID = "FennoVexReport";
	private static final int IDLE_SECONDS = 20;
	
	public Context context = null;
	public Account account = null;
	
	protected MailClient client;
	
	// Ids of the messages shown to the mail client
	protected Vector visibleMessages;
	
	/**
	 * Milliseconds in a day; because it is a long, its product with deleteDays in close is
	 * computed in long arithmetic.
	 */
	protected static final long ONE_DAY = 24 * 3600 * 1000;
	
	// Report message identifier
	protected String reportId = REPORT_ID;
	
	// Count of filtered messages not yet reported
	protected int reportCount = 0;
	
	private void notifyCheck(String name, Account account, Hashtable data) {
		NotificationCenter.defaultCenter().postNotification(name, account, data);
	}
	
	public Censor(Context context) {
		this.context = context;
	}
	
	public void connect(Account account, int port) throws MailClientException {
		// The account type prefix picks the protocol; "APOP" does not start with "POP", so it
		// reaches its own branch, which passes true to POP3Client.
		if (account.type.startsWith("POP")) {
			this.client = new POP3Client(context, false);
		} else if (account.type.startsWith("APOP")) {
			this.client = new POP3Client(context, true);
		} else if (account.type.startsWith("IMAP")) {
			this.client = new IMAP4Client(context);
		} else {
			throw new MailClientException("Protocol " + account.type + " not supported");
		}
		
		// The account field and the start notification only follow a successful connect of the
		// inner client.
		this.client.connect(account, account.port);
		this.account = account;
		
		// Notify controller that we're checking a account
		notifyCheck(CheckStartNotification, this.account, null);
		Logger.debug("Censoring mail...");
	}
	
	public void setPassword(String pass) throws MailClientException {
		try {
			this.client.setPassword(pass);
		} catch (MailClientException exc) {
			// The callers close() after a refused login, which posts the end notification.
			throw new MailClientException(exc.getMessage());
		}
		// The password is stored on the account only once the login has succeeded.
		this.account.password = pass;
		
		int i;		
		// ids, sizes and threads are only allocated when n is positive; with n at 0 no loop below
		// indexes them.
		int n = this.client.getMessageCount();
		String[] ids = null;
		int[] sizes = null;
		Thread[] threads = null;
		
		// This table outlives the session and maps a unique id to its Message, so scores and flags
		// from earlier checks are reused here.
		Hashtable messages = account.context.messages;
		Hashtable data = new Hashtable();		
		
		// Whether filtered messages still need to be reported
		boolean launchReport = false;
		
		visibleMessages = new Vector(n);
		
		if (n > 0) {
			// Notify controller how many messages
			data.put("MsgCount", new Integer(n));
			notifyCheck(MessageCountNotification, this.account, data);
			
			ids = client.getMessageIds();
			sizes = client.getMessageSizes();
			
			// List of threads that actually check
			threads = new Thread[n];
			data.clear();
		}
		
		Message m;
		
		for (i = 0; i < n; i++) {
			// Ids not seen before get a fresh Message; touched marks every id still on the server,
			// so close can drop the rest.
			if ((m = (Message) messages.get(ids[i])) == null) {
				m = new Message(ids[i]);
				messages.put(ids[i], m);
				m.userAddress = account.address;
			}
			m.touched = true;

			if (!m.deleted) {
				// Save message position
				m.position = i + 1;
				// Save message size
				m.size = sizes[i];
				
				// A score of 0 means not yet checked; a stored nonzero score skips the check.
				if (m.score == 0) {
					// Unchecked message, check it
					data.put("MsgNo", new Integer(i + 1));
					notifyCheck(CheckMessageNotification, account, data);
					
					// Ensure headers are parsed
					if (m.headers == null || m.headers.size() == 0)
						m.parseHeaders(client.getMessageHeaders(i + 1));
					
					// Each check runs on its own thread and writes its result into m.score, which
					// the loop after the wait reads.
					Logger.debug("Launching task " + i + " on message from " + m.from);
					threads[i] = new Thread(new CheckMessageTask(context, account.context, m));
					threads[i].start();
				} else {
					threads[i] = null;
				}
				
			} else {
				threads[i] = null;
			}
		}
		
		// Wait for all threads to complete, interrupting them after IDLE_SECONDS
		int waited = 0;
		// n becomes the last index; with no messages it is -1, and both loops below do nothing.
		n--;
		while (true) {
			// Scanning from the end, the first live thread breaks out with i >= 0 while under
			// IDLE_SECONDS, which causes another one-second sleep. Past the limit, every live
			// thread is interrupted and the scan runs down to i = -1, ending the wait. The wait
			// therefore lasts about 20 seconds at most.
			for (i = n; i >= 0; i--) {
				if (threads[i] != null && threads[i].isAlive())
					if (waited < IDLE_SECONDS) {						
						break;
					} else {
						threads[i].interrupt();
						Logger.debug("Interrupted checking task on message " + i);
					}
			}
			
			if (i < 0)
				break;
				
			try {
				Logger.debug("Sleeping for one second waiting for check tasks");
				Thread.currentThread().sleep(1000);
			} catch (InterruptedException exc) {
				Logger.println(exc);
			}
			waited++;
		}
		
		// Copy messages to mbox
		for (i = 0; i <= n; i++) {
			m = (Message) messages.get(ids[i]);
			
			// Messages under the threshold are shown and count as reported. Each filtered message
			// not yet reported raises reportCount, which is kept on this instance.
			if (m.score < account.context.threshold) {
				// Not a nasty message
				visibleMessages.addElement(ids[i]);
				// Already reported
				m.reported = true;
			} else {
				if (!m.reported) {
					// Not reported by "client"
					launchReport = true;
					reportCount++;
				}
			}
		}
		
		// Generate report, if 
		// a) reporting is enabled and enough messages were filtered, 
		// b) any message wasn't reported by IF
		// c) we are in interactive mode
		if (account.context.report > 0 && account.context.report <= reportCount &&
				launchReport && !account.isAutomode) {
			// Add FennoVex dummy message
			reportId = REPORT_ID + ":" + (new Date()).getTime();
			// With report at 3, the third unreported filtered message brings reportCount to 3 and
			// adds a report whose id ends in the current time in milliseconds. The report is
			// appended as the last visible message.
			Message report = new Message(reportId);
			report.generateReportHeader(account);
			messages.put(reportId, report);
			visibleMessages.addElement(reportId);
		}
	}
	
	/**
	 * Maps a 1-based index into visibleMessages to the server position; for visible ids [A, C]
	 * with C third on the server, n = 2 gives 3. Callers treat a non-positive result as the report
	 * message.
	 */
	private int translateMessagePosition(int n) throws MailClientException {
		if (n < 1 || n > visibleMessages.size())
			throw new MailClientException("Message out of range");
		
		String currentMid = (String) visibleMessages.elementAt(n - 1);
		Message current = (Message) account.context.messages.get(currentMid);
		
		if (current.deleted)
			throw new MailClientException("Message already deleted");
		
		return current.position;
	}
	
	public int getMessageCount() throws MailClientException {
		int n, count;
		
		// Deleted entries stay in visibleMessages, so this count can be below getMaxMessageCount;
		// keeping them there keeps the indexes used by getMessage and delete stable.
		for (count = n = 0; n < visibleMessages.size(); n++) {
			String currentMid = (String) visibleMessages.elementAt(n);
			Message current = (Message) account.context.messages.get(currentMid);
			if (!current.deleted)
				count++;
		}
		
		return count;
	}
	
	public int getMaxMessageCount() throws MailClientException {
		return visibleMessages.size();
	}
	
	public int getMboxSize() throws MailClientException {
		int n, size;
		
		for (size = n = 0; n < visibleMessages.size(); n++) {
			String currentMid = (String) visibleMessages.elementAt(n);
			Message current = (Message) account.context.messages.get(currentMid);
			if (!current.deleted)
				size += current.size;
		}
		
		return size;
	}
	
	public int[] getMessageSizes() throws MailClientException {
		// The returned arrays skip deleted entries, so once anything is deleted their indexes
		// differ from the 1-based numbers that getMessage and delete take.
		int sizes[] = new int[getMessageCount()];
		int n, j;
		
		for (j = n = 0; n < visibleMessages.size(); n++) {
			String currentMid = (String) visibleMessages.elementAt(n);
			Message current = (Message) account.context.messages.get(currentMid);
			if (!current.deleted)
				sizes[j++] = current.size;
		}
		
		return sizes;
	}
	
	public String[] getMessageIds() throws MailClientException {
		String ids[] = new String[getMessageCount()];
		int n, j;
		
		for (j = n = 0; n < visibleMessages.size(); n++) {
			String currentMid = (String) visibleMessages.elementAt(n);
			Message current = (Message) account.context.messages.get(currentMid);
			if (!current.deleted)
				ids[j++] = currentMid;
		}
		
		return ids;
	}		
	
	public String getMessageHeaders(int n) throws MailClientException {
		int position = translateMessagePosition(n);
		// A non-positive position marks the report message, whose headers come from the stored
		// Message rather than from the server.
		if (position > 0)
			return client.getMessageHeaders(position);
		
		Message report = (Message) account.context.messages.get(reportId);
		return report.dumpHeaders();
	}
	
	public void getMessageToStream(int n, BufferedWriter os) throws MailClientException {
		int position = translateMessagePosition(n);
		if (position > 0) {
			client.getMessageToStream(position, os);
		} else {
			try {
				// The report has no server copy, so getMessage renders it whole and it is written
				// to the stream.
				os.write(getMessage(n));
				os.flush();
			} catch (IOException exc) {
				Logger.println(exc);
				throw new MailClientException(exc.getMessage());
			}
		}
	}
		
	public String getMessage(int n) throws MailClientException {
		int position = translateMessagePosition(n);
		if (position > 0)
			return client.getMessage(position);
		
		Message report = (Message) account.context.messages.get(reportId);
		
		// The report body is generated from the account context each time the message is
		// requested.
		return report.dumpHeaders() + account.context.generateReport();
	}
		
	/**
	 * Deletion is only recorded on the Message here; close deletes it on the server, and undelete
	 * can revert it before then.
	 */
	public void delete(int n) throws MailClientException {
		if (n < 1 || n > visibleMessages.size())
			throw new MailClientException("Message out of range");
		
		String currentMid = (String) visibleMessages.elementAt(n - 1);
		Message current = (Message) account.context.messages.get(currentMid);
		if (current.deleted)
			throw new MailClientException("Message already deleted");
		
		current.deleted = true;
	}
	
	public void undelete() throws MailClientException {
		Message current;
		
		// Only messages in the visible list are reset, so messages hidden as filtered keep their
		// deleted flag.
		for (int j = 0; j < visibleMessages.size(); j++) {
			String currentMid = (String) visibleMessages.elementAt(j);
			current = (Message) account.context.messages.get(currentMid);
			if (current.deleted) {
				current.deleted = false;
			}
		}
	}
	
	public void close() throws MailClientException {
		Date now = new Date();
		String key;
		Message msg;
		int highScore = account.context.highScore;
		int threshold = account.context.threshold;

		Logger.debug("Closing censored channel: cleaning up");
		
		if (visibleMessages == null) {
			// The login never completed, so no message was touched: the stored list stays as it is
			client.close();
			notifyCheck(CheckEndNotification, this.account, null);
			return;
		}
		
		// Walks every stored Message of the account, removing entries from the same table as it
		// goes.
		for (Enumeration e = account.context.messages.elements(); e.hasMoreElements();) {
			msg = (Message) e.nextElement();
			key = msg.uniqueId;
			
			if (!msg.touched) {
				// No longer in mailbox
				account.context.messages.remove(key);
			} else {
				// touched is cleared so that the next setPassword can mark afresh which ids are
				// still on the server.
				msg.touched = false;
				
				// Once the report threshold has been reached in an interactive session with reporting
				// on, every remaining message counts as reported.
				if (account.context.report > 0 && account.context.report <= reportCount && !account.isAutomode) {
					// Mark message as reported
					msg.reported = true;
				}
				
				// A message is deleted when it reached the threshold and was read more than
				// deleteDays days ago, or whenever its score exceeds highScore. For example,
				// deleteDays 2 needs an age over 172,800,000 ms.
				if ((msg.score >= threshold && now.getTime() - msg.readTime.getTime() > ONE_DAY * account.context.deleteDays)
						|| msg.score > highScore) {
					msg.deleted = true;
				}
					
				// Deleted or positionless messages are destroyed, the rest retained
				if (msg.deleted || msg.position < 0) {
					// Only messages with a positive position exist on the server; the others are
					// removed from the table without a server call.
					if (msg.position > 0) {
						// A refused delete still lets the session close and save below
						try {
							client.delete(msg.position);
						} catch (MailClientException exc) {
							Logger.println(exc);
						}
					}
					account.context.messages.remove(key);
				}
			}
		}
		
		// The inner client closes before the context is saved; a save failure is logged, and the
		// end notification still goes out.
		client.close();
		
		try {
			account.context.save();
		} catch (IOException exc) {
			Logger.error("Can't save context!");
			Logger.println(exc);
		}
		
		// Notify controller that we're done checking a account
		notifyCheck(CheckEndNotification, this.account, null);
	}
	
	/**
	 * Both methods pass straight through to the inner client.
	 */
	public String readResponse() {
		return client.readResponse();
	}
	
	public int getMode() {
		return client.getMode();
	}
}
