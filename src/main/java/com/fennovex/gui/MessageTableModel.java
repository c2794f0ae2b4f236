package com.fennovex.gui;

import com.fennovex.Account;
import com.fennovex.Message;
import com.fennovex.util.Logger;
import com.fennovex.util.Notification;
import com.fennovex.util.NotificationCenter;

import java.awt.Color;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class MessageTableModel extends AbstractTableModel{
	private Account									account			= null;

	/** Collection of Message uniqueId's */
	private Vector									messages		= null;

	private Class<?>[] columnClasses = {
		String.class, String.class, Date.class, Integer.class
	};

	private ResourceBundle guiStrings = ResourceBundle.getBundle("com/fennovex/gui/GuiStrings");

	private Message lastMessage = null;
	private int lastRow = -1;

	public MessageTableModel(Account account){
		this.account = account;
		rebuildMessageList(new Notification("MailCheckEnd", this.account));
		try{
			NotificationCenter.defaultCenter().addObserver(this, "rebuildMessageList", "MailCheckEnd", this.account);
			NotificationCenter.defaultCenter().addObserver(this, "rebuildMessageList", "MailBounceEnd", this.account);
			NotificationCenter.defaultCenter().addObserver(this, "rebuildMessageList", "SpamCopReportEnd", this.account);
		}
		catch(NoSuchMethodException exc){
			Logger.println(exc);
		}
	}

	public Class<?> getColumnClass(int colIndex){return columnClasses[colIndex];}

	public int getRowCount(){
		int rowCount = messages.size();
		// An empty list clears the row cache so a stale message is never shown once rows reappear.
		if (rowCount==0){
			lastRow = -1;
			lastMessage = null;
		}
		return rowCount;
	}

	public int getColumnCount(){
		return columnClasses.length;
	}

	public String getColumnName(int column){
		switch (column) {
	      case 0:
	    	  return guiStrings.getString("From");
	      case 1:
	    	  return guiStrings.getString("Subject");
	      case 2:
	    	  return guiStrings.getString("Date");
	      case 3:
	    	  return guiStrings.getString("Score");
		}
		return null;
	}

	public Message getMessageAtRow(int row) {
		return (Message)account.context.messages.get(messages.elementAt(row));
	}

	public Object getValueAt(int row, int column){
		// Store off the current Message we're being asked for data from
		if (row != lastRow){
			lastMessage = getMessageAtRow(row);
			if (lastMessage == null)
				lastRow = -1;
			else
				lastRow = row;
		}

		// If we don't have any data, then we have no data values
		if (lastMessage == null)
			return null;

		// Set the appropriate data per column
		switch (column) {
			case 0: // From
				return lastMessage.from != null ? lastMessage.from : "";
			case 1: // Subject
				return lastMessage.subject != null ? lastMessage.subject : "";
	        case 2: // Date
	        	return lastMessage.readTime;
	        case 3: // Score
	        	return new Integer(lastMessage.score);
	        }
		return null;
	}

	public boolean isCellEditable(int rowIndex, int colIndex){
		return false;
	}

	/**
	 * Takes a Notification so it can be registered as an observer method; the constructor calls it
	 * directly with a synthetic MailCheckEnd notification to fill the list once.
	 */
	public void rebuildMessageList(Notification not) {
		Enumeration enumMsgs = account.context.messages.keys();
		messages = new Vector(account.context.messages.size());
		// The cached row must be dropped here, because after a rebuild the same row index can
		// refer to a different message.
		lastMessage = null;
		lastRow = -1;

		while(enumMsgs.hasMoreElements()){
			Message msg = (Message)account.context.messages.get(enumMsgs.nextElement());
			// Messages are kept newest first: each one is inserted before the first entry with an
			// older read time, so ties keep arrival order. With read times 5, 9, 7 the list
			// becomes 9, 7, 5.
			long readTime = msg.readTime.getTime();

			// iterate the messages checking times
			int ii = 0;
			// This is a linear scan per message, so a rebuild is quadratic in the number of
			// messages in the context.
			for(ii = 0; ii < messages.size(); ii++){
				Message msgChk = (Message)account.context.messages.get(messages.elementAt(ii));
				if (msgChk.readTime.getTime() < readTime)
					break;
			}
			messages.insertElementAt(msg.uniqueId, ii);
		}
		fireTableDataChanged();
	}

	private String cleanAddress(String from){
		// Clean up the address a little; a message without sender gives null, since an empty
		// entry in a book would match every address
		String sender=null, domain=null;
		if (from == null || from.trim().length() == 0)
			return null;
		int beginSender = from.indexOf("<");
		if (beginSender > 0)
			from = from.substring(beginSender);

		StringTokenizer st = new StringTokenizer(from, "@");
		// Without an "@" the input is returned as it stands, even if it still holds angle
		// brackets.
		if (st.countTokens() > 1){
			String beforeAt = st.nextToken();
			String afterAt = st.nextToken();

			// get the sender after the <
			beginSender = beforeAt.lastIndexOf("<");
			if (beginSender < 0)
				sender = beforeAt;
			else
				sender = beforeAt.substring(beginSender+1);

		    // get the domain before a >, if any
			int endDomain = afterAt.indexOf(">");
			if (endDomain < 0)
				domain = afterAt;
			else
				domain = afterAt.substring(0, endDomain);

			return (new StringBuffer(sender)).append("@").append(domain).toString();
		}
		return from;
	}

	public void addToBlackBook(int[] selectedMessages){
		// iterate to add each message selected to blackbook
		for (int ii=0; ii < selectedMessages.length; ii++){
			Message msg = getMessageAtRow(selectedMessages[ii]);

			// add to the black book
			String sender = cleanAddress(msg.from);
			if (sender != null && !account.context.blackBook.contains(sender))
				account.context.blackBook.addElement(sender);

			// A score of 100 is set directly, whatever the threshold is.
			msg.score = 100;
		}

		// Save the updated context
		try{
			// A failed save is reported; the in-memory changes stay and the table still refreshes.
			account.context.save();
		}
		catch(IOException e){
			Logger.error("Can't save changes! File locked, perhaps?");
		}

		fireTableDataChanged();
	}

	public void addToAddressBook(int[] selectedMessages){
		// iterate to add each message selected to addressbook
		for (int ii=0; ii < selectedMessages.length; ii++){
			Message msg = getMessageAtRow(selectedMessages[ii]);

			// add to the address book, being sure to use the from field without any leading stuff
			String sender = cleanAddress(msg.from);
			if (sender != null && !account.context.addressBook.contains(sender))
				account.context.addressBook.addElement(sender);

			msg.score = -1;
		}

		// Save the updated context
		try{
			account.context.save();
		}
		catch(IOException e){
			Logger.error("Can't save changes! File locked, perhaps?");
		}

		fireTableDataChanged();
	}

	public void markForRetrieve(int[] selectedMessages){
		// iterate to reset each message selected
		for (int ii=0; ii < selectedMessages.length; ii++){
			Message msg = getMessageAtRow(selectedMessages[ii]);
			msg.score = -1;
		}

		// Save the updated context
		try{
			account.context.save();
		}
		catch(IOException e){
			Logger.error("Can't save changes! File locked, perhaps?");
		}

		fireTableDataChanged();
	}

	public void markForDelete(int[] selectedMessages){
		// iterate to set each message selected above the high score
		for (int ii=0; ii < selectedMessages.length; ii++){
			Message msg = getMessageAtRow(selectedMessages[ii]);
			// One above highScore, so getRowColor shows the message red instead of yellow.
			msg.score = account.context.highScore + 1;
		}

		// Save the updated context
		try{
			account.context.save();
		}
		catch(IOException e){
			Logger.error("Can't save changes! File locked, perhaps?");
		}

		fireTableDataChanged();
	}

	/**
	 * Must be called when the table is discarded, or the notification center keeps this model
	 * registered.
	 */
	public void cleanup() {
		NotificationCenter.defaultCenter().removeObserver(this);
	}

	public Color getRowColor(int row){
		long now = new Date().getTime();
		// Store off the current Message we're being asked for data from
		if (row != lastRow){
			lastMessage = getMessageAtRow(row);
			if (lastMessage == null)
				lastRow = -1;
			else
				lastRow = row;
		}

		// If we don't have any data, then we have no data values
		if (lastMessage == null)
			return null;

		// Whole days since the message was read, truncated; 86400000 is the number of milliseconds
		// in a day, so 36 hours gives 1.
		int daysPassed = (int)((now - lastMessage.readTime.getTime()) / 86400000);

		// Scores at or above the threshold are red, except that a message younger than deleteDays
		// whose score is not above highScore is shown yellow; everything below the threshold is
		// green.
		if (lastMessage.score >= account.context.threshold) {
			if (daysPassed < account.context.deleteDays && lastMessage.score <= account.context.highScore)
				return Color.yellow;
			return Color.red;
		}
		else{
			return Color.green;
		}
	}
}
