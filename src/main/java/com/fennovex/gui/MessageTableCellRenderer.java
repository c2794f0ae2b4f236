package com.fennovex.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

// Class used to display a row in the table
class MessageTableCellRenderer extends DefaultTableCellRenderer {
  // Formatting for display
  static final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);


  /**
   * Returns the component to use to display a row.
   * (sets the renderer for the Date and Image columns).
   *
   * @param table Table to get renderer for
   * @param value Value of the cell
   * @param isSelected True if cell is selected
   * @param hasFocus True if cell has focus
   * @param row Table row
   * @param column Table column
   */
  public Component getTableCellRendererComponent(JTable table,
                                   Object value,
                                   boolean isSelected,
                                   boolean hasFocus,
                                   int row,
                                   int column)
  {

    // Get rid of anything leftover in the Icon role
    if (getIcon() != null)
      setIcon(null);

    // All cells of a row have the same color, so let the row model decide it
    Color bkgnd;
    // A null colour leaves the background unchanged.
    if ((bkgnd = ((MessageTableModel)table.getModel()).getRowColor(row)) != null)
      this.setBackground(bkgnd);

    // Configure the JLabel in super (sets our default stuff, too).
    if (value instanceof Date) {
      // An epoch-zero date, time 0, is shown as a blank cell instead of a 1970 timestamp.
      if (((Date) value).getTime() == 0) {
        // hasFocus is always passed as false here and below, so the focus border is never drawn.
        return super.getTableCellRendererComponent(table, "", isSelected, false, row, column);
      } else {
        return super.getTableCellRendererComponent(table,
                                                   df.format(value),
                                                   isSelected,
                                                   false,
                                                   row,
                                                   column);
      }
    }


    if (value instanceof Image) {
      // A width of -1 keeps the aspect ratio. The height is two pixels under the row height, e.g.
      // 16 gives 14, so the icon fits inside the row.
      Image scaledImage = ((Image) value).getScaledInstance(-1,
                                                            table.getRowHeight() -
                                                            2,
                                                            Image.
                                                            SCALE_SMOOTH);
      setIcon(new ImageIcon(scaledImage));
      // The image is shown through the icon alone, so the cell text is empty.
      return super.getTableCellRendererComponent(table,
                                                 "",
                                                 isSelected,
                                                 false,
                                                 row,
                                                 column);
    }
    return super.getTableCellRendererComponent(table,
                                               value,
                                               isSelected,
                                               false,
                                               row,
                                               column);
  }
}
