/*
 * Accepts POP3 client connections on a configured port and relays each session's commands to an
 * external mailbox through a Censor client. Constructing the proxy starts a listener thread, and
 * each accepted socket gets its own session thread that reads one line at a time and dispatches on
 * the command prefix. A session waits for USER, then for PASS, then enters the transaction state;
 * commands that check the state answer with an error outside it. USER sets the account's locked
 * flag so that a second session for the same account is refused, and the session clears the flag
 * when it ends. The count of running sessions is shared across threads under the proxy's lock;
 * when it drops to zero, a garbage collection is requested and the blacklist cache is saved.
 */
package com.fennovex.net;

import com.fennovex.Account;
import com.fennovex.ArmorConsole;
import com.fennovex.BlackListCache;
import com.fennovex.Context;
import com.fennovex.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

/**
** The POP3Proxy receives connections from mail client software and uses
** a Censor client to connect to the external server. It then just passes
** commands around until the user quits the session. We keep track of
** accounts that are locked, so that only one session at a time can use
** the same account.
*/

public class POP3Proxy {

	/**
	 * Listener that owns the server socket and loops forever, handing each accepted connection to
	 * a new session; it stops only when an exception is thrown.
	 */
	protected class ProxyServer implements Runnable {

	/**
	** Creates a new ProxyServer and starts it in its own thread.
	*/

		public ProxyServer() {
			Logger.debug("Starting Proxy Server");
			new Thread(this).start();
		}

		public void run() {
			try {
				ServerSocket ss = new ServerSocket(ArmorConsole.proxyPort);
				Logger.info("Accepting connections at "+InetAddress.getLocalHost().getHostName()+
						" on port "+ArmorConsole.proxyPort);
				while (true) {
					// Each session starts its own thread in its constructor, so the loop goes
					// straight back to accept.
					new ProxySession(ss.accept());
				}
			} catch (Exception exc) {
				// An exception from accept after the port opened also lands here and logs the same
				// message; either way the listener thread ends.
				Logger.fatal("Can't open listening port "+ArmorConsole.proxyPort+"!");
				Logger.println(exc);
				return;
			}
		}

	}

	protected class ProxySession implements Runnable {

	/**
	** This class keeps all the state for a POP proxy session.
	** It is started in its own thread.
	*/

		// Waiting for USER in GREETING_MODE, for PASS in AUTHORIZATION_MODE, then TRANSACTION_MODE
		private int mode = MailClient.GREETING_MODE;
		/**
		 * Cleared at end of input or by QUIT, which ends the read loop in run().
		 */
		private boolean running = false;
		private Socket socket = null;
		private BufferedWriter os = null;

		/**
		 * Non-null only while this session holds the account's lock; run() uses this to decide
		 * whether to unlock on exit.
		 */
		private Account account = null;
		/**
		 * Connection to the external server, created by USER and used by every transaction
		 * command.
		 */
		private MailClient client = null;

		public ProxySession(Socket s) {
			socket = s;
			new Thread(this).start();
		}

		public void run() {

			// Sessions start and end on their own threads, so the count changes under the proxy's lock
			synchronized (POP3Proxy.this) {
				runningChecks++;
			}
			// The number logged is how many sessions are running at that moment, not a fixed
			// session id.
			Logger.debug("Starting Proxy Session "+runningChecks+" at remote port "+socket.getPort());

			try {
				BufferedReader is = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				os = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

				sendOK("POP3Proxy (FennoVex 1.3.1)");

				running = true;
				while (running) parseInput(is.readLine());

				// Normal exit after end of input or QUIT; the lock is released only if this
				// session took it.
				if (account != null) {
					account.locked = false;
					Logger.info("Exiting Proxy Session "+runningChecks+": "+account.proxyUser);
				}
				else Logger.info("Exiting Proxy Session "+runningChecks);

			} catch (Exception exc) {
				// Any exception from reading or from a handler releases the lock and closes both
				// connections, so the account can be used again.
				if (account != null) account.locked = false;
				if (client != null) try { client.close(); } catch (MailClientException mce) {}
				try { socket.close(); } catch (IOException ioe) {}
				Logger.println(exc);
			}

			// Reached on both exit paths, so each increment at the start is matched by this
			// decrement.
			synchronized (POP3Proxy.this) {
				runningChecks--;
				if (runningChecks == 0) {
					Logger.debug("Executing Garbage Collect");
					Runtime.getRuntime().gc();
					BlackListCache.save();
				}
			}

		}

		/**
		 * Matching is by uppercase prefix, so "list 2" reaches doList with the original text, and
		 * "USERX" would also reach doUser; unknown commands are echoed back in uppercase.
		 */
		private void parseInput(String input) throws MailClientException, IOException {
			if (input == null) {
				running = false;
				socket.close();
				return;
			}
			String command = input.toUpperCase();
			if (command.startsWith("USER"))
				doUser(input);
			else if (command.startsWith("PASS"))
				doPassword(input);
			else if (command.startsWith("CAPA"))
				doCapability(input);
			else if (command.startsWith("STAT"))
				doStat(input);
			else if (command.startsWith("LIST"))
				doList(input);
			else if (command.startsWith("UIDL"))
				doUidl(input);
			else if (command.startsWith("TOP"))
				doTop(input);
			else if (command.startsWith("RETR"))
				doRetr(input);
			else if (command.startsWith("DELE"))
				doDele(input);
			else if (command.startsWith("RSET"))
				doRset(input);
			else if (command.startsWith("QUIT"))
				doQuit(input);
			else if (command.startsWith("NOOP"))
				sendOK("");
			else
				sendError("Command "+command+" not implemented");
		}

		/**
		 * Each reply is one CRLF-terminated line, flushed at once so the client is not left
		 * waiting.
		 */
		private void sendOK(String msg) throws IOException {
			os.write("+OK "+msg+"\r\n");
			os.flush();
		}

		private void sendError(String msg) throws IOException {
			msg = "-ERR "+msg;
			Logger.debug("POP Proxy error: "+msg);
			os.write(msg+"\r\n");
			os.flush();
		}


		/**
		 * Accepted only while waiting for USER and only with exactly two whitespace-separated
		 * tokens; the second token is the proxy user name looked up among the configured accounts.
		 */
		private void doUser(String line) throws IOException {
			if (mode != MailClient.GREETING_MODE) {
				sendError("Invalid state");
				return;
			}
			StringTokenizer st = new StringTokenizer(line);
			if (st.countTokens() != 2) {
				sendError("User not specified");
				return;
			}
			st.nextToken();
			String proxyUser = st.nextToken();

			// account is assigned here even when the lookup returns null.
			if ((account = (Account) globalContext.accounts.get(proxyUser)) != null) { // Account is configured
				// Tested and locked at once, before connecting, so that two sessions can't both pass
				synchronized (account) {
					if (account.locked) { // Account is being checked by another session
						// Not ours, so this session must not unlock it on exit
						account = null;
						sendError("Account "+proxyUser+" is locked in another session");
						return;
					}
					account.locked = true;
				}

				try {
					client = new Censor(globalContext);
					// The external connection is opened before the password arrives, so PASS only
					// has to forward it; the reply asks for a password only after connecting
					// succeeds.
					client.connect(account,0);
					sendOK("Password required for "+proxyUser);
					mode = MailClient.AUTHORIZATION_MODE;
				} catch (MailClientException exc) {
					// The session stays in greeting mode, so the client may send USER again.
					sendError("Unable to connect to external server");
					Logger.println(exc);
					client = null;
					account.locked = false;
					// No longer ours, so this session must not unlock it on exit
					account = null;
				}
			}
			else // Account not configured
				sendError("User "+proxyUser+" not configured on FennoVex proxy");
		}

		/**
		 * Everything after the first space, trimmed, is the password, so it may contain spaces:
		 * "PASS a b " yields "a b". The space must sit at index 3 or later; in "PASS x" it is at
		 * 4. The next mode is taken from the client rather than set here.
		 */
		private void doPassword(String line) throws IOException, MailClientException {
			if (mode != MailClient.AUTHORIZATION_MODE) {
				sendError("Invalid state for "+((account != null) ? account.proxyUser : ""));
				return;
			}
			int passwordPos = line.indexOf(" ");
			if (passwordPos < 3) {
				sendError("Password not specified");
				return;
			}
			String cleanPassword = line.substring(passwordPos+1).trim();

			// Internal POP Transaction BEGIN
			try {
				Logger.info("Logging in user "+account.proxyUser);
				client.setPassword(cleanPassword);
				mode = client.getMode();
				sendOK("Mailbox has "+client.getMessageCount()+" messages ("+client.getMboxSize()+" octets)");
			} catch (MailClientException exc) {
				// On rejection the external connection is closed, the lock released and the
				// session sent back to waiting for USER.
				sendError("User "+account.user+" not recognized by external server");
				client.close();
				account.locked = false;
				// No longer ours, so this session must not unlock it on exit
				account = null;
				mode = MailClient.GREETING_MODE;
				Logger.println(exc);
			}
			// Internal POP Transaction END
		}

		/**
		 * Allowed in any state; advertises only TOP and UIDL as a multi-line reply ended by a lone
		 * dot.
		 */
		private void doCapability(String line) throws IOException {
			sendOK("List follows");
			os.write("TOP\r\n");
			os.write("UIDL\r\n");
			os.write(".\r\n");
			os.flush();
		}

		private void doStat(String line) throws IOException {
			if (mode != MailClient.TRANSACTION_MODE) {
				sendError("Wrong state");
				return;
			}
			try {
				sendOK(client.getMessageCount()+" "+client.getMboxSize());
			} catch (MailClientException exc) {
				sendError("Command STAT unsuccessful");
			}
		}

		/**
		 * Message numbers are 1-based: "LIST 3" reads sizes[2]. The full listing stops at the
		 * array end or at the first zero size. A non-numeric argument throws
		 * NumberFormatException, which is not caught here and ends the session through run().
		 */
		private void doList(String line) throws IOException {
			if (mode != MailClient.TRANSACTION_MODE) {
				sendError("Wrong state");
				return;
			}
			StringTokenizer st = new StringTokenizer(line);
			int msg;
			int num = st.countTokens();
			st.nextToken();
			try {
				int[] sizes = client.getMessageSizes();
				// The token count includes the command itself, so 1 means no argument; tokens
				// after the number are ignored.
				if (num == 1) { // mail server should send entire list
					sendOK(client.getMessageCount()+" messages ("+client.getMboxSize()+" octets)");
					if (sizes != null)
						for (int ii=0; (ii<sizes.length) && (sizes[ii] != 0); ii++)
							os.write((ii+1)+" "+sizes[ii]+"\r\n");
					os.write(".\r\n");
					os.flush();
				} else {
					msg = Integer.parseInt(st.nextToken());
					if ((msg > 0) && (msg <= client.getMessageCount()))
						sendOK(msg+" "+sizes[msg-1]);
					else
						sendError("Message out of range");
				}
			} catch (MailClientException exc) {
				sendError("Command LIST unsuccessful");
			}
		}

		private void doUidl(String line) throws IOException {
			if (mode != MailClient.TRANSACTION_MODE) {
				sendError("Wrong state");
				return;
			}
			StringTokenizer st = new StringTokenizer(line);
			int msg;
			int num = st.countTokens();
			st.nextToken();
			try {
				String[] ids = client.getMessageIds();
				if (num == 1) { // mail server should send entire list
					sendOK("");
					// The listing stops at the array end or at the first null id.
					for (int ii=0; (ii<ids.length) && (ids[ii] != null); ii++)
						os.write((ii+1)+" "+ids[ii]+"\r\n");
					os.write(".\r\n");
					os.flush();
				} else {
					msg = Integer.parseInt(st.nextToken());
					if ((msg > 0) && (msg <= client.getMessageCount()))
						sendOK(msg+" "+ids[msg-1]);
					else
						sendError("Message out of range");
				}
			} catch (MailClientException exc) {
				sendError("Command LIST unsuccessful");
			}
		}

		/**
		 * Both a message number and a line count are required; the count is only parsed, and the
		 * headers are sent whole. The range check uses getMaxMessageCount rather than
		 * getMessageCount.
		 */
		private void doTop(String line) throws IOException {
			if (mode != MailClient.TRANSACTION_MODE) {
				sendError("Wrong state");
				return;
			}
			StringTokenizer st = new StringTokenizer(line);
			int num = st.countTokens();
			if (num != 3) {
				sendError("Insufficient number of params");
				return;
			}
			st.nextToken();
			int msg = Integer.parseInt(st.nextToken());
			Integer.parseInt(st.nextToken()); // num_body_lines
			try {
				if ((msg > 0) && (msg <= client.getMaxMessageCount())) {
					String headers = client.getMessageHeaders(msg);
					sendOK("");
					os.write(headers);
					os.write(".\r\n");
					os.flush();
				} else {
					sendError("Message out of range");
				}
			} catch (MailClientException exc) {
				sendError("Command TOP unsuccessful");
			}
		}

		private void doRetr(String line) throws IOException {
			if (mode != MailClient.TRANSACTION_MODE) {
				sendError("Wrong state");
				return;
			}
			StringTokenizer st = new StringTokenizer(line);
			int num = st.countTokens();
			if (num != 2) {
				sendError("Insufficient number of params");
				return;
			}
			st.nextToken();
			int msg = Integer.parseInt(st.nextToken());
			try {
				if ((msg > 0) && (msg <= client.getMaxMessageCount())) {
					// The OK line goes out before the fetch, and the message is streamed straight
					// into the client's writer; if the fetch fails, an -ERR line follows the OK.
					sendOK("");
					client.getMessageToStream(msg,os);
					os.write(".\r\n");
					os.flush();
				} else {
					sendError("Message out of range");
				}
			} catch (MailClientException exc) {
				sendError("Command RETR unsuccessful");
				Logger.println(exc);
			}
		}

		private void doDele(String line) throws IOException {
			if (mode != MailClient.TRANSACTION_MODE) {
				sendError("Wrong state");
				return;
			}
			StringTokenizer st = new StringTokenizer(line);
			int num = st.countTokens();
			if (num != 2) {
				sendError("Insufficient number of params");
				return;
			}
			st.nextToken();
			int msg = Integer.parseInt(st.nextToken());
			try {
				if ((msg > 0) && (msg <= client.getMaxMessageCount())) {
					// The delete is forwarded to the external client immediately.
					client.delete(msg);
					sendOK("Message "+msg+" deleted");
				} else {
					sendError("Message out of range");
				}
			} catch (MailClientException exc) {
				sendError("Command DELE unsuccessful");
			}
		}


		private void doRset(String line) throws IOException {
			if (mode != MailClient.TRANSACTION_MODE) {
				sendError("Wrong state");
				return;
			}
			try {
					client.undelete();
					sendOK("Mailbox contains "+client.getMessageCount()+" messages");
			} catch (MailClientException exc) {
				sendError("Command RSET unsuccessful");
			}
		}

		/**
		 * Accepted in any state; client is still null before a successful USER. The socket is
		 * closed and the loop stopped even when closing the client fails, and run() then releases
		 * the lock.
		 */
		private void doQuit(String line) throws IOException {
			try {
				if (client != null) client.close();
				sendOK("POP3 Proxy Session closed");
			} catch (MailClientException exc) {
				sendError("Command QUIT unsuccessful");
			}
			socket.close();
			running = false;
		}

	}

	/**
	 * Source of the configured accounts and passed to each Censor.
	 */
	protected Context globalContext;
	/**
	 * Number of live sessions, changed only while holding this proxy's lock.
	 */
	protected int runningChecks = 0;

	public POP3Proxy(Context ctxt) {
		globalContext = ctxt;
		// globalContext is set before the listener starts, because sessions read it as soon as
		// they run.
		new ProxyServer();
	}
}
