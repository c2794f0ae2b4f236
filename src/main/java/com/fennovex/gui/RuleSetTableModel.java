/*
 * Lets the user view and edit a Vector of RuleSet objects as four columns: name, relation, weight
 * and enabled flag. The vector given to setRuleSets is kept, not copied, so edits change its
 * RuleSet objects in place, and null becomes an empty vector. Relations show as the GuiStrings
 * texts Or, And and Sum and are mapped back by comparing against the same texts. getValueAt and
 * setValueAt share a one-row cache that a new vector or an empty row count resets.
 */
package com.fennovex.gui;

import com.fennovex.RuleSet;

import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class RuleSetTableModel extends AbstractTableModel
{
	private Vector		ruleSets = null;
	private Class 		columnClasses[] = new Class[]
	{
		String.class, String.class, Integer.class, Boolean.class
	};
	private ResourceBundle	guiStrings = ResourceBundle.getBundle("com/fennovex/gui/GuiStrings");

	/**
	 * Last RuleSet looked up and its row; -1 means nothing cached.
	 */
	private RuleSet	lastSet = null;
	private int		lastRow = -1;
	
	public RuleSetTableModel(Vector set)
	{
		setRuleSets(set);
	}

	public void setRuleSets(Vector set)
	{
		if (set != null)
		{
			ruleSets = set;
		}
		else ruleSets = new Vector();
		lastRow = -1;
		lastSet = null;

		fireTableDataChanged();
	}

	public Class getColumnClass(int colIndex)
	{
		return columnClasses[colIndex];
	}

	public int getRowCount()
	{
		int rowCount = ruleSets.size();
		if (rowCount == 0)
		{
			lastRow = -1;
			lastSet = null;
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
			return guiStrings.getString("Name");
		case 1:
			return guiStrings.getString("Relation");
		case 2:
			return guiStrings.getString("Weight");
		case 3:
			return guiStrings.getString("Enabled");
		}
		return null;
	}

	public boolean isCellEditable(int row, int column)
	{
		return true;
	}

	public Object getValueAt(int row, int column)
	{
		if (row != lastRow)
		{
			lastSet = (RuleSet)ruleSets.elementAt(row);
			if (lastSet == null)
			{
				lastRow = -1;
			}
			else lastRow = row;
		}

		if (lastSet == null) return null;

		switch (column)
		{
		case 0:
			return lastSet.setName;
		case 1:
			{
				String relationDesc = null;
				// The relation codes map to Or, And, Sum; any other value shows as null.
				switch (lastSet.relation)
				{
				case RuleSet.OR:
					relationDesc = guiStrings.getString("Or");
					break;
				case RuleSet.AND:
					relationDesc = guiStrings.getString("And");
					break;
				case RuleSet.ADD:
					relationDesc = guiStrings.getString("Sum");
					break;
				}
			
				return relationDesc;
			}
		case 2:
			return new Integer(lastSet.weight);
		case 3:
			return new Boolean(lastSet.enabled);
		}
		return null;
	}

	public void setValueAt(Object value, int row, int column)
	{
		if (row != lastRow)
		{
			lastSet = (RuleSet)ruleSets.elementAt(row);
			if (lastSet == null)
			{
				lastRow = -1;
			}
			else lastRow = row;
		}

		if (lastSet == null) return;

		switch (column)
		{
		case 0:
			lastSet.setName = (String)value;
			break;
		case 1:
			{
				// Text matching none of Or, And or Sum leaves relation unchanged.
				String relationDesc = (String)value;
				if (relationDesc.equals(guiStrings.getString("Or")))
				{
					lastSet.relation = RuleSet.OR;
				}
				if (relationDesc.equals(guiStrings.getString("And")))
				{
					lastSet.relation = RuleSet.AND;
				}
				if (relationDesc.equals(guiStrings.getString("Sum")))
				{
					lastSet.relation = RuleSet.ADD;
				}
			}
			break;
		// An Integer is unboxed; anything else is cast to String and parsed, so "12" gives 12 and
		// text such as "12 " throws NumberFormatException.
		case 2:
			// The editor may hand back either an Integer or its text
			if (value.getClass().isAssignableFrom(Integer.class))
			{
				lastSet.weight = ((Integer)value).intValue();
			}
			else lastSet.weight =  Integer.parseInt((String)value);
			break;
		case 3:
			// The value must be a Boolean.
			lastSet.enabled = ((Boolean)value).booleanValue();
			break;
		}

		// Only the edited cell is reported to listeners.
		fireTableCellUpdated(row, column);
	}
}
