/*
 * Shows one account's messages as a read-only table of sender, subject, time and score, newest
 * first. The model keeps only message unique ids in order and resolves each row through
 * account.context.messages. The constructor builds the list and subscribes rebuildMessageList to
 * three end-of-task notifications for this account; cleanup unsubscribes it. The four row actions
 * change the scores of the selected rows, save the context and refresh the table. getValueAt and
 * getRowColor share a one-row cache of the last message looked up.
 */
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

public class MessageTableModel extends AbstractTableModel
{
	private Account account = null;
	/**
	 * Unique ids of the messages, sorted newest first; row i maps to the id at index i.
	 */
	private Vector messages = null;
	private Class columnClasses[] = new Class[]
	{
		String.class, String.class, Date.class, Integer.class
	};

	private ResourceBundle guiStrings = ResourceBundle.getBundle("com/fennovex/gui/GuiStrings");

	/**
	 * Cache of the message at lastRow, shared by getValueAt and getRowColor so the cells of one
	 * row reuse one lookup; lastRow -1 means empty, and every rebuild clears it because row
	 * numbers then point elsewhere.
	 */
	private Message	lastMessage = null;
	private int		lastRow = -1;

	public MessageTableModel(Account acct)
	{
		this.account = acct;

		rebuildMessageList(new Notification("MailCheckEnd", account));
		try
		{
			// Observers are named by method, which is why NoSuchMethodException can be thrown;
			// renaming rebuildMessageList would make registration fail, and only a log line would
			// show it.
			NotificationCenter.defaultCenter().addObserver(this, "rebuildMessageList", "MailCheckEnd", account);
			NotificationCenter.defaultCenter().addObserver(this, "rebuildMessageList", "MailBounceEnd", account);
			NotificationCenter.defaultCenter().addObserver(this, "rebuildMessageList", "SpamCopReportEnd", account);
		}
		catch (NoSuchMethodException exc)
		{
			Logger.println(exc);
		}
	}

	public Class getColumnClass(int colIndex)
	{
		return columnClasses[colIndex];
	}

	public int getRowCount()
	{
		int rowCount = messages.size();
		// An empty table also drops the cache, so no stale message survives.
		if (rowCount == 0)
		{
			lastRow = -1;
			lastMessage = null;
		}
		return rowCount;
	}

	public int getColumnCount()
	{
		return columnClasses.length;
	}

	public String getColumnName(int column)
	{
		switch (column)
		{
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

	public Message getMessageAtRow(int row)
	{
		return (Message)account.context.messages.get(messages.elementAt(row));
	}

	public Object getValueAt(int row, int column)
	{
		if (row != lastRow)
		{
			lastMessage = getMessageAtRow(row);
			if (lastMessage == null)
			{
				lastRow = -1;
			}
			else lastRow = row;
		}

		if (lastMessage == null) return null;

		switch (column)
		{
		case 0:
			return (lastMessage.from != null) ? lastMessage.from : "";
		case 1:
			return (lastMessage.subject != null) ? lastMessage.subject : "";
		case 2:
			return lastMessage.readTime;
		case 3:
			return new Integer(lastMessage.score);
		}
		return null;
	}

	public boolean isCellEditable(int row, int column)
	{
		return false;
	}

	public void rebuildMessageList(Notification not)
	{
		Enumeration enumMsgs = account.context.messages.keys();
		messages = new Vector(account.context.messages.size());

		lastMessage = null;
		lastRow = -1;
		
		// Keep the list sorted newest first while inserting
		while (enumMsgs.hasMoreElements())
		{
			Message msg = (Message)account.context.messages.get(enumMsgs.nextElement());
			long readTime = msg.readTime.getTime();
			
			int ii;
			// Insertion sort: scan to the first message older than the new one and insert before
			// it. Times 5, 9, 7 give [5], then [9, 5], then [9, 7, 5]; a message with an equal
			// time goes after the ones already there.
			for (ii = 0; ii < messages.size(); ii++)
			{
				Message msgChk = (Message)account.context.messages.get(messages.elementAt(ii));
				if (msgChk.readTime.getTime() < readTime)
				{
					// The message we're adding is newer than this one
					break;
				}
			}
			
			// Insert it into the array.
			messages.insertElementAt(msg.uniqueId, ii);
		}

		fireTableDataChanged();
	}

	private String cleanAddress(String from)
	{
		String sender = null;
		String domain = null;

		// A message without sender gives null
		if (from == null) return null;

		int beginSender;
		if ((beginSender = from.indexOf("<")) > 0)
		{
			from = from.substring(beginSender);
		}

		StringTokenizer st = new StringTokenizer(from, "@");
		// Without an "@" the address is kept as it stands
		if (st.countTokens() < 2) return from;
		String beforeAt = st.nextToken();
		String afterAt = st.nextToken();

		beginSender = beforeAt.lastIndexOf("<");
		if (beginSender < 0)
		{
			sender = beforeAt;
		}
		else sender = beforeAt.substring(beginSender + 1);

		int endDomain = afterAt.indexOf(">");
		if (endDomain < 0)
		{
			domain = afterAt;
		}
		else domain = afterAt.substring(0, endDomain);

		return sender + "@" + domain;
	}

	public void addToBlackBook(int[] selectedMessages)
	{
		for (int ii = 0; ii < selectedMessages.length; ii++)
		{
			Message msg = getMessageAtRow(selectedMessages[ii]);

			String sender = cleanAddress(msg.from);
			if (sender != null && !account.context.blackBook.contains(sender))
			{
				account.context.blackBook.addElement(sender);
			}
			// Every selected message gets score 100, even when its sender was already listed.
			msg.score = 100;
		}

		try
		{
			account.context.save();
		}
		catch (IOException e)
		{
		}

		fireTableDataChanged();
	}

	public void addToAddressBook(int[] selectedMessages)
	{
		for (int ii = 0; ii < selectedMessages.length; ii++)
		{
			Message msg = getMessageAtRow(selectedMessages[ii]);

			String sender = cleanAddress(msg.from);
			if (sender != null && !account.context.addressBook.contains(sender))
			{
				account.context.addressBook.addElement(sender);
			}
			msg.score = -1;		// Auto retrieve
		}

		try
		{
			account.context.save();
		}
		catch (IOException e)
		{
		}

		fireTableDataChanged();
	}

	public void markForRetrieve(int[] selectedMessages)
	{
		for (int ii = 0; ii < selectedMessages.length; ii++)
		{
			Message msg = getMessageAtRow(selectedMessages[ii]);
			msg.score = -1;		// Auto retrieve
		}

		try
		{
			account.context.save();
		}
		catch (IOException e)
		{
		}

		fireTableDataChanged();
	}

	public void markForDelete(int[] selectedMessages)
	{
		for (int ii = 0; ii < selectedMessages.length; ii++)
		{
			Message msg = getMessageAtRow(selectedMessages[ii]);
			// A score above highScore is shown red by getRowColor whenever it also reaches
			// threshold.
			msg.score = account.context.highScore + 1;	// Auto delete
		}

		try
		{
			account.context.save();
		}
		catch (IOException e)
		{
		}

		fireTableDataChanged();
	}

	public void cleanup()
	{
		NotificationCenter.defaultCenter().removeObserver(this);
	}

	public Color getRowColor(int row)
	{
		long now = new Date().getTime();

		if (row != lastRow)
		{
			lastMessage = getMessageAtRow(row);
			if (lastMessage == null)
			{
				lastRow = -1;
			}
			else lastRow = row;
		}

		if (lastMessage == null) return null;

		// Whole days since readTime, rounded down: 36 hours gives 1.
		int daysPassed = (int)((now - lastMessage.readTime.getTime()) / (1000L * 60L * 60L * 24L));

		// Below threshold is green; otherwise yellow while younger than deleteDays and not above
		// highScore, else red. With threshold 50, highScore 100 and deleteDays 7, score 60 at 2
		// days is yellow, at 10 days red, and score 101 red at any age.
		if (lastMessage.score >= account.context.threshold)
		{
			if ((daysPassed < account.context.deleteDays) && (lastMessage.score <= account.context.highScore))
			{
				return Color.yellow;
			}
			else return Color.red;
		}
		else return Color.green;

	}

}
