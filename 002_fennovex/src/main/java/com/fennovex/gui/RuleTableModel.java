/*
 * Lets the user view and edit a Vector of Rule objects as four columns: header name, match type,
 * match text and regular-expression flag. The vector passed to setRules is kept, not copied, so
 * cell edits change the caller's Rule objects directly. Match types show as GuiStrings texts and
 * are mapped back by comparing against the same texts. getValueAt and setValueAt share a one-row
 * cache that setRules and an empty row count reset.
 */
package com.fennovex.gui;

import com.fennovex.Rule;

import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class RuleTableModel extends AbstractTableModel
{
	public Vector		rules = null;
	private Class 		columnClasses[] = new Class[]
	{
		String.class, String.class, String.class, Boolean.class
	};
	private ResourceBundle	guiStrings = ResourceBundle.getBundle("com/fennovex/gui/GuiStrings");

	private Rule	lastRule = null;
	private int		lastRow = -1;
	
	public RuleTableModel(Vector set)
	{
		setRules(set);
	}

	public void setRules(Vector set)
	{
		if (set != null)
		{
			rules = set;
		}
		else rules = new Vector();
		// The cache is cleared because the new vector may hold other rules at the same rows.
		lastRow = -1;
		lastRule = null;
	
		fireTableDataChanged();
	}

	public Class getColumnClass(int colIndex)
	{
		return columnClasses[colIndex];
	}

	public int getRowCount()
	{
		int rowCount = rules.size();
		if (rowCount == 0)
		{
			lastRow = -1;
			lastRule = null;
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
			return guiStrings.getString("Header");
		case 1:
			return guiStrings.getString("Match");
		case 2:
			return guiStrings.getString("Data");
		case 3:
			return guiStrings.getString("RE");
		}
		return null;
	}

	public boolean isCellEditable(int row, int column)
	{
		return true;
	}

	public Object getValueAt(int row, int column)
	{
		// elementAt throws for a row outside the vector; a null element leaves the cache empty and
		// the cell null.
		if (row != lastRow)
		{
			lastRule = (Rule)rules.elementAt(row);
			if (lastRule == null)
			{
				lastRow = -1;
			}
			else lastRow = row;
		}

		if (lastRule == null) return null;

		switch (column)
		{
		case 0:
			return lastRule.headerName;
		case 1:
			{
				String matchDesc = null;
				// The match codes map to Contains, NoContains, MyAddress, NoMyAddress; any
				// other value shows as null.
				switch (lastRule.matchType)
				{
				case Rule.CONTAINS:
					matchDesc = guiStrings.getString("Contains");
					break;
				case Rule.NO_CONTAINS:
					matchDesc = guiStrings.getString("NoContains");
					break;
				case Rule.USER_ADDR:
					matchDesc = guiStrings.getString("MyAddress");
					break;
				case Rule.NO_USER_ADDR:
					matchDesc = guiStrings.getString("NoMyAddress");
					break;
				}
			
				return matchDesc;
			}
		case 2:
			return lastRule.matchStr;
		case 3:
			return new Boolean(lastRule.isRegExp);
		}
		return null;
	}

	public void setValueAt(Object value, int row, int column)
	{
		if (row != lastRow)
		{
			lastRule = (Rule)rules.elementAt(row);
			if (lastRule == null)
			{
				lastRow = -1;
			}
			else lastRow = row;
		}

		if (lastRule == null) return;

		switch (column)
		{
		case 0:
			lastRule.headerName = (String)value;
			break;
		case 1:
			{
				// The value must be a String; text matching none of the four descriptions leaves
				// matchType unchanged.
				String matchDesc = (String)value;
				if (matchDesc.equals(guiStrings.getString("Contains")))
				{
					lastRule.matchType = Rule.CONTAINS;
				}
				if (matchDesc.equals(guiStrings.getString("NoContains")))
				{
					lastRule.matchType = Rule.NO_CONTAINS;
				}
				if (matchDesc.equals(guiStrings.getString("MyAddress")))
				{
					lastRule.matchType = Rule.USER_ADDR;
				}
				if (matchDesc.equals(guiStrings.getString("NoMyAddress")))
				{
					lastRule.matchType = Rule.NO_USER_ADDR;
				}
			}
			break;
		case 2:
			// Surrounding spaces are trimmed, and checkRegExp runs after every change to the text
			// or the flag.
			lastRule.matchStr = ((String)value).trim();
			lastRule.checkRegExp();
			break;
		case 3:
			lastRule.isRegExp = ((Boolean)value).booleanValue();
			lastRule.checkRegExp();
			break;
		}

		// Only the edited cell is reported to listeners.
		fireTableCellUpdated(row, column);
	}
}
