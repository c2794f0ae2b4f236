/*
 * Builds and runs the main Swing window that lists the mail accounts held in the shared global
 * context, edits their details, and opens one pre-built mailbox window per account. The
 * constructor first shows a splash window and creates the console application, whose global
 * context supplies the account table. It then builds the widgets, creates a MailboxGUI for each
 * account, and registers for start and end notifications. Last, on the event thread, it hides the
 * splash, asks for a DNS server if none is known, and shows the frame. The account combo box reads
 * the accounts hashtable directly through AccountListModel, and each add, change or remove then
 * saves the global context. A counter of running activities decides whether the message count
 * label shows placeholders or good/all totals.
 */
package com.fennovex.gui;

import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJQuitHandler;
import com.fennovex.Account;
import com.fennovex.ArmorConsole;
import com.fennovex.BlackListCache;
import com.fennovex.util.License;
import com.fennovex.util.Logger;
import com.fennovex.util.Notification;
import com.fennovex.util.NotificationCenter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * This is the graphical user interface to FennoVex.
 * It lets a user view all accounts at a glance, check them,
 * and view individual accounts.
 *
 */
public class ArmorGUI extends javax.swing.JFrame implements MRJAboutHandler, MRJQuitHandler
{
    /**
     * GridBagConstraints subclass whose constructor sets every public constraint field in one
     * call, so each component in initComponents is placed with a single expression; the ArmorGUI
     * reference is only stored, never read by the constraints.
     */
    private static class _GridBagConstraints extends GridBagConstraints
    {
        final ArmorGUI armorGui;
        
        public _GridBagConstraints(ArmorGUI gui, int _gridx, int _gridy, int _gridwidth, int _gridheight,
            double _weightx, double _weighty, int _anchor, int _fill, Insets _insets,
            int _ipadx, int _ipady)
        {
            armorGui = gui;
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
     * Combo box model backed directly by the window's accounts hashtable, keyed by proxy name. It
     * keeps no copy, so size, elements and indexes are recomputed from the table on every call.
     * The selection is stored as a position in the table's key enumeration order, so a stored
     * index can point at a different key once the table changes. Adding and removing also keep the
     * accountFrames table and the combo box selection in step with the accounts table.
     */
    private static class AccountListModel extends AbstractListModel implements ComboBoxModel, MutableComboBoxModel
    {
        final ArmorGUI armorGui;
        /**
         * Position of the selected key in key enumeration order, or -1 for no selection; starts at
         * -1.
         */
        private int selectedItem;
        
        public AccountListModel(ArmorGUI gui)
        {
            armorGui = gui;
            selectedItem = -1;
        }
    
        public int getSize()
        {
            // The size is read live from the shared table, so it always matches how many keys
            // getElementAt can reach.
            return armorGui.accounts.size();
        }
        
        /**
         * Walks the key enumeration up to the i-th key, so the cost grows with i; an index at or
         * past the end returns null rather than throwing.
         */
        public Object getElementAt(int i)
        {
            Enumeration enumKeys = armorGui.accounts.keys();
            int ii = 0;
    
            while (enumKeys.hasMoreElements()) {
                String key = (String)enumKeys.nextElement();
    
                if (ii == i) return(key);
                ii++;
            }
            return(null);
        }
    
        /**
         * Linear search with equals over the same enumeration getElementAt uses, so
         * getElementAt(getIndexOf(k)) gives k back while the table is unchanged; an object that is
         * not a key gives -1.
         */
        public int getIndexOf(Object anObject)
        {
            Enumeration enumKeys = armorGui.accounts.keys();
            int ii = 0;
    
            while (enumKeys.hasMoreElements()) {
                Object key = enumKeys.nextElement();
    
                if (key.equals(anObject)) return(ii);
                ii++;
            }
            return(-1);
        }
    
        public Object getSelectedItem()
        {
            // -1 means nothing is selected and null is returned, which accountListActionPerformed
            // handles by clearing the detail fields.
            if (selectedItem == -1) return(null);
            return(getElementAt(selectedItem));
        }
        
        public void setSelectedItem(Object anObject)
        {
            // A name that is not in the table also yields -1 through getIndexOf, so selecting an
            // unknown name ends up as no selection.
            if (anObject != null) {
                selectedItem = getIndexOf(anObject);
            }
    
            else {
                selectedItem = -1;
            }
            // Signalling a change over the whole range makes the combo box repaint and read the
            // selected item again; the end index passed is the size, one past the last element.
            fireContentsChanged(this, 0, armorGui.accounts.size());
        }
        
        /**
         * Adds an account typed into the manual detail form. Only the proxy name comes from the
         * argument; user, server, address, report address, port, type and autocheck are read from
         * the window's detail fields, so those fields must hold the new values before this is
         * called.
         */
        public void addElement(Object anObject)
        {
            String newUser = (String)anObject;
            // The proxy name is trimmed and inner spaces become underscores, for example "  My
            // Mail " becomes "My_Mail".
            String proxyUser = newUser.trim().replace(' ', '_');
    
            // The reserved names get "1" appended, so "blacklist" becomes "blacklist1"; the test
            // runs after spaces are replaced, so "user template" also turns into "user_template1".
            if (proxyUser.equals("default") || proxyUser.equals("blacklist") || proxyUser.equals("user_template")) {
                proxyUser += "1";
            }
            // An existing account with the same proxy name is kept: a new Account would overwrite
            // its file with the template.
            if (armorGui.accounts.containsKey(proxyUser)) {
                Logger.error("Account " + proxyUser + " already exists!");
                return;
            }
            Account acct = new Account(proxyUser);
    
            // Every text field gets the same trim and underscore treatment as the name; server and
            // address are also lower-cased, so "Mail.Host.ORG" is stored as "mail.host.org".
            acct.user = armorGui.mailUserField.getText().trim().replace(' ', '_');
            acct.server = armorGui.mailServerField.getText().trim().replace(' ', '_').toLowerCase();
            acct.address = armorGui.mailAddressField.getText().trim().replace(' ', '_').toLowerCase();
            acct.spamCopAddress = armorGui.spamCopAddressField.getText().trim().replace(' ', '_');
            // Integer.parseInt throws NumberFormatException on non-numeric text; this happens
            // after the Account object is built but before it is put in the table, so the table
            // stays unchanged. Math.abs turns "-110" into 110.
            acct.port = Math.abs(Integer.parseInt(armorGui.serverPortField.getText()));
            acct.type = (String)armorGui.serverTypePopUp.getSelectedItem();
            acct.autocheck = Math.abs(Integer.parseInt(armorGui.autocheckField.getText()));
            // The account goes into the table before the change is signalled and the name is
            // selected, so the model can find the new key; selecting it makes the combo box call
            // accountListActionPerformed, which refills the details.
            armorGui.accounts.put(proxyUser, acct);
            fireContentsChanged(this, 0, armorGui.accounts.size());
            armorGui.accountList.setSelectedItem(proxyUser);
            // The mailbox window is created and stored under the same proxy key, which is where
            // the view button and the check-all thread look it up.
            armorGui.accountFrames.put(proxyUser, new MailboxGUI(acct));
        }
    
        /**
         * Adds an account from the six strings collected by the assistant, in the order proxy
         * name, mail user, server, server type, address, report address. Unlike addElement it does
         * not trim, and it derives the port from the type instead of reading a field.
         */
        public void addAccountFromAssistant(String[] data)
        {
            // Same reserved-name and duplicate rules as addElement, applied after spaces become
            // underscores.
            String proxyUser = data[0].replace(' ', '_');
    
            if (proxyUser.equals("default") || proxyUser.equals("blacklist") || proxyUser.equals("user_template")) {
                proxyUser += "1";
            }
            if (armorGui.accounts.containsKey(proxyUser)) {
                Logger.error("Account " + proxyUser + " already exists!");
                return;
            }
            Account acct = new Account(proxyUser);
    
            acct.user = data[1].replace(' ', '_');
            acct.server = data[2].replace(' ', '_').toLowerCase();
            acct.type = data[3];
            // Any type containing "POP", so POP and APOP, gets port 110; every other type, such as
            // "IMAP", gets 143.
            acct.port = (data[3].indexOf("POP") >= 0) ? 110 : 143;
            acct.address = data[4].replace(' ', '_').toLowerCase();
            acct.spamCopAddress = data[5].replace(' ', '_');
            // Autocheck starts at 0, the same value the blank detail form shows.
            acct.autocheck = 0;
            armorGui.accounts.put(proxyUser, acct);
            fireContentsChanged(this, 0, armorGui.accounts.size());
            armorGui.accountList.setSelectedItem(proxyUser);
            armorGui.accountFrames.put(proxyUser, new MailboxGUI(acct));
        }
    
        /**
         * Deletes the file named by the account's context, removes the account from the table,
         * moves the selection, then disposes and forgets its mailbox window. The name must be a
         * key of both the accounts table and the frames table.
         */
        public void removeElement(Object anObject)
        {
            String selectedAcct = (String)anObject;
            Account acct = (Account)armorGui.accounts.get(selectedAcct);
    
            // The boolean returned by File.delete is not examined; removal from the table goes
            // ahead either way.
            new File(acct.context.fileName).delete();
            armorGui.accounts.remove(selectedAcct);
            fireContentsChanged(this, 0, armorGui.accounts.size());
            // Select the first account, or nothing if the list is now empty
            armorGui.accountList.setSelectedIndex(armorGui.accounts.size() > 0 ? 0 : -1);
            ((MailboxGUI)armorGui.accountFrames.get(selectedAcct)).dispose();
            // The frame is disposed before its entry is removed, so the lookup just above still
            // finds it.
            armorGui.accountFrames.remove(selectedAcct);
        }
        
        /**
         * Removes by position, turning the index into a key through getElementAt.
         */
        public void removeElementAt(int idx)
        {
            removeElement(getElementAt(idx));
        }
        
        /**
         * The index is ignored: the table has no order of its own, so the name is added exactly as
         * addElement adds it.
         */
        public void insertElementAt(Object anObject, int idx)
        {
            addElement(anObject);
        }
    }

    protected javax.swing.JButton globalPrefsButton;
    protected javax.swing.JButton registerButton;
    protected javax.swing.JButton checkAllButton;
    protected javax.swing.JButton viewButton;
    protected javax.swing.JButton addButton;
    protected javax.swing.JButton iconButton;
    protected javax.swing.JButton changeButton;
    protected javax.swing.JButton removeButton;
    protected javax.swing.JButton helpButton;
    /**
     * Shows the proxy names supplied by accountListModel; each selection change refills the detail
     * fields through accountListActionPerformed.
     */
    protected javax.swing.JComboBox accountList;
    protected javax.swing.JComboBox serverTypePopUp;
    private javax.swing.JLabel accountListLabel;
    private javax.swing.JLabel mailUserLabel;
    private javax.swing.JLabel accountNameLabel;
    private javax.swing.JLabel registrationLabel;
    private javax.swing.JLabel mailServerLabel;
    private javax.swing.JLabel serverPortLabel;
    private javax.swing.JLabel autocheckLabel;
    private javax.swing.JLabel minutesLabel;
    private javax.swing.JLabel mailAddressLabel;
    private javax.swing.JLabel spamCopAddressLabel;
    private javax.swing.JLabel messageCountLabel;
    private javax.swing.JPanel accountDetailPanel;
    private javax.swing.JPanel accountListPanel;
    /**
     * Text area where the license key is typed in the register dialog; as a field it keeps its
     * text between openings of that dialog.
     */
    protected javax.swing.JTextArea registrationTextArea;
    protected javax.swing.JTextField mailServerField;
    protected javax.swing.JTextField mailUserField;
    protected javax.swing.JTextField accountNameField;
    protected javax.swing.JTextField autocheckField;
    protected javax.swing.JTextField serverPortField;
    protected javax.swing.JTextField mailAddressField;
    protected javax.swing.JTextField spamCopAddressField;
    /**
     * Splash window built in the constructor and dropped by hideSplashScreen.
     */
    private javax.swing.JWindow splashScreen;
    /**
     * Static, so it holds the console app created by the most recent ArmorGUI constructor and is
     * shared by all instances.
     */
    private static ArmorConsole consoleApp;
    /**
     * Loaded when the class is initialised; every label, tip and dialog title is looked up here by
     * key, and a missing key makes getString throw MissingResourceException.
     */
    protected static ResourceBundle guiStrings = ResourceBundle.getBundle("com/fennovex/gui/GuiStrings");
    /**
     * The same Hashtable object as ArmorConsole.globalContext.accounts, assigned by reference in
     * the constructor, so additions and removals made here are made on the context's table.
     */
    protected Hashtable accounts;
    /**
     * Built by allocateMailboxFrames and kept in step with accounts by the list model.
     */
    protected Hashtable accountFrames;  // Key for this is proxyName
    /**
     * The account whose details are shown; null when nothing is selected. The view and change
     * buttons act on it.
     */
    private Account account = null;
    private AccountListModel accountListModel;
    private SettingsGUI globalSettings;
    /**
     * Number of start notifications not yet matched by an end; the count label shows placeholders
     * while it is above zero.
     */
    private int mailCheckCount;

    /** Creates new form ArmorGUI */
    public ArmorGUI(String[] args)
    {
        // The splash is built here on the calling thread and shown through invokeLater, so it
        // appears once the event queue runs while the rest of construction continues.
        createSplashScreen();
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showSplashScreen();
            }
        });
        // Logging is switched to the GUI before the console app is created, so messages written
        // during loading already go there.
        Logger.setUseGUI(true);
        HelpDialog.helpInit();
        // Order matters: the console app is built first, the shared account table is then taken
        // from ArmorConsole.globalContext, and only then are the model and widgets that read that
        // table created.
        consoleApp = new ArmorConsole(args);
        accounts = ArmorConsole.globalContext.accounts;
        accountListModel = new AccountListModel(this);
        // initComponents needs accounts and accountListModel to be set, and the frames are
        // allocated afterwards because they are only needed once the window is used.
        initComponents();
        allocateMailboxFrames();

        try {
            // Observers are named by method, and the same two methods serve all three start/end
            // pairs, so overlapping checks, bounces and reports are counted together in
            // mailCheckCount. addObserver declares NoSuchMethodException; it is logged and
            // construction goes on.
            NotificationCenter.defaultCenter().addObserver(this, "showMailCheck", "MailCheckStart", null);
            NotificationCenter.defaultCenter().addObserver(this, "hideMailCheck", "MailCheckEnd", null);
            NotificationCenter.defaultCenter().addObserver(this, "showMailCheck", "MailBounceStart", null);
            NotificationCenter.defaultCenter().addObserver(this, "hideMailCheck", "MailBounceEnd", null);
            NotificationCenter.defaultCenter().addObserver(this, "showMailCheck", "SpamCopReportStart", null);
            NotificationCenter.defaultCenter().addObserver(this, "hideMailCheck", "SpamCopReportEnd", null);
        }

        catch (NoSuchMethodException exc) {
            Logger.println(exc);
        }

        // The mrj.version property is set only under the MRJ runtime; there the application menu's
        // About and Quit items are routed to handleAbout and handleQuit.
        if (System.getProperty("mrj.version") != null) {
            MRJApplicationUtils.registerAboutHandler(this);
            MRJApplicationUtils.registerQuitHandler(this);
        }
        // Queued after the splash-showing task, so it runs after it; it hides the splash, asks for
        // DNS when needed and then shows the main window.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                hideSplashScreen();
                // The DNS dialog appears only when neither a resolver is set on ArmorConsole nor a
                // server is found by the dnsjava FindServer lookup.
                if (ArmorConsole.dnsResolver == null && org.xbill.DNS.FindServer.server() == null) {
                    askDNS();        // Get a DNS to use
                }
                show();
            }
        });
    }

    /**
     * Creates every widget, then configures and places it. Only the account list panel is added to
     * the frame; the detail panel is never added to the window and is shown only inside the change
     * and add dialogs, so its fields act as the form for both.
     */
    private void initComponents()
    {
        registrationLabel = new javax.swing.JLabel();
        registrationTextArea = new javax.swing.JTextArea();
        accountListPanel = new javax.swing.JPanel();
        accountListLabel = new javax.swing.JLabel();
        accountList = new javax.swing.JComboBox();
        addButton = new javax.swing.JButton();
        changeButton = new javax.swing.JButton();
        removeButton = new javax.swing.JButton();
        viewButton = new javax.swing.JButton();
        checkAllButton = new javax.swing.JButton();
        globalPrefsButton = new javax.swing.JButton();
        registerButton = new javax.swing.JButton();
        iconButton = new javax.swing.JButton();
        accountDetailPanel = new javax.swing.JPanel();
        accountNameLabel = new javax.swing.JLabel();
        accountNameField = new javax.swing.JTextField();
        mailUserLabel = new javax.swing.JLabel();
        mailUserField = new javax.swing.JTextField();
        mailServerLabel = new javax.swing.JLabel();
        mailServerField = new javax.swing.JTextField();
        mailAddressLabel = new javax.swing.JLabel();
        mailAddressField = new javax.swing.JTextField();
        spamCopAddressLabel = new javax.swing.JLabel();
        spamCopAddressField = new javax.swing.JTextField();
        serverPortLabel = new javax.swing.JLabel();
        serverPortField = new javax.swing.JTextField();
        serverTypePopUp = new javax.swing.JComboBox();
        autocheckLabel = new javax.swing.JLabel();
        autocheckField = new javax.swing.JTextField();
        minutesLabel = new javax.swing.JLabel();
        helpButton = new javax.swing.JButton();
        messageCountLabel = new javax.swing.JLabel();

        registrationLabel.setText(guiStrings.getString("EnterRegistration"));
        registrationLabel.setRequestFocusEnabled(false);
        registrationTextArea.setTabSize(4);
        registrationTextArea.setPreferredSize(new java.awt.Dimension(384, 48));
        registrationTextArea.setMinimumSize(new java.awt.Dimension(256, 32));
        registrationTextArea.requestFocus();

        getContentPane().setLayout(new java.awt.BorderLayout(2, 2));

        // The title carries the registered user's name; registerButtonActionPerformed sets it
        // again after each register dialog.
        setTitle(guiStrings.getString("MainWindowTitle") + " - " + License.registeredUser());
        setResizable(false);
        // Closing does nothing by default, so the window only closes through exitForm's
        // confirmation.
        setDefaultCloseOperation(javax.swing.JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm(evt);
            }
        });
        // Each move writes the new location into the global context and saves it at once; an
        // IOException from the save is swallowed, so moving the window never reports an error.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentMoved(java.awt.event.ComponentEvent evt) {
                Point pt = getLocation();

                ArmorConsole.globalContext.locX = pt.x;
                ArmorConsole.globalContext.locY = pt.y;
                try {
                    ArmorConsole.globalContext.save();
                }

                catch (IOException e) {
                }
            }
        });
        accountListPanel.setLayout(new java.awt.GridBagLayout());

        accountListLabel.setText(guiStrings.getString("AccountList"));

        accountListLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);

        accountListLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        // Panel grid: icon at column 0, label and combo box over columns 2 to 4 on rows 0 and 1,
        // the 36x36 view, add, remove, change and check-all buttons in columns 5 to 9 spanning two
        // rows, and register, global prefs, the count label and help on row 2.
        accountListPanel.add(accountListLabel, new _GridBagConstraints(this, 2, 0, 3, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        accountList.setToolTipText(guiStrings.getString("AccountListTip"));
        accountList.setModel(accountListModel);
        accountList.setPreferredSize(new java.awt.Dimension(128, 24));

        accountList.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12));
        accountList.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                accountListActionPerformed(evt);
            }
        });
        accountListPanel.add(accountList, new _GridBagConstraints(this, 2, 1, 3, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        viewButton.setIcon(new ImageIcon(ArmorGUI.class.getResource("images/ViewMailIcon.gif")));
        viewButton.setPressedIcon(new ImageIcon(ArmorGUI.class.getResource("images/ViewMailPressedIcon.gif")));
        viewButton.setToolTipText(guiStrings.getString("ViewAccountButton"));
        viewButton.setPreferredSize(new java.awt.Dimension(36, 36));
        viewButton.setBorderPainted(false);
        // View, remove and change start disabled; accountListActionPerformed enables them when an
        // account is selected and cleanDetails disables them again.
        viewButton.setEnabled(false);
        viewButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                viewButtonActionPerformed(evt);
            }
        });
        accountListPanel.add(viewButton, new _GridBagConstraints(this, 5, 0, 1, 2, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 0, 2, 0), 0, 0));

        addButton.setIcon(new ImageIcon(ArmorGUI.class.getResource("images/AddIcon.gif")));
        addButton.setPressedIcon(new ImageIcon(ArmorGUI.class.getResource("images/AddPressedIcon.gif")));
        addButton.setToolTipText(guiStrings.getString("AddAccountButton"));
        addButton.setPreferredSize(new java.awt.Dimension(36, 36));
        addButton.setBorderPainted(false);
        addButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });
        accountListPanel.add(addButton, new _GridBagConstraints(this, 6, 0, 1, 2, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 0, 2, 0), 0, 0));

        removeButton.setIcon(new ImageIcon(ArmorGUI.class.getResource("images/RemoveIcon.gif")));
        removeButton.setPressedIcon(new ImageIcon(ArmorGUI.class.getResource("images/RemovePressedIcon.gif")));
        removeButton.setToolTipText(guiStrings.getString("RemoveAccountButton"));
        removeButton.setPreferredSize(new java.awt.Dimension(36, 36));
        removeButton.setBorderPainted(false);
        removeButton.setEnabled(false);
        removeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeButtonActionPerformed(evt);
            }
        });
        accountListPanel.add(removeButton, new _GridBagConstraints(this, 7, 0, 1, 2, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 0, 2, 0), 0, 0));

        changeButton.setIcon(new ImageIcon(ArmorGUI.class.getResource("images/ChangeIcon.gif")));
        changeButton.setPressedIcon(new ImageIcon(ArmorGUI.class.getResource("images/ChangePressedIcon.gif")));
        changeButton.setToolTipText(guiStrings.getString("ChangeAccountButton"));
        changeButton.setPreferredSize(new java.awt.Dimension(36, 36));
        changeButton.setBorderPainted(false);
        changeButton.setEnabled(false);
        changeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                changeButtonActionPerformed(evt);
            }
        });
        accountListPanel.add(changeButton, new _GridBagConstraints(this, 8, 0, 1, 2, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 0, 2, 0), 0, 0));

        checkAllButton.setToolTipText(guiStrings.getString("CheckNow"));
        checkAllButton.setPreferredSize(new java.awt.Dimension(36, 36));
        checkAllButton.setBorder(new javax.swing.border.EmptyBorder(2, 2, 2, 2));
        checkAllButton.setIcon(new ImageIcon(ArmorGUI.class.getResource("images/CheckMailIcon.gif")));
        checkAllButton.setPressedIcon(new ImageIcon(ArmorGUI.class.getResource("images/CheckMailPressedIcon.gif")));
        checkAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Check-all runs on its own thread so the event thread stays free. It starts each
                // mailbox's check in turn and yields until that mailbox stops checking, so only
                // one check runs at a time.
                Thread thr = new java.lang.Thread() {
                    public void run() {
                        Enumeration enumKeys = accountFrames.keys();

                        setName("CheckAll");
                        while (enumKeys.hasMoreElements()) {
                            String accountKey = (String)enumKeys.nextElement();
                            MailboxGUI mailbox = (MailboxGUI)accountFrames.get(accountKey);

                            // The check is started through the mailbox's own button handler, with
                            // null in place of an event.
                            mailbox.checkNowButtonActionPerformed(null);
                            while (mailbox.isChecking())
                                java.lang.Thread.yield();
                        }
                    }
                };
                thr.start();
            }
        });
        accountListPanel.add(checkAllButton, new _GridBagConstraints(this, 9, 0, 1, 2, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 0, 2, 0), 0, 0));

        registerButton.setToolTipText(guiStrings.getString("RegisterTip"));
        registerButton.setText(guiStrings.getString("Register"));
        registerButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                registerButtonActionPerformed(evt);
            }
        });
        accountListPanel.add(registerButton, new _GridBagConstraints(this, 2, 2, 2, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        globalPrefsButton.setToolTipText(guiStrings.getString("GlobalPrefsTip"));
        globalPrefsButton.setText(guiStrings.getString("GlobalPrefs"));
        globalPrefsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                globalPrefsButtonActionPerformed(evt);
            }
        });
        accountListPanel.add(globalPrefsButton, new _GridBagConstraints(this, 5, 2, 4, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        messageCountLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        messageCountLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));
        accountListPanel.add(messageCountLabel, new _GridBagConstraints(this, 9, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        iconButton.setToolTipText(guiStrings.getString("About"));
        iconButton.setIcon(new ImageIcon(ArmorGUI.class.getResource("images/FennoVexIcon.gif")));
        iconButton.setPressedIcon(new ImageIcon(ArmorGUI.class.getResource("images/FennoVexPressedIcon.gif")));
        iconButton.setBorderPainted(false);
        iconButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                iconButton_actionPerformed(e);
            }
        });
        accountListPanel.add(iconButton, new _GridBagConstraints(this, 0, 0, 1, 2, 0.0, 0.0,
            GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));

        helpButton.setToolTipText(guiStrings.getString("ShowHelp"));

        helpButton.setIcon(new ImageIcon(ArmorGUI.class.getResource("images/HelpIcon.gif")));
        helpButton.setPressedIcon(new ImageIcon(ArmorGUI.class.getResource("images/HelpPressedIcon.gif")));
        helpButton.setPreferredSize(new java.awt.Dimension(36, 36));
        helpButton.setBorderPainted(false);
        helpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                helpButton_actionPerformed(e);
            }
        });
        accountListPanel.add(helpButton, new _GridBagConstraints(this, 0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 2, 0, 2), 0, 0));

        getContentPane().add(accountListPanel, java.awt.BorderLayout.CENTER);
        // With at least one account, the first is selected and its details filled straight away;
        // the type popup has no items yet at this point, which is why the type is set again after
        // the popup gets its model.
        if (accounts.size() > 0) {
            accountList.setSelectedIndex(0);
            accountListActionPerformed(null);        // Force a refresh of the details
        }
        // Totals are shown as good/all, so 12 good messages out of 40 reads "12/40".
        messageCountLabel.setText(new StringBuffer().append(countGoodMessages()).append("/")
                                  .append(countAllMessages()).toString());
        accountDetailPanel.setLayout(new java.awt.GridBagLayout());

        accountNameLabel.setText(guiStrings.getString("ProxyUser"));
        accountNameLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        accountNameLabel.setPreferredSize(new java.awt.Dimension(96, 19));
        accountNameLabel.setMinimumSize(new java.awt.Dimension(88, 19));
        accountDetailPanel.add(accountNameLabel, new _GridBagConstraints(this, 0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 2, 2), 0, 0));

        accountNameField.setPreferredSize(new java.awt.Dimension(96, 19));
        accountDetailPanel.add(accountNameField, new _GridBagConstraints(this, 1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 2, 2, 2), 0, 0));

        mailUserLabel.setText(guiStrings.getString("MailUser"));
        mailUserLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        mailUserLabel.setPreferredSize(new java.awt.Dimension(116, 19));
        mailUserLabel.setMinimumSize(new java.awt.Dimension(88, 19));
        accountDetailPanel.add(mailUserLabel, new _GridBagConstraints(this, 0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 6, 2, 2), 0, 0));

        mailUserField.setPreferredSize(new java.awt.Dimension(96, 19));
        accountDetailPanel.add(mailUserField, new _GridBagConstraints(this, 1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

        mailServerLabel.setText(guiStrings.getString("MailServer"));
        mailServerLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        mailServerLabel.setPreferredSize(new java.awt.Dimension(88, 19));
        mailServerLabel.setMinimumSize(new java.awt.Dimension(80, 19));
        accountDetailPanel.add(mailServerLabel, new _GridBagConstraints(this, 2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 2, 2, 2), 0, 0));

        mailServerField.setPreferredSize(new java.awt.Dimension(144, 19));
        accountDetailPanel.add(mailServerField, new _GridBagConstraints(this, 3, 0, 3, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 2, 2, 6), 0, 0));

        mailAddressLabel.setText(guiStrings.getString("MailAddress"));
        mailAddressLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        accountDetailPanel.add(mailAddressLabel, new _GridBagConstraints(this, 1, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 6, 2), 0, 0));

        // The address and report address fields span four columns and stretch horizontally instead
        // of having a preferred size.
        accountDetailPanel.add(mailAddressField, new _GridBagConstraints(this, 2, 2, 4, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 6, 6), 0, 0));

        spamCopAddressLabel.setText(guiStrings.getString("SpamCopAddress"));
        spamCopAddressLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        accountDetailPanel.add(spamCopAddressLabel, new _GridBagConstraints(this, 1, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 6, 2), 0, 0));

        accountDetailPanel.add(spamCopAddressField, new _GridBagConstraints(this, 2, 3, 4, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 6, 6), 0, 0));

        serverPortLabel.setText(guiStrings.getString("MailServerPort"));
        serverPortLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        serverPortLabel.setPreferredSize(new java.awt.Dimension(48, 19));
        serverPortLabel.setMinimumSize(new java.awt.Dimension(24, 19));
        accountDetailPanel.add(serverPortLabel, new _GridBagConstraints(this, 4, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        serverPortField.setPreferredSize(new java.awt.Dimension(48, 19));
        accountDetailPanel.add(serverPortField, new _GridBagConstraints(this, 5, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 6), 0, 0));

        // POP is index 0, the entry cleanDetails selects together with port 110.
        serverTypePopUp.setModel(new javax.swing.DefaultComboBoxModel(new String[] { 
            "POP", "APOP", "IMAP" }));
        // The details were filled before the popup had items, so the account's type is set again
        if (account != null) serverTypePopUp.setSelectedItem(account.type);
        serverTypePopUp.setPreferredSize(new java.awt.Dimension(80, 25));
        serverTypePopUp.setMinimumSize(new java.awt.Dimension(56, 25));
        // The listener is attached after the type re-selection above, so that call does not reset
        // the port field.
        serverTypePopUp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                serverTypePopUp_actionPerformed(e);
            }
        });
        accountDetailPanel.add(serverTypePopUp, new _GridBagConstraints(this, 3, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        autocheckLabel.setText(guiStrings.getString("AutocheckEvery"));
        autocheckLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        accountDetailPanel.add(autocheckLabel, new _GridBagConstraints(this, 0, 4, 2, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));

        autocheckField.setPreferredSize(new java.awt.Dimension(40, 19));
        accountDetailPanel.add(autocheckField, new _GridBagConstraints(this, 2, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));

        minutesLabel.setText(guiStrings.getString("Minutes"));
        accountDetailPanel.add(minutesLabel, new _GridBagConstraints(this, 3, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));

        // The window is placed at the location saved in the global context, the same values the
        // move listener keeps up to date.
        setLocation(new Point(ArmorConsole.globalContext.locX, ArmorConsole.globalContext.locY));
        pack();
    }

    /**
     * Replaces accountFrames with a new table holding one MailboxGUI per account under its proxy
     * name, then builds the single settings window used by the global prefs button.
     */
    private void allocateMailboxFrames()
    {
        // Create one JFrame for each account waiting around for someone to ask to see it.
        Enumeration enumKeys = accounts.keys();

        accountFrames = new Hashtable();
        while (enumKeys.hasMoreElements()) {
            String accountKey = (String)enumKeys.nextElement();

            accountFrames.put(accountKey, new MailboxGUI((Account)accounts.get(accountKey)));
        }

        // Create a settings GUI for the FennoVex vars
        globalSettings = new SettingsGUI(ArmorConsole.globalContext);
    }

    /**
     * Resets the form to the blank new-account state: empty texts, port 110 with POP selected,
     * autocheck 0, no current account, and the buttons that need an account disabled.
     */
    private void cleanDetails()
    {
        accountNameField.setText("");
        mailUserField.setText("");
        mailServerField.setText("");
        mailAddressField.setText("");
        spamCopAddressField.setText("");
        serverPortField.setText("110");
        autocheckField.setText("0");
        serverTypePopUp.setSelectedIndex(0);
        account = null;
        changeButton.setEnabled(false);
        removeButton.setEnabled(false);
        viewButton.setEnabled(false);
    }

    /**
     * Fills the detail fields from the selected account, or clears them when nothing is selected;
     * called by the combo box on each selection change and once directly from initComponents.
     */
    protected void accountListActionPerformed(ActionEvent evt)
    {
        String selectedAcct = (String)accountList.getSelectedItem();

        if (selectedAcct == null) {
            cleanDetails();
        }

        else {
            account = (Account)accounts.get(selectedAcct);
            accountNameField.setText(account.proxyUser);
            mailUserField.setText(account.user);
            mailServerField.setText(account.server);
            mailAddressField.setText(account.address);
            spamCopAddressField.setText(account.spamCopAddress);
            serverTypePopUp.setSelectedItem(account.type);
            // The port is written after the type because selecting the type fires
            // serverTypePopUp_actionPerformed, which puts in 110 or 143; writing it afterwards
            // keeps the account's own port.
            serverPortField.setText((new Integer(account.port)).toString());
            autocheckField.setText((new Integer(account.autocheck)).toString());
            changeButton.setEnabled(true);
            removeButton.setEnabled(true);
            viewButton.setEnabled(true);
        }
    }

    /**
     * Shows the stored label and text area in an OK/Cancel dialog. On OK the key is handed to
     * License and checked; a key that fails the check gets an error dialog, one that passes is
     * saved with the global context.
     */
    protected void registerButtonActionPerformed(ActionEvent evt)
    {
        Object[] dialogItems = new Object[2];

        dialogItems[0] = registrationLabel;
        dialogItems[1] = registrationTextArea;
        int option = JOptionPane.showOptionDialog(this, dialogItems, guiStrings.getString("Register"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);

        if (option == JOptionPane.OK_OPTION) {
            License.setLicenseKey(registrationTextArea.getText());
            if (License.checkValue(8) != 113) {
                JOptionPane.showMessageDialog(this, guiStrings.getString("WrongKey"),
                    guiStrings.getString("Register"), JOptionPane.ERROR_MESSAGE);
            }

            else {
                try {
                    ArmorConsole.globalContext.save();
                }

                catch (IOException exc) {
                    Logger.error("Can't save changes! File locked, perhaps?");
                }
            }
        }
        // Runs on every path, including cancel, so the title always reflects License's current
        // registered user.
        setTitle(guiStrings.getString("MainWindowTitle") + " - " + License.registeredUser());
    }

    /**
     * Shows the one SettingsGUI created in allocateMailboxFrames, so it reopens the same window
     * each time.
     */
    protected void globalPrefsButtonActionPerformed(ActionEvent evt)
    {
        globalSettings.show();
    }

    /**
     * Shows the mailbox frame built earlier for the current account, looked up by its proxy name.
     */
    protected void viewButtonActionPerformed(ActionEvent evt)
    {
        if (account != null) {
            ((JFrame)accountFrames.get(account.proxyUser)).show();
        }
    }

    /**
     * Asks for confirmation, then removes the selected account through the model and saves;
     * cancelling returns before anything changes.
     */
    protected void removeButtonActionPerformed(ActionEvent evt)
    {
        int option;
        String selectedAcct = (String)accountList.getSelectedItem();

        if (selectedAcct != null) {
            option = JOptionPane.showConfirmDialog(this, guiStrings.getString("SureDelAcct"),
                guiStrings.getString("RemoveButton"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (option != JOptionPane.OK_OPTION) return;
            accountListModel.removeElement(selectedAcct);
            try {
                ArmorConsole.globalContext.save();
            }

            catch (IOException exc) {
                Logger.error(new StringBuffer().append("Can't save changes to ").append(selectedAcct).append("! File locked, perhaps?")
                             .toString());
            }
        }
    }

    /**
     * Edits the current account in a dialog that holds the detail panel. The proxy name field is
     * disabled because the name is the key in both the accounts and frames tables and cannot
     * change here.
     */
    protected void changeButtonActionPerformed(ActionEvent evt)
    {
        if (account != null) {
            int option;

            accountNameField.setEnabled(false);
            mailUserField.requestFocus();
            option = JOptionPane.showOptionDialog(this, accountDetailPanel, account.proxyUser,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
            if (option != JOptionPane.OK_OPTION) return;
            // Non-numeric input here throws before any field of the account has been changed.
            // Negative values are made positive.
            int port = Math.abs(Integer.parseInt(serverPortField.getText()));
            int autocheck = Math.abs(Integer.parseInt(autocheckField.getText()));
            account.user = mailUserField.getText().trim().replace(' ', '_');
            account.server = mailServerField.getText().trim().replace(' ', '_').toLowerCase();
            account.address = mailAddressField.getText().trim().replace(' ', '_').toLowerCase();
            account.spamCopAddress = spamCopAddressField.getText().trim().replace(' ', '_');
            account.port = port;
            account.autocheck = autocheck;
            // The type is taken from the popup as it was when OK was pressed.
            account.type = (String)serverTypePopUp.getSelectedItem();
            try {
                ArmorConsole.globalContext.save();
            }

            catch (IOException exc) {
                Logger.error(new StringBuffer().append("Can't save changes to ").append(account.proxyUser).append("! File locked, perhaps?")
                             .toString());
            }
        }
    }

    /**
     * Adding is refused with an error dialog only when an account already exists and License's
     * check fails, so the first account can always be added. The assistant fills dataToCollect;
     * its result decides which of the two add paths runs.
     */
    protected void addButtonActionPerformed(ActionEvent evt)
    {
        String newUser = null;
        String[] dataToCollect = new String[6];

        // Check for registration
        if (accounts.size() > 0 && License.checkValue(2) - License.checkValue(1) != 90) {
            JOptionPane.showMessageDialog(this, guiStrings.getString("UnregisteredCopy"),
                guiStrings.getString("AddButton"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        AccountAssistantGUI assistant = new AccountAssistantGUI(this, dataToCollect);
        int option = assistant.runAssistant();

        // Anything but a completed assistant falls back to the manual detail form
        if (option != 0) {
            // Re-enabled because changeButtonActionPerformed disables the name field.
            accountNameField.setEnabled(true);
            accountNameField.requestFocus();
            option = JOptionPane.showOptionDialog(this, accountDetailPanel, "",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
            if (option != JOptionPane.OK_OPTION) return;
            newUser = accountNameField.getText();
            // An empty name ends the add before anything is created or saved.
            if (newUser == null || newUser.equals("")) return;
            accountListModel.addElement(newUser);
        }

        else {
            accountListModel.addAccountFromAssistant(dataToCollect);
        }
        // Saves after either add path, including when the model rejected a duplicate name.
        try {
            ArmorConsole.globalContext.save();
        }

        catch (IOException exc) {
            Logger.error(new StringBuffer().append("Can't save changes to ").append(newUser).append("! File locked, perhaps?")
                         .toString());
        }
    }

    /**
     * Puts the usual default port in when the type changes: POP and APOP get 110, IMAP gets 143,
     * replacing whatever port the field held.
     */
    void serverTypePopUp_actionPerformed(ActionEvent e)
    {
        String type = (String)serverTypePopUp.getSelectedItem();

        if (type.indexOf("POP") >= 0) {
            serverPortField.setText("110");
        }

        else if (type.startsWith("IMAP")) {
            serverPortField.setText("143");
        }
    }

    void iconButton_actionPerformed(ActionEvent e)
    {
        handleAbout();
    }

    /**
     * Shows the about dialog with the large icon, the title image, the version text and two
     * contact lines; reached from the icon button and from the MRJ About menu item.
     */
    public void handleAbout()
    {
        Object[] dialogItems = new Object[5];

        dialogItems[0] = new JLabel(new ImageIcon(ArmorGUI.class.getResource("images/FennoVexIconBig.gif")));
        dialogItems[1] = new JLabel(new ImageIcon(ArmorGUI.class.getResource("images/Title.gif")));
        dialogItems[2] = new JLabel("version 1.3.2", SwingConstants.CENTER);
        dialogItems[3] = new JLabel("Support: support@mailshield.example", SwingConstants.CENTER);
        dialogItems[4] = new JLabel("Website: http://www.mailshield.example", SwingConstants.CENTER);
        // Clicking the support or website line turns on debug logging
        ((JLabel)dialogItems[3]).addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                Logger.setDebugging(true);
                Logger.setLogLevel(Logger.DEBUG);
                Logger.setWindowLogging(true, guiStrings.getString("MainWindowTitle"));
                // The support line's click sets DEBUG level and writes the log to a file in the
                // working directory.
                Logger.setLogFile("./FennoVex.log");
            }
        });
        ((JLabel)dialogItems[4]).addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                Logger.setDebugging(true);
                Logger.setLogLevel(Logger.INFO);
                Logger.setWindowLogging(true, guiStrings.getString("MainWindowTitle"));
                Logger.setLogFile("");
            }
        });
        JOptionPane.showMessageDialog(this, dialogItems, guiStrings.getString("MainWindowTitle"), JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * MRJ Quit path: saves the blacklist cache and exits at once, without the confirmation that
     * exitForm asks for.
     */
    public void handleQuit()
    {
        BlackListCache.save();
        System.exit(0);
    }

    /**
     * Returns the static console app, set by the most recent constructor call.
     */
    public ArmorConsole getConsoleApp()
    {
        return(consoleApp);
    }

    /**
     * Shows a dialog with a text field for a DNS server. On OK the text is stored as the global
     * context's dns, saved, and set as ArmorConsole's resolver; cancel leaves both unchanged.
     */
    protected void askDNS()  // Ask the user for a DNS server to use
    {
        int option;
        Object[] dialogItems = new Object[4];

        dialogItems[0] = new JLabel(guiStrings.getString("DNSCantFind"));
        dialogItems[1] = new JLabel(guiStrings.getString("DNSInsert"));
        dialogItems[2] = new JTextField();
        dialogItems[3] = new JLabel(guiStrings.getString("DNSCantUse"));
        option = JOptionPane.showOptionDialog(this, dialogItems, guiStrings.getString("DNSTitle"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
        if (option != JOptionPane.OK_OPTION) return;
        ArmorConsole.globalContext.dns = new String(((JTextField)dialogItems[2]).getText());
        try {
            // A failed save is ignored here.
            ArmorConsole.globalContext.save();
        }

        catch (IOException e) {
        }

        // The resolver is set even when the save failed, so the current run still uses the entered
        // server.
        ArmorConsole.dnsResolver = ArmorConsole.globalContext.dns;
    }

    /**
     * Sums each account's total message count; with no accounts the result is 0.
     */
    protected int countAllMessages()
    {
        Enumeration enumElements = accounts.elements();
        int result = 0;
        int ii = 0;

        while (enumElements.hasMoreElements()) {
            Account acct = (Account)enumElements.nextElement();

            result += acct.countAllMessages();
            ii++;
        }
        return(result);
    }

    /**
     * Sums each account's good message count, the left-hand number of the good/all label.
     */
    protected int countGoodMessages()
    {
        Enumeration enumElements = accounts.elements();
        int result = 0;
        int ii = 0;

        while (enumElements.hasMoreElements()) {
            Account acct = (Account)enumElements.nextElement();

            result += acct.countGoodMessages();
            ii++;
        }
        return(result);
    }

    protected void helpButton_actionPerformed(ActionEvent e)
    {
        HelpDialog.showDialog(this, guiStrings.getString("HelpMain"));
    }

    /**
     * Only the first of overlapping starts sets the placeholder: a check start takes the count
     * from 0 to 1 and shows "--/--", and a bounce start during it takes it to 2 and leaves the
     * label alone.
     */
    public void showMailCheck(Notification not)
    {
        if (mailCheckCount == 0) {
            messageCountLabel.setText("--/--");
        }
        mailCheckCount++;
    }

    public void hideMailCheck(Notification not)
    {
        // The count is lowered first and totals are recomputed only at zero: with two activities
        // running, the first end takes it to 1 and keeps the placeholder, the second end takes it
        // to 0 and shows the totals.
        if (--mailCheckCount == 0) {
            messageCountLabel.setText(new StringBuffer().append(countGoodMessages()).append("/")
                                      .append(countAllMessages()).toString());
        }
    }

    /**
     * Builds an undecorated window with the large icon, title image and loading text stacked
     * north, centre and south, packs it, then centres it: on a 1024x768 screen a 300x200 splash is
     * placed at (362, 284).
     */
    public void createSplashScreen()
    {
        Component[] dialogItems = new Component[3];

        dialogItems[0] = new JLabel(new ImageIcon(getClass().getResource("images/FennoVexIconBig.gif")), SwingConstants.CENTER);
        dialogItems[1] = new JLabel(new ImageIcon(getClass().getResource("images/Title.gif")), SwingConstants.CENTER);
        dialogItems[2] = new JLabel(guiStrings.getString("Loading"), SwingConstants.CENTER);
        splashScreen = new JWindow();
        Container contentPane = splashScreen.getContentPane();

        contentPane.setLayout(new BorderLayout());
        contentPane.add(dialogItems[0], "North");
        contentPane.add(dialogItems[1], "Center");
        contentPane.add(dialogItems[2], "South");
        splashScreen.pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        splashScreen.setLocation((screenSize.width / 2) - (splashScreen.getSize().width / 2),
            (screenSize.height / 2) - (splashScreen.getSize().height / 2));
    }

    public void showSplashScreen()
    {
        splashScreen.show();
    }

    /**
     * Hides the splash and drops the reference; showSplashScreen must run before this, since it
     * uses the same field.
     */
    public void hideSplashScreen()
    {
        splashScreen.setVisible(false);
        splashScreen = null;
    }

    /** Asks for confirmation, then exits the application */
    protected void exitForm(WindowEvent evt)
    {
        // Only OK saves the blacklist cache and exits; cancel keeps the window open, because the
        // default close operation does nothing.
        int option = JOptionPane.showConfirmDialog(this, guiStrings.getString("SureQuit"),
            guiStrings.getString("MainWindowTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

        if (option == JOptionPane.OK_OPTION) {
            BlackListCache.save();
            System.exit(0);
        }
    }

    /**
    * @param args the command line arguments
    */

    public static void main(String args[])
    {
        // The system property com.fennovex.lookandfeel overrides the platform look and feel. If
        // setting it fails, Swing's default look and feel is used.
        String lookAndFeel = System.getProperty("com.fennovex.lookandfeel");

        try {
            if (lookAndFeel != null) {
                Logger.debug(new StringBuffer().append("Setting \"Look And Feel\" to ").append(lookAndFeel).toString());
                UIManager.setLookAndFeel(lookAndFeel);
            }

            else {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
        }

        catch (Exception exc) {
            Logger.error("Look and feel set failed!");
            Logger.println(exc);
        }
        // The constructor does all the work, including showing the window, so the new instance is
        // not kept.
        new ArmorGUI(args);
    }
}
