/*
 * Builds the mailbox window for one account: a toolbar of action buttons and a progress bar above
 * a message table backed by MessageTableModel. Buttons act on the selected rows, either by passing
 * row indices to the model (mark, address book, block list) or by starting background threads that
 * check the mailbox, bounce messages through SMTPBouncer or report them through SpamCopReporter.
 * Title and progress updates come back as NotificationCenter callbacks registered in the
 * constructor, and dispose unregisters them. Network actions first ask for a password when the
 * account has none, and the row buttons are enabled only while rows are selected and disabled
 * again whenever the table model changes.
 */
package com.fennovex.gui;

import com.fennovex.Account;
import com.fennovex.ArmorConsole;
import com.fennovex.Message;
import com.fennovex.net.SMTPBouncer;
import com.fennovex.net.SpamCopReporter;
import com.fennovex.util.Logger;
import com.fennovex.util.Notification;
import com.fennovex.util.NotificationCenter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;

import org.xbill.DNS.FindServer;

/**
 * The screen where users check email.
 */
public class MailboxGUI extends JFrame implements TableModelListener {

  private JScrollPane messageScrollPane;
  private JButton accountPrefsButton;
  private JPanel messageListPanel;
  private JButton markDeleteButton;
  private JToolBar messageActionPanel;
  private JButton markRetrieveButton;
  private JTable messageTable;
  private JLabel statusListLabel;
  private JButton checkNowButton;
  private JButton addAddressButton;
  private JButton addBlockButton;
  private JButton bounceButton;
  private JButton spamCopButton;
  private JProgressBar progressBar;
  private JLabel passwordLabel;
  private JPasswordField mailPasswordField;
  private JButton helpButton;
  /**
   * Shared by every window and loaded when the class initializes; each label, tooltip and title
   * below is looked up here by key, and getString throws MissingResourceException for a key the
   * bundle lacks.
   */
  private static ResourceBundle guiStrings = ResourceBundle.getBundle("com/fennovex/gui/GuiStrings");

  /**
   * The account that this frame checks
   */
  Account account = null;

  /**
   * The model of the list of messages
   */
  private MessageTableModel messageModel =  null;
  /**
   * The custom table renderer used to show the messages
   */
  private MessageTableCellRenderer cellRenderer =  null;

  /**
   * The frame that displays the settings for this account
   */
  private SettingsGUI accountSettings;

  /**
   * The order is required: jbInit installs messageModel on the table, so the model must exist
   * first, and setupTable sizes the columns that the model supplies, so it must run after jbInit;
   * acct must be non-null because jbInit reads its fields.
   */
  public MailboxGUI(Account acct) {
    account = acct;
	messageModel = new MessageTableModel(account);
    jbInit();
	setupTable();
    accountSettings = new SettingsGUI(account.context);

	try {
		// Callbacks are bound by method name as a string, so renaming any of the public
		// show/hide/progress methods below breaks the binding; each call also passes this window's
		// account, and a NoSuchMethodException skips every registration after the failing one and
		// is only logged.
		NotificationCenter.defaultCenter().addObserver(this, "showMailCheck", "MailCheckStart", account);
		NotificationCenter.defaultCenter().addObserver(this, "hideMailCheck", "MailCheckEnd", account);
		NotificationCenter.defaultCenter().addObserver(this, "showMailBounce", "MailBounceStart", account);
		NotificationCenter.defaultCenter().addObserver(this, "hideMailBounce", "MailBounceEnd", account);
		NotificationCenter.defaultCenter().addObserver(this, "showMailReport", "SpamCopReportStart", account);
		NotificationCenter.defaultCenter().addObserver(this, "hideMailReport", "SpamCopReportEnd", account);
		NotificationCenter.defaultCenter().addObserver(this, "setupProgress", "MessageCount", account);
		NotificationCenter.defaultCenter().addObserver(this, "showProgress", "CheckMessage", account);
	} catch (NoSuchMethodException exc) {
		Logger.println(exc);
	}
  }

  /**
	 * This method is called from within the constructor to initialize the form.
	 */
  private void jbInit() {
    // All components are created before any is configured, since the listeners wired below refer
    // to several of them.
    passwordLabel = new JLabel();
    mailPasswordField = new JPasswordField();
    messageListPanel = new JPanel();
    statusListLabel = new JLabel();
    messageScrollPane = new JScrollPane();
    messageTable = new JTable();
    messageActionPanel = new JToolBar();
    markDeleteButton = new JButton();
    markRetrieveButton = new JButton();
    addAddressButton = new JButton();
    addBlockButton = new JButton();
    checkNowButton = new JButton();
    accountPrefsButton = new JButton();
    bounceButton = new JButton();
    spamCopButton = new JButton();
    progressBar = new JProgressBar();
    helpButton = new JButton();

    passwordLabel.setText(guiStrings.getString("EnterPassword"));
    passwordLabel.setRequestFocusEnabled(false);
    // The bare proxy user is the resting title; the show* callbacks replace it during work and
    // hideMailCheck puts it back.
    setTitle(account.proxyUser);
    addComponentListener(new java.awt.event.ComponentAdapter() {
      public void componentResized(java.awt.event.ComponentEvent evt) {
        messageBoxResized(evt);
      }
    });

    messageListPanel.setLayout(new BorderLayout());
		
    // The status strip has a fixed preferred height of 16 pixels and sits under the table in the
    // SOUTH slot.
    statusListLabel.setPreferredSize(new Dimension(128, 16));
    statusListLabel.setHorizontalAlignment(javax.swing.JTextField.LEFT);
    messageListPanel.add(statusListLabel,BorderLayout.SOUTH);
		
    messageScrollPane.setToolTipText(guiStrings.getString("MessageList"));
    messageScrollPane.setPreferredSize(new Dimension(610, 160));
    messageScrollPane.setMinimumSize(new Dimension(480, 64));
    // The table takes its rows and columns from messageModel; setupTable later reads the resulting
    // column model.
    messageTable.setModel(messageModel);

    messageTable.setFont(new Font("Dialog", Font.PLAIN, 11));
    messageTable.setPreferredScrollableViewportSize(new Dimension(600, 144));

    // Button enabling and the double-click details dialog both run from mouse release, not from a
    // selection listener.
    messageTable.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseReleased(MouseEvent evt) {
        messageTableMouseReleased(evt);
      }
    });

    messageScrollPane.setViewportView(messageTable);
		
    messageListPanel.add(messageScrollPane, java.awt.BorderLayout.CENTER);
    getContentPane().add(messageListPanel, java.awt.BorderLayout.CENTER);
		
    checkNowButton.setToolTipText(guiStrings.getString("CheckNow"));
    checkNowButton.setPreferredSize(new Dimension(36, 36));
    checkNowButton.setBorderPainted(false);
    // The icon path is resolved relative to this class's package, so the images folder must sit
    // beside the class on the classpath.
    checkNowButton.setIcon(new ImageIcon(MailboxGUI.class.getResource("images/CheckMailIcon.gif")));
    checkNowButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        checkNowButtonActionPerformed(evt);
      }
    });

    messageActionPanel.add(checkNowButton);

    bounceButton.setToolTipText(guiStrings.getString("BounceButton"));
    bounceButton.setPreferredSize(new Dimension(36, 36));
    bounceButton.setBorderPainted(false);
    bounceButton.setIcon(new ImageIcon(MailboxGUI.class.getResource("images/BounceIcon.gif")));
    // Starts disabled like the other row buttons; enableButtons turns it on once rows are
    // selected, if a DNS server is known.
    bounceButton.setEnabled(false);
    bounceButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        bounceButtonActionPerformed(evt);
      }
    });

    messageActionPanel.add(bounceButton);

    spamCopButton.setToolTipText(guiStrings.getString("SpamCopButton"));
    spamCopButton.setPreferredSize(new Dimension(36, 36));
    spamCopButton.setBorderPainted(false);
    spamCopButton.setIcon(new ImageIcon(MailboxGUI.class.getResource("images/SpamCopIcon.gif")));
    spamCopButton.setEnabled(false);
    spamCopButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        spamCopButtonActionPerformed(evt);
      }
    });

    messageActionPanel.add(spamCopButton);
		
    markDeleteButton.setToolTipText(guiStrings.getString("MarkDelete"));
    markDeleteButton.setPreferredSize(new Dimension(36, 36));
    markDeleteButton.setBorderPainted(false);
    markDeleteButton.setIcon(new ImageIcon(MailboxGUI.class.getResource("images/DeleteIcon.gif")));
    markDeleteButton.setEnabled(false);
    markDeleteButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        markDeleteButtonActionPerformed(evt);
      }
    });

    messageActionPanel.add(markDeleteButton);
		
    markRetrieveButton.setToolTipText(guiStrings.getString("MarkRetrieve"));
    markRetrieveButton.setPreferredSize(new Dimension(36, 36));
    markRetrieveButton.setBorderPainted(false);
    markRetrieveButton.setIcon(new ImageIcon(MailboxGUI.class.getResource("images/RetrieveIcon.gif")));
    markRetrieveButton.setEnabled(false);
    markRetrieveButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        markRetrieveButtonActionPerformed(evt);
      }
    });

    messageActionPanel.add(markRetrieveButton);

    addAddressButton.setToolTipText(guiStrings.getString("AddToAddress"));
    addAddressButton.setPreferredSize(new Dimension(36, 36));
    addAddressButton.setBorderPainted(false);
    addAddressButton.setIcon(new ImageIcon(MailboxGUI.class.getResource("images/AddAddressIcon.gif")));
    addAddressButton.setEnabled(false);
    addAddressButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addAddressButtonActionPerformed(evt);
      }
    });

    messageActionPanel.add(addAddressButton);

    addBlockButton.setToolTipText(guiStrings.getString("BlockAddress"));
    addBlockButton.setPreferredSize(new Dimension(36, 36));
    addBlockButton.setBorderPainted(false);
    addBlockButton.setIcon(new ImageIcon(MailboxGUI.class.getResource("images/BlockAddressIcon.gif")));
    addBlockButton.setEnabled(false);
    addBlockButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addBlockButtonActionPerformed(evt);
      }
    });

    messageActionPanel.add(addBlockButton);

    accountPrefsButton.setToolTipText(guiStrings.getString("AccountPrefs"));
    accountPrefsButton.setPreferredSize(new Dimension(36, 36));
    accountPrefsButton.setBorderPainted(false);
    accountPrefsButton.setIcon(new ImageIcon(MailboxGUI.class.getResource("images/FilterSettingsIcon.gif")));
    // The check, settings and help buttons are never disabled by enableButtons, so they stay
    // usable with no selection.
    accountPrefsButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        accountPrefsButtonActionPerformed(evt);
      }
    });

    messageActionPanel.add(accountPrefsButton);

    messageActionPanel.add(new JToolBar.Separator());

    progressBar.setToolTipText(guiStrings.getString("MessageProgress"));
    progressBar.setPreferredSize(new Dimension(64, 24));
    // The minimum stays 0; setupProgress sets the maximum for each run and hideMailCheck returns
    // the value to 0.
    progressBar.setMinimum(0);
    progressBar.setEnabled(false);

    messageActionPanel.add(progressBar);

    messageActionPanel.add(new JToolBar.Separator());

    helpButton.setToolTipText(guiStrings.getString("ShowHelp"));
    helpButton.setPreferredSize(new Dimension(36, 36));
    helpButton.setBorderPainted(false);
    helpButton.setIcon(new ImageIcon(MailboxGUI.class.getResource("images/HelpIcon.gif")));
    helpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        helpButtonActionPerformed(evt);
      }
    });

    messageActionPanel.add(helpButton);

    getContentPane().add(messageActionPanel, java.awt.BorderLayout.NORTH);
		
    // The window opens at the position stored on the account, and pack then sizes it from the
    // preferred sizes set above.
    setLocation(new Point(account.locX, account.locY));
    pack();
  }

  // do nothing

  private void messageBoxResized(java.awt.event.ComponentEvent evt) {

  }
  /**
   * The password label and field are passed together as the dialog's message, so both show in one
   * prompt; the same field object is reused on every call.
   */
  private void askPassword() {
    Object[] dialogItems = new Object[2];
    dialogItems[0] = passwordLabel;
    dialogItems[1] = mailPasswordField;
    int option = JOptionPane.showOptionDialog(this, dialogItems,
                                              guiStrings.getString("MailPassword"),
                                              JOptionPane.OK_CANCEL_OPTION,
                                              JOptionPane.PLAIN_MESSAGE,
                                              null, null, null);
    // Only OK stores a password; Cancel or closing the dialog leaves account.password as it was,
    // so callers that found it null see null again and skip their action.
    if (option == JOptionPane.OK_OPTION) {
      account.password = new String(mailPasswordField.getPassword());				
      try {
        // The password is kept on the account even when saving fails; the IOException is only
        // logged, so it lasts for this session only.
        ArmorConsole.globalContext.save();	
      } catch (IOException exc) {
        Logger.error("Can't save the password! File locked, perhaps?");
      }
    }
  }

  /**
   * Reports each selected message, prompting for a password first if the account has none, and
   * does nothing when the prompt is cancelled or no row is selected.
   */
  private void spamCopButtonActionPerformed(ActionEvent evt) {
    if (account.password == null) askPassword();
    if (account.password != null) {
      int[] selectedRows = messageTable.getSelectedRows();
      if (selectedRows.length >= 1) {

        // Messages are looked up from their row indices now, on the calling thread, so later
        // changes to the table do not change which messages the worker reports.
        Vector messagesToBounce = new Vector(selectedRows.length);
        for (int ii = 0; ii < selectedRows.length; ii++) {
          messagesToBounce.addElement(messageModel.getMessageAtRow(selectedRows[ii]));
        }

        final Enumeration enumMsgs = messagesToBounce.elements();

        // Joining before the next message is started means reports run one at a time, in
        // selection order; they run from a thread of their own, so the window keeps repainting.
        new Thread() {
          public void run() {
            while (enumMsgs.hasMoreElements()) {
              Message msg = (Message) enumMsgs.nextElement();
              // The catch covers only the join; an exception thrown inside the reporter's own run
              // stays in that thread and does not reach it.
              Thread reportThread = new Thread(new SpamCopReporter(account, msg));
              reportThread.start();
              try {
                reportThread.join();	
              } catch (Exception exc) {
                Logger.info("Error reporting message to SpamCop");
                Logger.println(exc);
              }
            }
          }
        }.start();
      }
    }
  }

  /**
   * Bounces each selected message under the same password and selection rules as the SpamCop
   * action, one message at a time.
   */
  private void bounceButtonActionPerformed(ActionEvent evt) {
    if (account.password == null) askPassword();
    if (account.password != null) {
      int[] selectedRows = messageTable.getSelectedRows();
      if (selectedRows.length >= 1) {

        // As in the report action, rows are turned into Message objects before the worker starts.
        Vector messagesToBounce = new Vector(selectedRows.length);
        for (int ii = 0; ii < selectedRows.length; ii++) {
          messagesToBounce.addElement(messageModel.getMessageAtRow(selectedRows[ii]));
        }

        final Enumeration enumMsgs = messagesToBounce.elements();

        // The bounces run from a thread of their own, so the window keeps repainting.
        new Thread() {
          public void run() {
            while (enumMsgs.hasMoreElements()) {
              Message msg = (Message) enumMsgs.nextElement();
              Thread bounceThread = new Thread(new SMTPBouncer(account, msg));
              bounceThread.start();
              try {
                // Joining makes the bounces sequential, in selection order.
                bounceThread.join();	
              } catch (Exception exc) {
                // When the wait is interrupted, the message's score is set to the account's
                // threshold before logging, and the loop goes on to the next message.
                msg.score = account.context.threshold;
                Logger.info("Error bouncing message to "+msg.from);
                Logger.println(exc);
              }
            }
          }
        }.start();
      }
    }
  }

  /**
   * Creating a CheckThread is enough to start the check, because its constructor starts its own
   * thread.
   */
  public void checkNowButtonActionPerformed(ActionEvent evt) {
			
    if (account.password == null) askPassword();
    if (account.password != null) {
      new CheckThread();	
    }			
  }

  /**
   * The selected row indices go straight to the model, which does the work; with rows 2 and 5
   * selected the model receives {2, 5}.
   */
  private void addBlockButtonActionPerformed(ActionEvent evt) {
    int[] selectedRows = messageTable.getSelectedRows();
    if (selectedRows.length >= 1) {
      messageModel.addToBlackBook(selectedRows);
    }
  }

  private void addAddressButtonActionPerformed(ActionEvent evt) {
    int[] selectedRows = messageTable.getSelectedRows();
    if (selectedRows.length >= 1) {
      messageModel.addToAddressBook(selectedRows);
    }
  }

  /**
   * Like the other marking actions, an empty selection does nothing and the model receives indices
   * in view order.
   */
  private void markRetrieveButtonActionPerformed(ActionEvent evt) {
    int[] selectedRows = messageTable.getSelectedRows();
    if (selectedRows.length >= 1) {
      messageModel.markForRetrieve(selectedRows);
    }
  }

  private void markDeleteButtonActionPerformed(ActionEvent evt) {
    int[] selectedRows = messageTable.getSelectedRows();
    if (selectedRows.length >= 1) {
      messageModel.markForDelete(selectedRows);
    }
  }

  /**
   * Opens the settings window built once in the constructor and reused on every click.
   */
  private void accountPrefsButtonActionPerformed(ActionEvent evt) {
    accountSettings.show();
  }

  /**
   * The four plain row buttons follow flag directly; the bounce and report buttons also need a DNS
   * server.
   */
  protected void enableButtons(boolean flag) {
    addAddressButton.setEnabled(flag);
    addBlockButton.setEnabled(flag);
    markRetrieveButton.setEnabled(flag);
    markDeleteButton.setEnabled(flag);

    // flag is overwritten so the checks below inherit it: a non-empty configured resolver or a
    // server found by FindServer is required, otherwise both network buttons stay off even with
    // rows selected.
    flag = flag &&
         ((ArmorConsole.dnsResolver != null &&
           !ArmorConsole.dnsResolver.equals("")) ||
          FindServer.server() != null);
    bounceButton.setEnabled(flag);
    // The SpamCop address must contain '@' at index 2 or later: "ab@x" gives 2 and enables the
    // button, "a@x" gives 1 and disables it, and no '@' gives -1 and disables it.
    if (account.spamCopAddress!=null &&
        account.spamCopAddress.indexOf("@")>=2)
      spamCopButton.setEnabled(flag);
    else
      spamCopButton.setEnabled(false);
  }

  /**
   * Shows the headers and matched rules of the message at the given row in a modal dialog that
   * blocks until the user closes it.
   */
  private void showMessageDetails(int whichMessage) {

    JScrollPane[] dialogItems = new JScrollPane[2];
    Message msg = messageModel.getMessageAtRow(whichMessage);
    String headersStr = new String();
    Enumeration keys = msg.headers.keys();

    JPanel detailPanel = new JPanel();
    detailPanel.setLayout(new BorderLayout());

    JEditorPane headersPane = new JEditorPane();
    headersPane.setMinimumSize(new Dimension(320, 128));
    headersPane.setPreferredSize(new Dimension(480, 160));
    headersPane.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));

    headersPane.setEditable(false);
    // Each header becomes "key: value" plus the platform line separator, in whatever order keys()
    // returns; a value that is not a String throws ClassCastException here.
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      headersStr += key + ": " + ((String) msg.headers.get(key)) + System.getProperty("line.separator");
    }
    headersPane.setContentType("text/plain");

    headersPane.setText(headersStr);

    dialogItems[0] = new JScrollPane();
    dialogItems[0].setPreferredSize(new Dimension(480, 160));
    dialogItems[0].setViewportView(headersPane);
    dialogItems[0].setBorder(new javax.swing.border.TitledBorder(guiStrings.getString("Headers")));

    detailPanel.add(dialogItems[0], BorderLayout.CENTER);

    // The matched rules go into a JList under the headers, each entry shown with its toString
    // text.
    dialogItems[1] = new JScrollPane(new JList(msg.rules));
    dialogItems[1].setMinimumSize(new Dimension(320, 128));
    dialogItems[1].setBorder(new javax.swing.border.TitledBorder(guiStrings.getString("MatchedRules")));

    detailPanel.add(dialogItems[1], BorderLayout.SOUTH);
    JOptionPane.showMessageDialog(this, detailPanel,
                                  guiStrings.getString("MessageDetails"),
                                  JOptionPane.PLAIN_MESSAGE);

  }

  /**
   * Any model change disables the row buttons, so after a refresh the user must click the table
   * again before acting on rows.
   */
  public void tableChanged(TableModelEvent evt) {
    enableButtons(false);
  }

  /**
   * With no selection the buttons turn off; with a selection they turn on, and a double-click
   * opens details only when exactly one row is selected, so a double-click on a multi-row
   * selection only enables buttons.
   */
  final void messageTableMouseReleased(MouseEvent evt)
  {
    // determine which lines are selected
    int[] selectedRows = messageTable.getSelectedRows();
    if (selectedRows.length >= 1) {
      enableButtons(true);

      // check for double-click
      if ((evt.getClickCount() > 1) && (selectedRows.length == 1)) {
        showMessageDetails(selectedRows[0]);
      }
    }
    else
      enableButtons(false);
  }

  void helpButtonActionPerformed(ActionEvent e) {
    HelpDialog.showDialog(this, guiStrings.getString("HelpMailbox"));
  }

  /**
   * The window is hidden and its observers removed before the model is cleaned up, so no callback
   * reaches it while it is being torn down.
   */
  public void dispose() {
    this.setVisible(false);
    NotificationCenter.defaultCenter().removeObserver(this);
    messageModel.cleanup();
    super.dispose();
  }

  public void showMailCheck(Notification not) {
    setTitle(guiStrings.getString("Checking")+" "+account.proxyUser+"...");
  }

  /**
   * Ends a check: buttons follow the current selection, the progress bar resets to 0 and is
   * disabled, and the plain title returns.
   */
  public void hideMailCheck(Notification not) {
    int[] selectedRows = messageTable.getSelectedRows();
    enableButtons(selectedRows.length >= 1);
    progressBar.setValue(0);
    progressBar.setEnabled(false);
    setTitle(account.proxyUser);
  }

  public void showMailBounce(Notification not) {
    setTitle(guiStrings.getString("Bouncing")+" "+account.proxyUser+"...");
  }

  /**
   * The end of a bounce reuses the check-end handling, so it also resets progress and restores the
   * title.
   */
  public void hideMailBounce(Notification not) {
    hideMailCheck(not);
  }

  public void showMailReport(Notification not) {
    setTitle(guiStrings.getString("Reporting")+" "+account.proxyUser+"...");
  }

  /**
   * The end of a report run is handled the same way as the end of a check.
   */
  public void hideMailReport(Notification not) {
    hideMailCheck(not);
  }

  /**
   * Expects an Integer under "MsgCount"; if the key is absent, intValue is called on null and
   * throws NullPointerException. With MsgCount 12, a later MsgNo of 3 fills a quarter of the bar.
   */
  public void setupProgress(Notification not) {
    progressBar.setMaximum(((Integer) not.userInfo().get("MsgCount")).intValue());
    progressBar.setEnabled(true);
  }

  /**
   * The message number is used directly as the bar value, so it is read against the maximum from
   * setupProgress.
   */
  public void showProgress(Notification not) {
    progressBar.setValue(((Integer) not.userInfo().get("MsgNo")).intValue());
  }
	
  /**
	 * Setup and configure the table of messages.
	 */
  private void setupTable() {
    // One renderer instance serves String, Integer, Date and Image columns; a column of any other
    // class keeps JTable's default renderer.
    cellRenderer = new MessageTableCellRenderer();
    messageTable.setDefaultRenderer(java.lang.String.class, cellRenderer);
    messageTable.setDefaultRenderer(java.lang.Integer.class, cellRenderer);
    messageTable.setDefaultRenderer(java.util.Date.class, cellRenderer);
	
    messageTable.setDefaultRenderer(java.awt.Image.class, cellRenderer);
    messageTable.setRowSelectionAllowed(true);
    messageTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	
    TableColumnModel columnModel = messageTable.getColumnModel();

    // Widths are set by column position for the first four columns only; column 3 is fixed at 48
    // pixels because its minimum, preferred and maximum widths are equal, and any further columns
    // keep their defaults.
    for (int ii = 0; ii < columnModel.getColumnCount(); ii++) {
      switch (ii) {
        case 0:
          columnModel.getColumn(ii).setMinWidth(128);
          columnModel.getColumn(ii).setPreferredWidth(160);
          break;

        case 1:
          columnModel.getColumn(ii).setPreferredWidth(288);
          break;

        case 2:
          columnModel.getColumn(ii).setMinWidth(92);
          columnModel.getColumn(ii).setPreferredWidth(128);
          columnModel.getColumn(ii).setMaxWidth(160);
          break;

        case 3:
          columnModel.getColumn(ii).setMinWidth(48);
          columnModel.getColumn(ii).setPreferredWidth(48);
          columnModel.getColumn(ii).setMaxWidth(48);
          break;
      }
    }
    messageTable.sizeColumnsToFit(-1);		
    // This window begins receiving tableChanged calls from here on, after the table has been
    // configured.
    messageTable.getModel().addTableModelListener(this);
  }


  /**
     * Holds all <code>GridBagConstraints</code> fields in a single constructor.
     */
  private static class _GridBagConstraints extends GridBagConstraints {
    private final MailboxGUI outer;


    /** By grid position, etc. */
    public _GridBagConstraints(MailboxGUI outer,
                               int _gridx, int _gridy, int _gridwidth,
                               int _gridheight, double _weightx, double
                               _weighty, int _anchor, int _fill,
                               Insets _insets, int _ipadx, int _ipady) {
      // Copies each argument into the inherited GridBagConstraints field of the same name.
      this.outer = outer;
      gridx = _gridx;
      gridy = _gridy;
      gridwidth = _gridwidth;
      gridheight = _gridheight;
      weightx = _weightx;
      weighty = _weighty;
      anchor = _anchor;
      fill = _fill;
      insets = _insets;
      ipadx = _ipadx;
      ipady = _ipady;
    }
  }

  /**
   * Runs account.checkMailbox on a new thread, started by its own constructor.
   */
  protected class CheckThread implements Runnable {

    /** Starts a new thread to check the mailbox. */
    public CheckThread() {
      new Thread(this).start();
    }

    /** Entry point for this thread. */
    public void run() {
      try {
        account.checkMailbox();
      }
      catch (Exception exc) {
        // If the check throws, the account's automode and lock flags are cleared before the
        // exception is logged.
        account.isAutomode = false;
        account.locked = false;
        Logger.println(exc);
      }
    }
  }

}
