/*
 * Scores one message on a thread of its own and writes the result into msg.score, which Censor
 * reads after its wait.
 */
package com.fennovex.net;

import com.fennovex.Context;
import com.fennovex.Message;
import com.fennovex.util.Logger;

public class CheckMessageTask implements Runnable {
	Context gContext;
	Context aContext;
	Message msg;
	
	public CheckMessageTask(Context g, Context a, Message msg) {
		this.gContext = g;
		this.aContext = a;
		this.msg = msg;
	}
	
	/**
	 * Address books take priority and give -1, then black books give 100; otherwise the score is
	 * the sum of both filters, unless either context is locked, which leaves the score unchanged.
	 */
	public void run() {
		// Check against address and black book
		if (msg.isInAddressBook(gContext.addressBook) || msg.isInAddressBook(aContext.addressBook))
			msg.score = -1;
		else if (msg.isInBlackBook(gContext.blackBook) || msg.isInBlackBook(aContext.blackBook))
			msg.score = 100;	
		else if (!gContext.locked && !aContext.locked)
			msg.score = gContext.filter.evaluateMessage(msg) + aContext.filter.evaluateMessage(msg);
	
		// Only scores from 0 up to below the threshold get the blacklist lookup; a hit sets the
		// score to 90.
		if (msg.score >= 0 && msg.score < aContext.threshold) {
			// Check against blacklist if needed,
			// to save bandwidth
			Logger.debug("Checking BLs...");
			String blserver;
			if ((blserver = msg.checkAgainstBlackList()) != null) {
				msg.score = 90;
				msg.rules.addElement("Blacklist:" + blserver + "/" + msg.score);
			}
		}
		
		if (msg.score >= 0 && msg.score < aContext.threshold && aContext.verifyScore != 0) {
			// Sender verification replaces the score outright: with verifyScore 10, a passing
			// check gives -10 and a failing one 10, whatever the filters gave.
			msg.score = (new SMTPChecker()).check(msg) ? -aContext.verifyScore : aContext.verifyScore;
			msg.rules.addElement("Sender verification:" + msg.score);
		}
		
		if (msg.score > 0) {
			Logger.debug("Message from " + msg.from + " got a score of " + msg.score);
			Logger.debug("Reasons: " + msg.rules);
		}
	}
}
