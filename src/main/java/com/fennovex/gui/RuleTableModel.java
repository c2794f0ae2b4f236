/*
 * Backs an editable Swing table over a vector of Rule objects, one row per rule, with four
 * columns: header name, match type as a localized description, match string and a
 * regular-expression flag. Reads and edits both go through a one-row cache (lastRule, lastRow),
 * which setRules and an empty getRowCount reset. Edits write straight into the shared Rule
 * objects. Match descriptions are turned back into codes by comparing them with the resource
 * strings.
 */
package com.fennovex.gui;

import com.fennovex.Rule;

import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class RuleTableModel extends AbstractTableModel {

	/**
	 * setRules stores the caller's vector itself, so edits here change the caller's rules, and
	 * outside changes show up without any table event.
	 */
	public Vector		  						rules			= null;

	//Types of the columns.
	private Class<?>[] columnClasses = {
		String.class,
		String.class,
		String.class,
		Boolean.class
	};

	private ResourceBundle guiStrings = ResourceBundle.getBundle("com/fennovex/gui/GuiStrings");

	/**
	 * Holds the rule at lastRow; -1 means nothing is cached, and it must be cleared whenever the
	 * vector changes or an old row's rule would be served.
	 */
	private Rule lastRule = null;
	private int lastRow = -1;

	public RuleTableModel(Vector set){
		super();
		setRules(set);
	}

	public void setRules(Vector set){
		if (set != null)
			rules = set;
		else
			rules = new Vector();
		// The cache is cleared before firing, so the repaint that follows never reads a rule from
		// the previous vector.
		lastRow = -1;
		lastRule = null;
		fireTableDataChanged();
	}

	public Class<?> getColumnClass(int colIndex){return columnClasses[colIndex];}

	public int getRowCount(){
		int rowCount = rules.size();
		if (rowCount==0){
			lastRow = -1;
			lastRule = null;
		}
		return rowCount;
	}

	public int getColumnCount(){
		return columnClasses.length;
	}

	public String getColumnName(int column){
		switch (column) {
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

	/**
	 * Every cell is editable, including the Boolean column, which edits as a checkbox.
	 */
	public boolean isCellEditable(int rowIndex, int colIndex){
		return true;
	}

    public void setValueAt(Object value, int row, int column) {
		// A null element in the vector leaves the cache empty, and the edit is silently dropped.
		if (row != lastRow){
			lastRule = ((Rule)rules.elementAt(row));
			if (lastRule == null)
				lastRow = -1;
			else
				lastRow = row;
		}
		if (lastRule == null)
			return;

		switch (column) {
			case 0: // header name
				lastRule.headerName = (String)value;
				break;
	        case 1: // match description
	        	// get the code based on the match description
	        	String matchDesc = (String)value;
	        	// Text that matches none of the six descriptions leaves matchType unchanged, yet
	        	// the cell update still fires.
	        	if (matchDesc.equals(guiStrings.getString("Contains")))
	        		lastRule.matchType = Rule.CONTAINS;
	        	else if (matchDesc.equals(guiStrings.getString("NoContains")))
	        		lastRule.matchType = Rule.NO_CONTAINS;
	        	else if (matchDesc.equals(guiStrings.getString("MyAddress")))
	        		lastRule.matchType = Rule.USER_ADDR;
	        	else if (matchDesc.equals(guiStrings.getString("NoMyAddress")))
	        		lastRule.matchType = Rule.NO_USER_ADDR;
	        	else if (matchDesc.equals(guiStrings.getString("StartsWith")))
	        		lastRule.matchType = Rule.STARTS_WITH;
	        	else if (matchDesc.equals(guiStrings.getString("EndsWith")))
	        		lastRule.matchType = Rule.ENDS_WITH;
	        	break;
	        case 2: // data
	        	// Both the match string and the regex flag feed checkRegExp, so it runs again
	        	// after either one changes.
	        	lastRule.matchStr = ((String)value).trim();
	        	lastRule.checkRegExp();
	        	break;
	        case 3: // is it a reg experession?
	        	lastRule.isRegExp = ((Boolean)value).booleanValue();
	        	lastRule.checkRegExp();
	        	break;
	        }
			fireTableCellUpdated(row, column);
    }

    public Object getValueAt(int row, int column) {
		// Painting one row reads columns 0 to 3 in turn, so only the first read calls elementAt
		// and the rest reuse lastRule.
		if (row != lastRow){
			lastRule = ((Rule)rules.elementAt(row));
			if (lastRule == null)
				lastRow = -1;
			else
				lastRow = row;
		}
		if (lastRule == null)
			return null;

        switch (column) {
	        case 0: // header name
	        	return lastRule.headerName;
	        case 1: // match type
	        	// get the string based on the match
	        	String matchDesc = null; 
	        	// These codes must stay in step with setValueAt; an unknown code shows an
	        	// empty cell.
	        	switch(lastRule.matchType){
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
		        	case Rule.STARTS_WITH:
		            	matchDesc = guiStrings.getString("StartsWith");
		                break;
		        	case Rule.ENDS_WITH:
		        		matchDesc = guiStrings.getString("EndsWith");
		        		break;
		        }
	        	return matchDesc;
	        case 2: // data
	        	return lastRule.matchStr;
	        case 3: // is it a reg experession?
	        	// Returning a Boolean matches Boolean.class in columnClasses, so the table renders
	        	// this column as a checkbox.
	        	return new Boolean(lastRule.isRegExp);
	        }
        return null;
    }

}
