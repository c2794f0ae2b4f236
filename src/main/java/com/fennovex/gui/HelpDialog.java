/*
 * Shows HTML help pages from the classpath in one shared, static editor pane wrapped in a scroll
 * pane and displayed in a modal message dialog. helpInit must run first: it sizes both components,
 * attaches the link listener and places the pane inside the scroll pane that showDialog displays.
 * Activated links load into the same pane, so navigation stays inside the dialog.
 */
package com.fennovex.gui;

import com.fennovex.util.Logger;

import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/**
 * GUI Help Dialog Utility.
 * Used to show help in HTML documents.
 */
public class HelpDialog {
  private static JEditorPane helpPane = new JEditorPane();
  private static JScrollPane helpScrollPane = new JScrollPane();
  /**
   * Frame-targeted links are handed to the HTML document so only the target frame changes; other
   * links replace the whole page, and a failed load is only logged.
   */
  private static HyperlinkListener linkListener = new HyperlinkListener() {
    /**
     * Process the HyperlinkEvent.
     *
     * @param e the hyperlink event
     */
    public void hyperlinkUpdate(HyperlinkEvent e) {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        if (e instanceof HTMLFrameHyperlinkEvent) {
          ((HTMLDocument)helpPane.getDocument()).processHTMLFrameHyperlinkEvent(
            (HTMLFrameHyperlinkEvent)e);
        } else {
          try {
            helpPane.setPage(e.getURL());
          } catch (IOException ioe) {
            Logger.println(ioe);
          }
        }
      }
    }
  };


  public static void helpInit() {
    jbInit();
  }


  private static void jbInit() {
    helpPane.setMinimumSize(new Dimension(240, 144));
    helpPane.setPreferredSize(new Dimension(464, 304));
    helpPane.setEditable(false);
    helpPane.addHyperlinkListener(linkListener);

    helpScrollPane.setMinimumSize(new Dimension(256, 160));
    helpScrollPane.setPreferredSize(new Dimension(480, 320));
    // Without this call the scroll pane shown by showDialog would have nothing in its viewport.
    helpScrollPane.getViewport().add(helpPane, null);
  }


  public static void showDialog(Component parent, String helpFile) {
    URL url = null;
    try {
      url = HelpDialog.class.getResource(helpFile);
    } catch (Exception exc) {
      Logger.println(exc);
      url = null;
    }

    // A missing resource only logs an error and opens no dialog; a page that is found but fails to
    // load still opens the dialog with the pane's previous contents.
    if (url != null) {
      try {
        Logger.debug("Help URL: " + url);
        helpPane.setPage(url);
      } catch (IOException exc) {
        Logger.println(exc);
      }
      JOptionPane.showMessageDialog(parent,
                    helpScrollPane,
                    ResourceBundle.getBundle("com/fennovex/gui/GuiStrings").getString("Help"),
                    JOptionPane.PLAIN_MESSAGE);
    }
    else {
      Logger.error("Can't find help page \"" + helpFile + "\"!");
    }
  }
}
