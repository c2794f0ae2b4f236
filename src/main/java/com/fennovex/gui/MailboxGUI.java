/*
 * Displays one account's mailbox as a table of messages, with a toolbar to check the server,
 * bounce or report selected messages to SpamCop, mark them for retrieval or deletion, add their
 * senders to the address or block lists, and open account settings and help. Mail checks, bounces
 * and reports run on background threads. The window follows their progress through notifications
 * it subscribes to for its own account, which update the title, the progress bar and which buttons
 * are enabled. Toolbar handlers hand the table's selected row indices to the message model, which
 * holds the messages. dispose unsubscribes from the notification center and cleans up that model.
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
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Date;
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
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;

import org.xbill.DNS.FindServer;

/**
 *Window showing the messages of one mailbox. Provides the
 * basic methods needed to interact with the mailbox.
 *
 */
public class MailboxGUI extends JFrame implements TableModelListener
{
    /**
     *Thread to asynchronously check a mailbox.
     */
    protected class CheckThread implements Runnable
    {
        /**
         *Creates a thread for checking the mailbox.
         */
        public CheckThread()
        {
            // The thread is created and started inside the constructor, so writing new
            // CheckThread() is enough to begin a check, and the caller keeps no reference to it.
            Thread runner = new Thread(this);

            // The thread name only labels it, for example in thread dumps; the outcome is reported
            // through the account's notifications and the finally block in run.
            runner.setName("CheckMailbox");
            runner.start();
        }

        /**
         *Runs the thread to check the mailbox.
         */
        public void run()
        {
            try
            {
                account.checkMailbox();
            }

            catch(Exception exc)
            {
                // If checkMailbox throws, clear automode and the lock on the account so later
                // checks are not refused.
                account.isAutomode = false;
                account.locked = false;
                Logger.println(exc);
            }

            finally
            {
                // A check that ends without MailCheckEnd, such as a failed connect, must not
                // leave the button disabled.
                checkNowButton.setEnabled(true);
            }
        }
    }

    /**
     * One bundle is loaded when the class is first used and is shared by every mailbox window;
     * each label, tooltip and dialog title below is looked up in it by key.
     */
    protected static ResourceBundle guiStrings = ResourceBundle.getBundle("com/fennovex/gui/GuiStrings");
    /**
     * The account this window shows; its password, position, proxy user and SpamCop address are
     * read and written directly by the handlers below.
     */
    protected Account account = null;
    /**
     * Created from the account before initComponents runs, because initComponents installs it as
     * the table model.
     */
    protected MessageTableModel messageModel = null;
    /**
     * A single renderer instance serves the String, Integer, Date and Image columns; see
     * setupTable.
     */
    protected MessageTableCellRenderer cellRenderer = null;
    /**
     * Built once in the constructor, and the same settings window is shown again on each press of
     * the preferences button.
     */
    protected SettingsGUI accountSettings;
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
     *Creates and draws a new mailbox GUI.
     * @param acct The account whose mailbox we will be interacting with.
     */
    public MailboxGUI(Account acct)
    {
        account = acct;
        // The order matters: the model must exist before initComponents installs it on the table,
        // and setupTable needs the table that initComponents creates.
        this.messageModel = new MessageTableModel(account);
        this.initComponents();
        this.setupTable();
        accountSettings = new SettingsGUI(account.context);

        // Each registration names a handler method of this class by string and ties it to this
        // account, so notifications about other accounts never reach this window; if one
        // registration throws NoSuchMethodException, the ones after it in the block are skipped
        // and the failure is only logged.
        try
        {
            NotificationCenter.defaultCenter().addObserver(this, "showMailCheck",
                                                         "MailCheckStart", account);
            NotificationCenter.defaultCenter().addObserver(this, "hideMailCheck",
                                                         "MailCheckEnd", account);
            NotificationCenter.defaultCenter().addObserver(this, "showMailBounce",
                                                         "MailBounceStart", account);
            NotificationCenter.defaultCenter().addObserver(this, "hideMailBounce",
                                                         "MailBounceEnd", account);
            NotificationCenter.defaultCenter().addObserver(this, "showMailReport",
                                                         "SpamCopReportStart", account);
            NotificationCenter.defaultCenter().addObserver(this, "hideMailReport",
                                                         "SpamCopReportEnd", account);
            // MessageCount sets the progress bar's maximum and CheckMessage moves its value; both
            // carry their number in the notification's userInfo.
            NotificationCenter.defaultCenter().addObserver(this, "setupProgress",
                                                         "MessageCount", account);
            NotificationCenter.defaultCenter().addObserver(this, "showProgress",
                                                         "CheckMessage", account);
        }

        catch(NoSuchMethodException exc)
        {
            Logger.println(exc);
        }
    }

    private void initComponents()
    {//GEN-BEGIN:initComponents
        this.passwordLabel = new JLabel();
        this.mailPasswordField = new JPasswordField();
        this.messageListPanel = new JPanel();
        this.statusListLabel = new JLabel();
        this.messageScrollPane = new JScrollPane();
        this.messageTable = new JTable();
        this.messageActionPanel = new JToolBar();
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
        setTitle(account.proxyUser);
        // Each move writes the window's new position into the account and saves the global context
        // at once, so the position is restored by the setLocation call at the end of this method
        // the next time the window is built.
        addComponentListener(new ComponentAdapter()
                             {
                                 public void componentMoved(ComponentEvent evt)
                                 {
                                     Point pt = MailboxGUI.this.getLocation();

                                     MailboxGUI.this.account.locX = pt.x;
                                     MailboxGUI.this.account.locY = pt.y;

                                     try
                                     {
                                         // Save failures here are ignored without logging, so
                                         // dragging the window never raises an error; the stored
                                         // position is then lost when the program ends.
                                         ArmorConsole.globalContext.save();
                                     }

                                     catch(IOException e)
                                     {
                                     }
                                 }
                             }

                            );

        messageListPanel.setLayout(new BorderLayout());

        statusListLabel.setPreferredSize(new Dimension(128, 16));
        statusListLabel.setHorizontalAlignment(SwingConstants.LEFT);
        messageListPanel.add(statusListLabel, BorderLayout.SOUTH);

        messageScrollPane.setToolTipText(guiStrings.getString("MessageList"));
        messageScrollPane.setPreferredSize(new Dimension(610, 160));
        messageScrollPane.setMinimumSize(new Dimension(480, 64));

        // The table shows rows from messageModel; setupTable later registers this window as a
        // listener on the same model.
        messageTable.setModel(this.messageModel);
        messageTable.setFont(new Font("Dialog", Font.PLAIN, 11));
        messageTable.setPreferredScrollableViewportSize(new Dimension(600, 144));
        // The mouse-release handler both refreshes which buttons are enabled from the current
        // selection and opens the details dialog on a double-click.
        messageTable.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent evt)
            {
                MailboxGUI.this.messageTableMouseReleased(evt);
            }
        }

                                     );

        messageScrollPane.setViewportView(messageTable);

        messageListPanel.add(messageScrollPane, BorderLayout.CENTER);

        getContentPane().add(messageListPanel, BorderLayout.CENTER);

        checkNowButton.setToolTipText(guiStrings.getString("CheckNow"));
        checkNowButton.setPreferredSize(new Dimension(36, 36));
        checkNowButton.setBorderPainted(false);
        // The icons are loaded relative to this class, so the images folder must sit next to
        // MailboxGUI in the same package on the classpath.
        checkNowButton.setIcon(new ImageIcon(MailboxGUI.class.getResource("images/CheckMailIcon.gif")));

        checkNowButton.setPressedIcon(new ImageIcon(MailboxGUI.class.getResource("images/CheckMailPressedIcon.gif")));
        checkNowButton.addActionListener(new ActionListener()
                                         {
                                             public void actionPerformed(ActionEvent evt)
                                             {
                                                 MailboxGUI.this.checkNowButtonActionPerformed(evt);
                                             }
                                         }

                                        );

        messageActionPanel.add(checkNowButton);

        bounceButton.setToolTipText(guiStrings.getString("BounceButton"));
        bounceButton.setPreferredSize(new Dimension(36, 36));
        bounceButton.setBorderPainted(false);
        bounceButton.setIcon(new ImageIcon(MailboxGUI.class.getResource("images/BounceIcon.gif")));

        bounceButton.setPressedIcon(new ImageIcon(MailboxGUI.class.getResource("images/BouncePressedIcon.gif")));

        // Bounce, report, delete, retrieve, address and block start disabled because nothing is
        // selected yet; enableButtons turns them on once a row is selected.
        bounceButton.setEnabled(false);
        bounceButton.addActionListener(new ActionListener()
                                       {
                                           public void actionPerformed(ActionEvent evt)
                                           {
                                               MailboxGUI.this.bounceButtonActionPerformed(evt);
                                           }
                                       }

                                      );

        messageActionPanel.add(bounceButton);

        spamCopButton.setToolTipText(guiStrings.getString("SpamCopButton"));
        spamCopButton.setPreferredSize(new Dimension(36, 36));
        spamCopButton.setBorderPainted(false);
        spamCopButton.setIcon(new ImageIcon(MailboxGUI.class.getResource("images/SpamCopIcon.gif")));

        spamCopButton.setPressedIcon(new ImageIcon(MailboxGUI.class.getResource("images/SpamCopPressedIcon.gif")));

        spamCopButton.setEnabled(false);
        spamCopButton.addActionListener(new ActionListener()
                                        {
                                            public void actionPerformed(ActionEvent evt)
                                            {
                                                MailboxGUI.this.spamCopButtonActionPerformed(evt);
                                            }
                                        }

                                       );

        messageActionPanel.add(spamCopButton);

        markDeleteButton.setToolTipText(guiStrings.getString("MarkDelete"));
        markDeleteButton.setPreferredSize(new Dimension(36, 36));
        markDeleteButton.setBorderPainted(false);
        markDeleteButton.setIcon(new ImageIcon(MailboxGUI.class.getResource("images/DeleteIcon.gif")));

        markDeleteButton.setPressedIcon(new ImageIcon(MailboxGUI.class.getResource("images/DeletePressedIcon.gif")));

        markDeleteButton.setEnabled(false);
        markDeleteButton.addActionListener(new ActionListener()
                                           {
                                               public void actionPerformed(ActionEvent evt)
                                               {
                                                   MailboxGUI.this.markDeleteButtonActionPerformed(evt);
                                               }
                                           }

                                          );

        messageActionPanel.add(markDeleteButton);

        markRetrieveButton.setToolTipText(guiStrings.getString("MarkRetrieve"));
        markRetrieveButton.setPreferredSize(new Dimension(36, 36));
        markRetrieveButton.setBorderPainted(false);
        markRetrieveButton.setIcon(new ImageIcon(MailboxGUI.class.getResource("images/RetrieveIcon.gif")));

        markRetrieveButton.setPressedIcon(new ImageIcon(MailboxGUI.class.getResource("images/RetrievePressedIcon.gif")));

        markRetrieveButton.setEnabled(false);
        markRetrieveButton.addActionListener(new ActionListener()
                                             {
                                                 public void actionPerformed(ActionEvent evt)
                                                 {
                                                     MailboxGUI.this.markRetrieveButtonActionPerformed(evt);
                                                 }
                                             }

                                            );

        messageActionPanel.add(markRetrieveButton);

        addAddressButton.setToolTipText(guiStrings.getString("AddToAddress"));
        addAddressButton.setPreferredSize(new Dimension(36, 36));
        addAddressButton.setBorderPainted(false);
        addAddressButton.setIcon(new ImageIcon(MailboxGUI.class.getResource("images/AddAddressIcon.gif")));

        addAddressButton.setPressedIcon(new ImageIcon(MailboxGUI.class.getResource("images/AddAddressPressedIcon.gif")));

        addAddressButton.setEnabled(false);
        addAddressButton.addActionListener(new ActionListener()
                                           {
                                               public void actionPerformed(ActionEvent evt)
                                               {
                                                   MailboxGUI.this.addAddressButtonActionPerformed(evt);
                                               }
                                           }

                                          );

        messageActionPanel.add(addAddressButton);

        addBlockButton.setToolTipText(guiStrings.getString("BlockAddress"));
        addBlockButton.setPreferredSize(new Dimension(36, 36));
        addBlockButton.setBorderPainted(false);
        addBlockButton.setIcon(new ImageIcon(MailboxGUI.class.getResource("images/BlockAddressIcon.gif")));

        addBlockButton.setPressedIcon(new ImageIcon(MailboxGUI.class.getResource("images/BlockAddressPressedIcon.gif")));

        addBlockButton.setEnabled(false);
        addBlockButton.addActionListener(new ActionListener()
                                         {
                                             public void actionPerformed(ActionEvent evt)
                                             {
                                                 MailboxGUI.this.addBlockButtonActionPerformed(evt);
                                             }
                                         }

                                        );

        messageActionPanel.add(addBlockButton);

        accountPrefsButton.setToolTipText(guiStrings.getString("AccountPrefs"));
        accountPrefsButton.setPreferredSize(new Dimension(36, 36));
        accountPrefsButton.setBorderPainted(false);
        accountPrefsButton.setIcon(new ImageIcon(MailboxGUI.class.getResource("images/FilterSettingsIcon.gif")));

        accountPrefsButton.setPressedIcon(new ImageIcon(MailboxGUI.class.getResource("images/FilterSettingsPressedIcon.gif")));

        // Preferences, help and check-now are never passed to enableButtons, so they stay usable
        // whether or not any row is selected.
        accountPrefsButton.addActionListener(new ActionListener()
                                             {
                                                 public void actionPerformed(ActionEvent evt)
                                                 {
                                                     MailboxGUI.this.accountPrefsButtonActionPerformed(evt);
                                                 }
                                             }

                                            );

        messageActionPanel.add(accountPrefsButton);

        messageActionPanel.add(new JToolBar.Separator());

        progressBar.setToolTipText(guiStrings.getString("MessageProgress"));
        progressBar.setPreferredSize(new Dimension(64, 24));
        // The maximum is left unset here and is set per check by setupProgress from the message
        // count; the bar stays disabled until then.
        progressBar.setMinimum(0);
        progressBar.setEnabled(false);
        messageActionPanel.add(progressBar);

        messageActionPanel.add(new JToolBar.Separator());

        helpButton.setToolTipText(guiStrings.getString("ShowHelp"));
        helpButton.setPreferredSize(new Dimension(36, 36));
        helpButton.setBorderPainted(false);
        helpButton.setIcon(new ImageIcon(MailboxGUI.class.getResource("images/HelpIcon.gif")));

        helpButton.setPressedIcon(new ImageIcon(MailboxGUI.class.getResource("images/HelpPressedIcon.gif")));

        helpButton.addActionListener(new ActionListener()
                                     {
                                         public void actionPerformed(ActionEvent evt)
                                         {
                                             MailboxGUI.this.helpButtonActionPerformed(evt);
                                         }
                                     }

                                    );

        messageActionPanel.add(helpButton);

        getContentPane().add(messageActionPanel, BorderLayout.NORTH);

        // Restores the position saved in the account by the move listener above; pack then sizes
        // the window from the preferred sizes set on its parts.
        setLocation(new Point(account.locX, account.locY));
        pack();
    }//GEN-END:initComponents

    /**
     * Asks for the mail password in a modal OK/Cancel dialog built from the shared label and
     * password field; the field is reused across calls, so it still holds whatever was typed the
     * last time.
     */
    protected void askPassword()
    {
        Object[] dialogItems = new Object[2];

        dialogItems[0] = passwordLabel;
        dialogItems[1] = mailPasswordField;

        int option = JOptionPane.showOptionDialog(this, dialogItems,
                                                  guiStrings.getString("MailPassword"),
                                                  JOptionPane.OK_CANCEL_OPTION,
                                                  JOptionPane.PLAIN_MESSAGE, null,
                                                  null, null);

        // On Cancel or when the dialog is closed, account.password is left as it was, so a caller
        // that found it null still finds it null and skips its action.
        if(option == JOptionPane.OK_OPTION)
        {
            // getPassword returns a char array; it is turned into a String because the account
            // stores the password as one.
            account.password = new String(mailPasswordField.getPassword());

            try
            {
                // The new password is saved straight away. A failure to save is reported, and the
                // password then lives in memory only for this session.
                ArmorConsole.globalContext.save();
            }

            catch(IOException e)
            {
                Logger.error("Can't save the password! File locked, perhaps?");
            }
        }
    }

    /**
     * Reports each selected message to SpamCop after making sure a password is known; the check
     * for null is repeated after askPassword because the user may cancel that dialog.
     */
    protected void spamCopButtonActionPerformed(ActionEvent evt)
    {
        if(account.password == null)
        {
            this.askPassword();
        }

        if(account.password != null)
        {
            // The selected messages are copied into a vector on the calling thread before the
            // worker starts, so changes to the selection during the reports do not change which
            // messages are sent.
            int[] selectedRows = messageTable.getSelectedRows();

            if(selectedRows.length >= 1)
            {
                Vector messagesToBounce = new Vector(selectedRows.length);

                for(int ii = 0; ii < selectedRows.length; ii++)
                {
                    messagesToBounce.addElement(messageModel.getMessageAtRow(selectedRows[ii]));
                }

                final Enumeration enumMsgs = messagesToBounce.elements();

                // The reports go out one at a time in selection order, from a thread of their own so
                // that the window keeps repainting meanwhile.
                new Thread("ReportSpamCop")
                {
                    public void run()
                    {
                        Message msg;

                        while(enumMsgs.hasMoreElements())
                        {
                            msg = (Message)enumMsgs.nextElement();

                            // Each message gets its own SpamCopReporter thread and the loop waits
                            // for it with join, so only one report is in progress at a time; with
                            // rows 2 and 5 selected, row 2 is reported fully before row 5 starts.
                            Thread reportThread = new Thread(new SpamCopReporter(account, msg));

                            reportThread.setName("ReportSpamCop");
                            reportThread.start();

                            try
                            {
                                reportThread.join();
                            }

                            catch(Exception exc)
                            {
                                // Reached only when join itself throws, for example when this
                                // worker is interrupted; the loop then goes on with the next
                                // message.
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
     * Bounces each selected message back to its sender, with the same password handling as the
     * SpamCop action: ask once if none is stored, and do nothing if the dialog is cancelled.
     */
    protected void bounceButtonActionPerformed(ActionEvent evt)
    {
        if(account.password == null)
        {
            this.askPassword();
        }

        if(account.password != null)
        {
            int[] selectedRows = messageTable.getSelectedRows();

            if(selectedRows.length >= 1)
            {
                Vector messagesToBounce = new Vector(selectedRows.length);

                for(int ii = 0; ii < selectedRows.length; ii++)
                {
                    messagesToBounce.addElement(messageModel.getMessageAtRow(selectedRows[ii]));
                }

                final Enumeration enumMsgs = messagesToBounce.elements();

                // The bounces run one after another, from a thread of their own so that the window
                // keeps repainting meanwhile.
                new Thread("BounceMessages")
                {
                    public void run()
                    {
                        Message msg;

                        while(enumMsgs.hasMoreElements())
                        {
                            msg = (Message)enumMsgs.nextElement();

                            // One SMTPBouncer thread per message, joined before the next starts,
                            // so with three rows selected the bounces run strictly in order and
                            // never overlap.
                            Thread bounceThread = new Thread(new SMTPBouncer(account, msg));

                            bounceThread.setName("BounceMessage");
                            bounceThread.start();

                            try
                            {
                                // Exceptions thrown inside SMTPBouncer.run stay on its own thread
                                // and do not reach this catch.
                                bounceThread.join();
                            }

                            catch(Exception exc)
                            {
                                // When the join is interrupted, the message's score is set to the
                                // account context's threshold and the sender's address is logged,
                                // and the loop continues with the next message.
                                msg.score = account.context.threshold;
                                Logger.info(new StringBuffer("Error bouncing message to ").append(msg.from).toString());
                                Logger.println(exc);
                            }
                        }
                    }
                }.start();
            }
        }
    }

    /**
     *Checks the server for messages when the CheckNow button is pressed.
     * @param evt The AWT event encapsulating the button pressed.
     */
    public void checkNowButtonActionPerformed(ActionEvent evt)
    {
        if(account.password == null)
        {
            this.askPassword();
        }

        if(account.password != null)
        {
            // The button is disabled before the thread starts, so a second press cannot start
            // another check; isChecking reads this state, and hideMailCheck or the thread's
            // finally block turns it back on.
            checkNowButton.setEnabled(false);
            new CheckThread();
        }
    }

    /**
     * Hands the selected row indices to the model to add their senders to the block list; with no
     * selection the press does nothing.
     */
    protected void addBlockButtonActionPerformed(ActionEvent evt)
    {
        int[] selectedRows = messageTable.getSelectedRows();

        if(selectedRows.length >= 1)
        {
            messageModel.addToBlackBook(selectedRows);
        }
    }

    /**
     * Hands the selected row indices to the model to add their senders to the address book;
     * nothing happens when no row is selected.
     */
    protected void addAddressButtonActionPerformed(ActionEvent evt)
    {
        int[] selectedRows = messageTable.getSelectedRows();

        if(selectedRows.length >= 1)
        {
            messageModel.addToAddressBook(selectedRows);
        }
    }

    /**
     * Asks the model to mark the selected rows for retrieval; the model receives row indices, not
     * messages.
     */
    protected void markRetrieveButtonActionPerformed(ActionEvent evt)
    {
        int[] selectedRows = messageTable.getSelectedRows();

        if(selectedRows.length >= 1)
        {
            messageModel.markForRetrieve(selectedRows);
        }
    }

    /**
     * Asks the model to mark the selected rows for deletion; with an empty selection the model is
     * not called.
     */
    protected void markDeleteButtonActionPerformed(ActionEvent evt)
    {
        int[] selectedRows = messageTable.getSelectedRows();

        if(selectedRows.length >= 1)
        {
            messageModel.markForDelete(selectedRows);
        }
    }

    protected void accountPrefsButtonActionPerformed(ActionEvent evt)
    {
        // Shows the one settings window created in the constructor from the account's context.
        accountSettings.show();
    }

    /**
     * Enables or disables the six selection-dependent buttons together; bounce and SpamCop need
     * further conditions on top of flag, so they may stay disabled while the other four are on.
     */
    protected void enableButtons(boolean flag)
    {
        this.addAddressButton.setEnabled(flag);
        this.addBlockButton.setEnabled(flag);
        this.markRetrieveButton.setEnabled(flag);
        this.markDeleteButton.setEnabled(flag);
        // Bouncing and reporting need a DNS server to look up mail hosts
        flag = flag && (((ArmorConsole.dnsResolver != null)
                         && (!ArmorConsole.dnsResolver.equals(""))) ||
            (FindServer.server() != null));
        // flag now also requires either a configured, non-empty resolver or a server found by
        // dnsjava's FindServer; with neither, both bounce and SpamCop stay off.
        this.bounceButton.setEnabled(flag);

        // The SpamCop address must contain an @ with at least two characters before it: "ab@host"
        // has the @ at index 2 and passes, while "a@host" has it at index 1 and leaves the button
        // disabled.
        if((account.spamCopAddress != null) &&
           (account.spamCopAddress.indexOf("@") >= 2))
        {
            this.spamCopButton.setEnabled(flag);
        }

        else
        {
            this.spamCopButton.setEnabled(false);
        }
    }

    /**
     * Opens a modal dialog for the message at the given table row, with its headers as plain text
     * above and the list of rules it matched below; whichMessage is a row index into the model,
     * not a message number.
     */
    protected void showMessageDetails(int whichMessage)
    {
        JScrollPane[] dialogItems = new JScrollPane[2];
        Message msg = messageModel.getMessageAtRow(whichMessage);
        String headersStr = new String();
        Enumeration keys = msg.headers.keys();
        JPanel detailPanel = new JPanel();

        detailPanel.setLayout(new BorderLayout());

        JEditorPane headersPane = new JEditorPane();

        headersPane.setMinimumSize(new Dimension(320, 128));
        headersPane.setPreferredSize(new Dimension(480, 160));
        headersPane.setFont(new Font("Dialog", Font.PLAIN, 10));
        headersPane.setEditable(false);

        // Each header becomes one "name: value" line ended by the platform line separator, in the
        // order the headers' key enumeration returns them.
        while(keys.hasMoreElements())
        {
            String key = (String)keys.nextElement();

            headersStr += (key + ": " + (String)msg.headers.get(key) + System.getProperty("line.separator"));
        }

        // Plain-text content keeps the header text from being read as HTML or other markup by the
        // editor pane.
        headersPane.setContentType("text/plain");
        headersPane.setText(headersStr);
        dialogItems[0] = new JScrollPane();
        dialogItems[0].setPreferredSize(new Dimension(480, 160));
        dialogItems[0].setViewportView(headersPane);
        dialogItems[0].setBorder(new TitledBorder(guiStrings.getString("Headers")));
        detailPanel.add(dialogItems[0], BorderLayout.CENTER);
        // The rules the message matched are shown as a list in a titled scroll pane under the
        // headers.
        dialogItems[1] = new JScrollPane(new JList(msg.rules));
        dialogItems[1].setMinimumSize(new Dimension(320, 128));
        dialogItems[1].setBorder(new TitledBorder(guiStrings.getString("MatchedRules")));
        detailPanel.add(dialogItems[1], BorderLayout.SOUTH);
        JOptionPane.showMessageDialog(this, detailPanel, guiStrings.getString("MessageDetails"),
                                      JOptionPane.PLAIN_MESSAGE);
    }

    /**
     *Called when the table model changes. Disables the message buttons.
     * @param evt The table model change event.
     */
    public void tableChanged(TableModelEvent evt)
    {
        // Any change to the model can move messages between rows, so the old selection no longer
        // says which buttons apply; the next mouse release on the table enables them again.
        enableButtons(false);
    }

    /**
     * Runs on every mouse release over the table: the buttons follow the current selection, and a
     * double-click with exactly one row selected opens that message's details. For example, a
     * double-click with only row 4 selected shows row 4, while the same click with rows 4 and 7
     * selected only updates the buttons.
     */
    protected void messageTableMouseReleased(MouseEvent evt)
    {
        int[] selectedRows = messageTable.getSelectedRows();

        this.enableButtons(selectedRows.length >= 1);

        if((evt.getClickCount() > 1) && (selectedRows.length == 1))
        {
            this.showMessageDetails(selectedRows[0]);
        }
    }

    void helpButtonActionPerformed(ActionEvent e)
    {
        // The help text is looked up in the shared bundle under the HelpMailbox key and shown in
        // the help dialog owned by this window.
        HelpDialog.showDialog(this, MailboxGUI.guiStrings.getString("HelpMailbox"));
    }

    /**
     *Makes sure the GUI goes away. Removes the listeners attached to the
     * notification center and cleans up the message model.
     */
    public void dispose()
    {
        // The window is hidden first, then unsubscribed so no later notification calls a handler
        // on a disposed window, then the model is cleaned up before Swing releases the frame.
        this.setVisible(false);
        NotificationCenter.defaultCenter().removeObserver(this);
        messageModel.cleanup();
        super.dispose();
    }

    /**
     *Query to find out if the mailbox GUI is executing a check.
     * @return true if the GUI is checking mail, false if it's not.
     */
    public boolean isChecking()
    {
        // The check button is disabled when a check starts and re-enabled by hideMailCheck or when
        // the check thread ends, so its enabled state is the only record of whether a check is
        // running.
        return !checkNowButton.isEnabled();
    }

    /**
     *Shows in the title that a check is happening.
     * @param not The notification triggering the message.
     */
    public void showMailCheck(Notification not)
    {
        // The title becomes the localized "checking" word, the proxy user and an ellipsis until
        // hideMailCheck restores the plain proxy user.
        this.setTitle(guiStrings.getString("Checking") + " " + account.proxyUser + "...");
    }

    /**
     *Restores the title, buttons and progress bar when a check completes.
     * @param not The notification triggering the message.
     */
    public void hideMailCheck(Notification not)
    {
        // Besides turning the check button back on, the selection-dependent buttons are set again
        // from the current selection, and the progress bar is reset to zero and disabled until the
        // next MessageCount notification.
        int[] selectedRows = messageTable.getSelectedRows();

        checkNowButton.setEnabled(true);
        this.enableButtons(selectedRows.length >= 1);
        progressBar.setValue(0);
        progressBar.setEnabled(false);
        this.setTitle(account.proxyUser);
    }

    /**
     *Shows in the title that messages are being bounced.
     * @param not The notification triggering the message.
     */
    public void showMailBounce(Notification not)
    {
        // Same title pattern as a mail check, using the localized "bouncing" word.
        this.setTitle(guiStrings.getString("Bouncing") + " " + account.proxyUser + "...");
    }

    /**
     *Restores the window when bouncing completes.
     * @param not The notification triggering the message.
     */
    public void hideMailBounce(Notification not)
    {
        // Ending a bounce restores the window exactly as ending a check does, which also
        // re-enables the check button and resets the progress bar.
        this.hideMailCheck(not);
    }

    /**
     *Shows in the title that messages are being reported to SpamCop.
     * @param not The notification triggering the message.
     */
    public void showMailReport(Notification not)
    {
        // Same title pattern, using the localized "reporting" word.
        this.setTitle(guiStrings.getString("Reporting") + " " + account.proxyUser + "...");
    }

    /**
     *Restores the window when reporting completes.
     * @param not The notification triggering the message.
     */
    public void hideMailReport(Notification not)
    {
        // Ending a report uses the same reset as a finished check.
        this.hideMailCheck(not);
    }

    /**
     *Sets up the progress bar with the total count
     * of messages for this session.
     * @param not The notification triggering the message.
     */
    public void setupProgress(Notification not)
    {
        // The notification's userInfo must carry an Integer under MsgCount; for a count of 20,
        // later MsgNo values from 0 to 20 fill the bar from empty to full.
        progressBar.setMaximum(((Integer)not.userInfo().get("MsgCount")).intValue());
        progressBar.setEnabled(true);
    }

    /**
     *Updates the progress bar with the number of the message
     * being checked.
     * @param not The notification triggering the message.
     */
    public void showProgress(Notification not)
    {
        // The bar shows how far through the count the check is: with a maximum of 20, a MsgNo of 5
        // fills a quarter of it.
        progressBar.setValue(((Integer)not.userInfo().get("MsgNo")).intValue());
    }

    private void setupTable()
    {
        this.cellRenderer = new MessageTableCellRenderer();
        // The renderer is installed by column class, so it is used for any column whose class is
        // one of these four types.
        messageTable.setDefaultRenderer(String.class, this.cellRenderer);
        messageTable.setDefaultRenderer(Integer.class, this.cellRenderer);
        messageTable.setDefaultRenderer(Date.class, this.cellRenderer);
        messageTable.setDefaultRenderer(Image.class, this.cellRenderer);
        messageTable.setRowSelectionAllowed(true);
        messageTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        TableColumnModel columnModel = messageTable.getColumnModel();

        // Only the first four columns get fixed widths; any further columns keep the table's
        // defaults. Column 3 is pinned at 48 pixels by equal minimum, preferred and maximum
        // widths, and column 2 may range from 92 to 160 pixels.
        for(int ii = 0; ii < columnModel.getColumnCount(); ii++)
        {
            switch(ii)
            {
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

        // Fits the column widths into the table's width after the limits above are applied.
        messageTable.sizeColumnsToFit(-1);
        // Registered last, once the table is fully set up, so that each later model change calls
        // tableChanged and disables the selection-dependent buttons.
        messageTable.getModel().addTableModelListener(this);
    }
}
