/*
 * Runs the desktop front end for the mail proxy as a Swing main window that lists the configured
 * accounts and opens dialogs to add, edit, remove, view and check them. Startup goes from a splash
 * screen through console initialisation, look-and-feel selection, component layout in jbInit and
 * one MailboxGUI frame per account; the splash is then hidden and the window is shown. The
 * accounts Hashtable in the global context is the single store: the combo box model, the
 * per-account frames and the message counters all read it, and every edit is followed by a save of
 * the global context. Notification observers dim the good/all message counter while any check,
 * bounce or report is running.
 */
package com.fennovex.gui;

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
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Main application frame; when running under the Mac runtime it also receives the About menu item
 * through handleAbout.
 */
public class ArmorGUI extends JFrame implements com.apple.mrj.MRJAboutHandler
{
	private javax.swing.JButton globalPrefsButton;
	private javax.swing.JButton registerButton;
	private javax.swing.JLabel accountListLabel;
	private javax.swing.JButton viewButton;
	private javax.swing.JButton checkAllButton;
	private javax.swing.JComboBox accountList;
	private javax.swing.JPanel registrationPanel;
	private javax.swing.JButton addButton;
	private javax.swing.JPanel accountDetailPanel;
	private javax.swing.JLabel mailServerLabel;
	private javax.swing.JButton iconButton;
	private javax.swing.JTextField mailServerField;
	private javax.swing.JLabel mailUserLabel;
	private javax.swing.JLabel accountNameLabel;
	private javax.swing.JLabel registrationLabel;
	private javax.swing.JPanel accountListPanel;
	private javax.swing.JTextField mailUserField;
	private javax.swing.JTextField accountNameField;
	private javax.swing.JTextArea registrationTextArea;
	private javax.swing.JLabel serverPortLabel;
	private javax.swing.JButton changeButton;
	private javax.swing.JLabel autocheckLabel;
	private javax.swing.JTextField autocheckField;
	private javax.swing.JLabel minutesLabel;
	private javax.swing.JComboBox serverTypePopUp;
	private javax.swing.JTextField serverPortField;
	private javax.swing.JLabel mailAddressLabel;
	private javax.swing.JTextField mailAddressField;
	private javax.swing.JButton removeButton;
	private javax.swing.JButton helpButton;
	private javax.swing.JLabel spamCopAddressLabel;
	private javax.swing.JTextField spamCopAddressField;
	private javax.swing.JWindow splashScreen;
	/**
	 * Static, so it is shared by all instances and is created anew by each constructor call.
	 */
	private static ArmorConsole consoleApp;
	private javax.swing.JLabel messageCountLabel;
	// End of variables declaration

	private static ResourceBundle guiStrings = ResourceBundle.getBundle("com/fennovex/gui/GuiStrings");
	/**
	 * The same Hashtable object as ArmorConsole.globalContext.accounts, keyed by proxy user name,
	 * so changes made here are what the global context saves.
	 */
	private Hashtable accounts;
	/**
	 * One MailboxGUI per account, under the same proxy-user keys as accounts; each add or remove
	 * must update both tables together.
	 */
	private Hashtable accountFrames;
	/**
	 * Account currently shown in the detail fields, or null when nothing is selected; the view and
	 * change buttons act on it.
	 */
	private Account account = null;
	/**
	 * Combo box model that reads its elements straight from accounts.
	 */
	private AccountListModel accountListModel;
	private SettingsGUI globalSettings;
	/**
	 * Number of mail check, bounce or report operations now in progress; the message counter is
	 * refreshed only when it falls back to zero.
	 */
	private int mailCheckCount;
	
public ArmorGUI(String args[])
{
	// Read before anything else; when the property is unset, the platform's system look and feel
	// is used.
	final String lookAndFeel = System.getProperty("com.fennovex.lookandfeel");

	// Create the splash screen. Make it appear and set its
	// closing to occur in the event thread
	createSplashScreen();
	// The splash is shown on the event thread; this runnable is queued ahead of the one that hides
	// the splash, so show always runs before hide.
	SwingUtilities.invokeLater(
		new Runnable()
		{public void run() {showSplashScreen();} }
	);
	Logger.setUseGUI(true);
	HelpDialog.helpInit();
	
	// Initialize the main application
	consoleApp = new ArmorConsole(args);
		
	// The installed look-and-feel names are only logged at debug level, which helps when choosing
	// a value for the lookandfeel property.
	UIManager.LookAndFeelInfo[] Themes = UIManager.getInstalledLookAndFeels();

	for (int ii = 0; ii < Themes.length; ii++)
    	Logger.debug(Themes[ii].getName() + " -> " + Themes[ii].getClassName());

	// Set before jbInit creates any components, so they all pick up the chosen look and feel; a
	// failure is logged and the default is kept.
	try
	{
		if (lookAndFeel != null)
		{
	    	Logger.debug("Setting \"Look And Feel\" to "+lookAndFeel);
	    	UIManager.setLookAndFeel(lookAndFeel);
		}
		else
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
	}
	catch (Exception exc)
	{
		Logger.error("Look and feel set failed!");
		Logger.println(exc);
	}
	// Read only after the console has been constructed, which is when the global context is in
	// use.
	accounts = ArmorConsole.globalContext.accounts;
	accountListModel = new AccountListModel(this);

	jbInit();
	// Needs accounts, so it must run after the accounts field is set.
	allocateMailboxFrames();
	
	try
	{
		// The observer methods are named here as strings, so renaming showMailCheck or
		// hideMailCheck must be matched in these calls; each Start name is paired with an End name
		// so the counter stays balanced.
		NotificationCenter.defaultCenter().addObserver(this, "showMailCheck", "MailCheckStart", null);
		NotificationCenter.defaultCenter().addObserver(this, "hideMailCheck", "MailCheckEnd", null);

		NotificationCenter.defaultCenter().addObserver(this, "showMailCheck", "MailBounceStart", null);
		NotificationCenter.defaultCenter().addObserver(this, "hideMailCheck", "MailBounceEnd", null);
	
		NotificationCenter.defaultCenter().addObserver(this, "showMailCheck", "SpamCopReportStart", null);
		NotificationCenter.defaultCenter().addObserver(this, "hideMailCheck", "SpamCopReportEnd", null);
	} catch (NoSuchMethodException exc) { Logger.println(exc); }

	// The About handler is registered only when the mrj.version property exists, so other
	// platforms reach About only through the icon button.
	if (System.getProperty("mrj.version") != null)
	{
		com.apple.mrj.MRJApplicationUtils.registerAboutHandler( this );
	}
	
	// Runs after the constructor's setup work: it hides the splash, may ask for a DNS server, and
	// only then shows the main window.
	SwingUtilities.invokeLater(
		new Runnable() {public void run()
		{
			hideSplashScreen();	//Kill the splash screen and show the application.

			// If no DNS resolver is known, ask the user for one.
			if (ArmorConsole.dnsResolver == null
			&&	org.xbill.DNS.FindServer.server() == null)
		   		askDNS();
			ArmorGUI.this.show();
		} }
	);	
} // ArmorGUI constructor

/**
 * Builds both panels: the account list panel becomes the window content, while accountDetailPanel
 * is never added to the window and is instead passed to option dialogs by the add and change
 * actions.
 */
private void jbInit()
{
	//------------------------------------------------
	// create all GUI elements first
	//------------------------------------------------
    registrationLabel = new JLabel();
    registrationTextArea = new JTextArea();
    accountListPanel = new JPanel();
    accountListLabel = new JLabel();
    accountList = new JComboBox();
    addButton = new JButton();
    changeButton = new JButton();
    removeButton = new JButton();
    viewButton = new JButton();
    checkAllButton = new JButton();
    globalPrefsButton = new JButton();
    registerButton = new JButton();
    iconButton = new JButton();
    accountDetailPanel = new JPanel();
    accountNameLabel = new JLabel();
    accountNameField = new JTextField();
    mailUserLabel = new JLabel();
    mailUserField = new JTextField();
    mailServerLabel = new JLabel();
    mailServerField = new JTextField();
    mailAddressLabel = new JLabel();
    mailAddressField = new JTextField();
    spamCopAddressLabel = new JLabel();
    spamCopAddressField = new JTextField();
    serverPortLabel = new JLabel();
    serverPortField = new JTextField();
    serverTypePopUp = new JComboBox();

    autocheckLabel = new JLabel();
    autocheckField = new JTextField();
    minutesLabel = new JLabel();
    registrationPanel = new JPanel();
    helpButton = new JButton();
    messageCountLabel = new JLabel();

    registrationLabel.setText(guiStrings.getString("EnterRegistration"));
	registrationLabel.setRequestFocusEnabled(false);
	
	registrationTextArea.setTabSize(4);
	registrationTextArea.setPreferredSize(new Dimension(384,48));
	registrationTextArea.setMinimumSize(new Dimension(256,32));
	// The registration label and text area are built once here and reused by every register
	// dialog, so text typed earlier is still there the next time it opens.
	registrationTextArea.requestDefaultFocus();

    getContentPane().setLayout(new BorderLayout(2,2));

    setTitle(guiStrings.getString("MainWindowTitle") + " - " + License.registeredUser());
    setResizable(false);
	// Closing is routed through exitForm so the user must confirm, and the blacklist cache is
	// saved before exit.
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	addWindowListener(
		new WindowAdapter() {
			public void windowClosing(WindowEvent evt)
			{exitForm(evt);}
		}
	);

	// Every move of the window writes the new position into the global context and saves it at
	// once, so the next start can restore it in jbInit; a failed save is ignored.
	addComponentListener(
		new ComponentAdapter() {
			public void componentMoved(ComponentEvent evt)
			{
				Point pt = getLocation();

				ArmorConsole.globalContext.locX = pt.x;
				ArmorConsole.globalContext.locY = pt.y;
				try
				{ArmorConsole.globalContext.save();}
				catch (IOException exc) {}
			}
		}
	);

    accountListPanel.setLayout(new GridBagLayout());

	// --------------------------------------------------------------------
	//  first account select row
	// --------------------------------------------------------------------

    accountListLabel.setText(guiStrings.getString("AccountList"));
    accountListLabel.setHorizontalAlignment(SwingConstants.CENTER);
    accountListLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    // Account list grid: column 0 holds the icon and help buttons, columns 2 to 4 the label and
    // combo box, and columns 5 to 9 the view, add, remove, change and check-all buttons spanning
    // rows 0 and 1; row 2 holds register, global preferences and the counter.
    accountListPanel.add(accountListLabel, new _GridBagConstraints(this,2, 0, 3, 1, 0.0, 0.0
		,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	accountList.setToolTipText(guiStrings.getString("AccountListTip"));
	accountList.setModel(accountListModel);
    accountList.setPreferredSize(new Dimension(128, 24));
    accountList.setFont(new Font("SansSerif", Font.PLAIN, 12));
	accountList.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent evt) { accountListActionPerformed(evt); }
	});
    accountListPanel.add(accountList,
        new _GridBagConstraints(this,2, 1, 3, 1, 0.0, 0.0
		,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
	
    viewButton.setIcon(new ImageIcon(ArmorGUI.class.getResource("images/ViewMailIcon.gif")));
    viewButton.setToolTipText(guiStrings.getString("ViewAccountButton"));
    viewButton.setPreferredSize(new Dimension(36, 36));
    viewButton.setBorderPainted(false);
    // The view, remove and change buttons start disabled and are enabled only once an account has
    // been selected and loaded into the details.
    viewButton.setEnabled(false);
	viewButton.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent evt) { viewButtonActionPerformed(evt); }
	});
    accountListPanel.add(viewButton, new _GridBagConstraints(this,5, 0, 1, 2, 0.0, 0.0
		,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 0, 2, 0), 0, 0));

	addButton.setIcon(new ImageIcon(ArmorGUI.class.getResource("images/AddIcon.gif")));
    addButton.setToolTipText(guiStrings.getString("AddAccountButton"));
    addButton.setPreferredSize(new Dimension(36, 36));
    addButton.setBorderPainted(false);
	addButton.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent evt) { addButtonActionPerformed(evt); }
	});
    accountListPanel.add(addButton, new _GridBagConstraints(this,6, 0, 1, 2, 0.0, 0.0
		,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 0, 2, 0), 0, 0));

	removeButton.setIcon(new ImageIcon(ArmorGUI.class.getResource("images/RemoveIcon.gif")));
    removeButton.setToolTipText(guiStrings.getString("RemoveAccountButton"));
    removeButton.setPreferredSize(new Dimension(36, 36));
    removeButton.setBorderPainted(false);
    removeButton.setEnabled(false);
	removeButton.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent evt) { removeButtonActionPerformed(evt); }
	});
    accountListPanel.add(removeButton, new _GridBagConstraints(this,7, 0, 1, 2, 0.0, 0.0
		,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 0, 2, 0), 0, 0));

	changeButton.setIcon(new ImageIcon(ArmorGUI.class.getResource("images/ChangeIcon.gif")));
    changeButton.setToolTipText(guiStrings.getString("ChangeAccountButton"));
    changeButton.setPreferredSize(new Dimension(36, 36));
    changeButton.setBorderPainted(false);
    changeButton.setEnabled(false);
	changeButton.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent evt) { changeButtonActionPerformed(evt); }
	});
    accountListPanel.add(changeButton, new _GridBagConstraints(this,8, 0, 1, 2, 0.0, 0.0
		,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 0, 2, 0), 0, 0));

	// --------------------------------------------------------------------
	//  check all accounts button
	// --------------------------------------------------------------------

	checkAllButton.setToolTipText(guiStrings.getString("CheckNow"));
    checkAllButton.setPreferredSize(new Dimension(36, 36));
    checkAllButton.setBorderPainted(false);
    checkAllButton.setIcon(new ImageIcon(ArmorGUI.class.getResource("images/CheckMailIcon.gif")));
	checkAllButton.addActionListener(
		new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// Triggers a check on every account's mailbox window by passing this event
				// straight to its check-now handler; with no accounts nothing happens.
				for (Enumeration enumKeys = accountFrames.keys();
				enumKeys.hasMoreElements(); )
				{
					String accountKey = (String)enumKeys.nextElement();
					((MailboxGUI)accountFrames.get(accountKey)).
						checkNowButtonActionPerformed(evt);
				}
			}
		}
	);
    accountListPanel.add(checkAllButton, new _GridBagConstraints(this,9, 0, 1, 2, 0.0, 0.0
		,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 0, 2, 0), 0, 0));

	// --------------------------------------------------------------------
	//  third and last row
	// --------------------------------------------------------------------

	registerButton.setToolTipText(guiStrings.getString("RegisterTip"));
    registerButton.setText(guiStrings.getString("Register"));
	registerButton.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent evt) { registerButtonActionPerformed(evt); }
	});
    accountListPanel.add(registerButton,
        new _GridBagConstraints(this,2, 2, 2, 1, 0.0, 0.0
		,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

	globalPrefsButton.setToolTipText(guiStrings.getString("GlobalPrefsTip"));
    globalPrefsButton.setText(guiStrings.getString("GlobalPrefs"));
	globalPrefsButton.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent evt) { globalPrefsButtonActionPerformed(evt); }
	});
    accountListPanel.add(globalPrefsButton,
        new _GridBagConstraints(this,5, 2, 4, 1, 0.0, 0.0
		,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

    messageCountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    messageCountLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
    accountListPanel.add(messageCountLabel,
        new _GridBagConstraints(this,9, 2, 1, 1, 0.0, 0.0
		,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

	iconButton.setToolTipText(guiStrings.getString("About"));
	iconButton.setIcon(new ImageIcon(ArmorGUI.class.getResource("images/FennoVexIcon.gif")));
	iconButton.setBorderPainted(false);
	iconButton.addActionListener(
		new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{iconButton_actionPerformed(e);}
		}
	);
    accountListPanel.add(iconButton, new _GridBagConstraints(this,0, 0, 1, 2, 0.0, 0.0
		,GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));

	helpButton.setToolTipText(guiStrings.getString("ShowHelp"));
	helpButton.setIcon(new ImageIcon(ArmorGUI.class.getResource("images/HelpIcon.gif")));
    helpButton.setPreferredSize(new Dimension(36, 36));
	helpButton.setBorderPainted(false);
	helpButton.addActionListener(
		new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{helpButton_actionPerformed(e);}
		}
	);
    accountListPanel.add(helpButton, new _GridBagConstraints(this,0, 2, 1, 1, 0.0, 0.0
		,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 2, 0, 2), 0, 0));

    getContentPane().add(accountListPanel, BorderLayout.CENTER);

    // Selects the first account and loads its details, so the buttons are enabled when the window
    // first appears; the detail fields already exist at this point even though their panel is laid
    // out below.
    if (accounts.size() > 0)
	{
		accountList.setSelectedIndex(0);
		accountListActionPerformed(null);
	}

    // The counter reads "good/all", summed over all accounts.
    messageCountLabel.setText(countGoodMessages() + "/" +countAllMessages());
	//------------------------------------------------
	// create Account Detail Panel
	//------------------------------------------------
    accountDetailPanel.setLayout(new GridBagLayout());

	// Detail grid: row 0 holds proxy user and server, row 1 holds mail user, server type and port,
	// rows 2 and 3 hold the mail and SpamCop addresses, and row 4 holds the autocheck interval in
	// minutes.
	accountNameLabel.setText(guiStrings.getString("ProxyUser"));
    accountNameLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    accountNameLabel.setPreferredSize(new Dimension(96, 19));
    accountNameLabel.setMinimumSize(new Dimension(88, 19));
    accountDetailPanel.add(accountNameLabel,
        new _GridBagConstraints(this,0, 0, 1, 1, 0, 0.0
		,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 2, 2), 0, 0));

    accountNameField.setPreferredSize(new Dimension(96, 19));
    accountDetailPanel.add(accountNameField,
        new _GridBagConstraints(this,1, 0, 1, 1, 0.0, 0.0
		,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 2, 2, 2), 0, 0));

	mailUserLabel.setText(guiStrings.getString("MailUser"));
	mailUserLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    mailUserLabel.setPreferredSize(new Dimension(116, 19));
	mailUserLabel.setMinimumSize(new Dimension(88, 19));
    accountDetailPanel.add(mailUserLabel,
        new _GridBagConstraints(this,0, 1, 1, 1, 0.0, 0.0
		,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 6, 2, 2), 0, 0));

    mailUserField.setPreferredSize(new Dimension(96, 19));
    accountDetailPanel.add(mailUserField,
        new _GridBagConstraints(this,1, 1, 1, 1, 0.0, 0.0
		,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

    mailServerLabel.setText(guiStrings.getString("MailServer"));
    mailServerLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    mailServerLabel.setPreferredSize(new Dimension(88, 19));
    mailServerLabel.setMinimumSize(new Dimension(80, 19));
    accountDetailPanel.add(mailServerLabel,
        new _GridBagConstraints(this,2, 0, 1, 1, 0.0, 0.0
		,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 2, 2, 2), 0, 0));

    mailServerField.setPreferredSize(new Dimension(144, 19));
    accountDetailPanel.add(mailServerField,
        new _GridBagConstraints(this,3, 0, 3, 1, 0.0, 0.0
		,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 2, 2, 6), 0, 0));

	mailAddressLabel.setText(guiStrings.getString("MailAddress"));
    mailAddressLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    accountDetailPanel.add(mailAddressLabel,
        new _GridBagConstraints(this,1, 2, 1, 1, 0.0, 0.0
		,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 6, 2), 0, 0));

    accountDetailPanel.add(mailAddressField,
        new _GridBagConstraints(this,2, 2, 4, 1, 0.0, 0.0
		,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 6, 6), 0, 0));

	spamCopAddressLabel.setText(guiStrings.getString("SpamCopAddress"));
    spamCopAddressLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    accountDetailPanel.add(spamCopAddressLabel,
        new _GridBagConstraints(this,1, 3, 1, 1, 0.0, 0.0
		,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 6, 2), 0, 0));

    accountDetailPanel.add(spamCopAddressField,
        new _GridBagConstraints(this,2, 3, 4, 1, 0.0, 0.0
		,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 6, 6), 0, 0));

    serverPortLabel.setText(guiStrings.getString("MailServerPort"));
    serverPortLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    serverPortLabel.setPreferredSize(new Dimension(48, 19));
    serverPortLabel.setMinimumSize(new Dimension(24, 19));
    accountDetailPanel.add(serverPortLabel,
        new _GridBagConstraints(this,4, 1, 1, 1, 0.0, 0.0
		,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

    serverPortField.setPreferredSize(new Dimension(48, 19));
    accountDetailPanel.add(serverPortField,
        new _GridBagConstraints(this,5, 1, 1, 1, 0.0, 0.0
		,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 6), 0, 0));

	// The item strings must match the account type values, because accountListActionPerformed
	// selects the stored type by equality.
	serverTypePopUp.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "POP", "APOP", "IMAP" }));
    serverTypePopUp.setPreferredSize(new Dimension(80, 25));
    serverTypePopUp.setMinimumSize(new Dimension(56, 25));
	serverTypePopUp.addActionListener(new java.awt.event.ActionListener()
	{
	    public void actionPerformed(ActionEvent e)
		{serverTypePopUp_actionPerformed(e);}
    });
    accountDetailPanel.add(serverTypePopUp,
        new _GridBagConstraints(this,3, 1, 1, 1, 0.0, 0.0
		,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	autocheckLabel.setText(guiStrings.getString("AutocheckEvery"));
    autocheckLabel.setHorizontalAlignment(SwingConstants.TRAILING);
    accountDetailPanel.add(autocheckLabel,
        new _GridBagConstraints(this,0, 4, 2, 1, 0.0, 0.0
		,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));

    autocheckField.setPreferredSize(new Dimension(40, 19));
    accountDetailPanel.add(autocheckField,
        new _GridBagConstraints(this,2, 4, 1, 1, 0.0, 0.0
		,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));

	minutesLabel.setText(guiStrings.getString("Minutes"));
    accountDetailPanel.add(minutesLabel,
        new _GridBagConstraints(this,3, 4, 1, 1, 0.0, 0.0
		,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));

	// Restores the position saved by the componentMoved listener; it is set before pack so the
	// window opens at that spot.
	setLocation(new Point(ArmorConsole.globalContext.locX,
						  ArmorConsole.globalContext.locY));

	pack();
	
} // private void jbInit()

/**
 * Creates one mailbox frame per account and the global settings window; all of them are created
 * hidden and are shown only through the view and preferences buttons.
 */
private void allocateMailboxFrames()
{
	// first create the frames for all created accounts
	accountFrames = new Hashtable();
	for (Enumeration enumKeys = accounts.keys(); enumKeys.hasMoreElements(); )
	{
		String accountKey = (String)enumKeys.nextElement();
		
		accountFrames.put(accountKey, new MailboxGUI((Account)accounts.get(accountKey)));
	}
	globalSettings = new SettingsGUI(ArmorConsole.globalContext);
}

private void cleanDetails()
{
	//
	// clear all the fields on the detail window, we have no account anymore.
	//
	accountNameField.setText("");
	mailUserField.setText("");
	mailServerField.setText("");
	mailAddressField.setText("");
	spamCopAddressField.setText("");
	// The defaults here match a new POP account: port 110, no autocheck, and the first server
	// type.
	serverPortField.setText("110");
	autocheckField.setText("0");
	serverTypePopUp.setSelectedIndex(0);

	account = null;

	changeButton.setEnabled(false);
	removeButton.setEnabled(false);
	viewButton.setEnabled(false);
}

/**
 * Copies the selected account into the detail fields and enables the per-account buttons; a null
 * selection clears the fields instead.
 */
private void accountListActionPerformed(ActionEvent evt)
{
	//
	// this is being called every time the user
	// selects a different mailbox, with one exception.
	// If the account list is getting redefined, there'll be
	// nothing else selected in the account list
	//

	String selectedAcct = (String)accountList.getSelectedItem();

	//
	// if nothing is selected, the user must have deleted something
	//
	if (selectedAcct == null)
		cleanDetails();
	else
	{
		//
		// hopefully something is selected, fill in all the fields
		// with details of this account.
		//
		account = (Account)accounts.get(selectedAcct);

		accountNameField.setText(account.proxyUser);
		mailUserField.setText(account.user);
		mailServerField.setText(account.server);
		mailAddressField.setText(account.address);
		spamCopAddressField.setText(account.spamCopAddress);

		// The type is set before the port field on purpose, because selecting a type fires
		// serverTypePopUp_actionPerformed, which overwrites the port with the default; writing the
		// port afterwards keeps the stored value.
		serverTypePopUp.setSelectedItem(account.type);
		serverPortField.setText(new Integer(account.port).toString());
		autocheckField.setText(new Integer(account.autocheck).toString());

		changeButton.setEnabled(true);
		removeButton.setEnabled(true);
		viewButton.setEnabled(true);
	}
}

/**
 * Shows the shared registration label and text area in an OK/Cancel dialog; on OK the key is
 * stored and checked, an unexpected check result shows an error, and an accepted key is saved with
 * the global context.
 */
private void registerButtonActionPerformed(ActionEvent evt)
{
	Object[] dialogItems = new Object[2];

	dialogItems[0] = registrationLabel;
	dialogItems[1] = registrationTextArea;
	int option = JOptionPane.showOptionDialog(this, dialogItems, guiStrings.getString("Register"),
		JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);

	if (option == JOptionPane.OK_OPTION)
	{
		License.setLicenseKey(registrationTextArea.getText());
		if (License.checkValue(8) != 113)
			JOptionPane.showMessageDialog(this, guiStrings.getString("WrongKey"),
				guiStrings.getString("Register"), JOptionPane.ERROR_MESSAGE);
		else
		{
			try {ArmorConsole.globalContext.save();}
		    catch (IOException exc) {Logger.error("Can't save changes! File locked, perhaps?");}
		}
	}
	
	// The title is rebuilt whatever the outcome, so it always shows the user name that License
	// reports now.
	setTitle(guiStrings.getString("MainWindowTitle") + " - " + License.registeredUser());
}

private void globalPrefsButtonActionPerformed(ActionEvent evt)
{
	globalSettings.show();
}

private void viewButtonActionPerformed(ActionEvent evt)
{
	if (account != null)
	{
		// Frames use the proxy user as key, the same key as in accounts.
		JFrame acctWindow = (JFrame)accountFrames.get(account.proxyUser);
		
		acctWindow.show();
	}
}

/**
 * Asks for confirmation, then removes the account through the model, which also deletes its file
 * and frame, and saves the global context.
 */
private void removeButtonActionPerformed(ActionEvent evt)
{
	String selectedAcct = (String)accountList.getSelectedItem();

	if (selectedAcct != null)
	{
		int option = JOptionPane.showConfirmDialog(this, guiStrings.getString("SureDelAcct"),
			guiStrings.getString("RemoveButton"),  JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

		if (option != JOptionPane.OK_OPTION)
			return;
		
		accountListModel.removeElement(selectedAcct);
		try {ArmorConsole.globalContext.save();}
	    catch (IOException exc) {Logger.error("Can't save changes to " + selectedAcct + "! File locked, perhaps?");}
	}
}

/**
 * Edits the selected account in place through the detail dialog; the proxy user field is disabled
 * because it is the key in accounts and accountFrames and cannot be renamed here.
 */
private void changeButtonActionPerformed(ActionEvent evt)
{
	if (account != null)
	{
		accountNameField.setEnabled(false);
		mailUserField.requestDefaultFocus();
		
    	int option = JOptionPane.showOptionDialog(this, accountDetailPanel,
			account.proxyUser, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);

		if (option != JOptionPane.OK_OPTION)
			return;

		// Math.abs turns a negative entry positive; non-numeric text throws NumberFormatException
		// before the account is changed.
		int port =                   Math.abs(Integer.parseInt(serverPortField.getText()));
		int autocheck =              Math.abs(Integer.parseInt(autocheckField.getText()));
		// Spaces become underscores after trimming, and server and address are lower-cased; for
		// example " Mail.Example.org " is stored as "mail.example.org".
		account.user =               mailUserField.getText().trim().replace(' ', '_');
		account.server =             mailServerField.getText().trim().replace(' ', '_').toLowerCase();
		account.address =            mailAddressField.getText().trim().replace(' ', '_').toLowerCase();
		account.spamCopAddress =     spamCopAddressField.getText().trim().replace(' ', '_');
		account.port =               port;
		account.autocheck =          autocheck;
		account.type =               (String)serverTypePopUp.getSelectedItem();

		try {ArmorConsole.globalContext.save();}
		catch (IOException exc) {Logger.error("Can't save changes to " + account.proxyUser + "! File locked, perhaps?");}
	}
}

/**
 * Adds an account, first through the assistant and otherwise through the manual detail dialog; the
 * registration check applies only when at least one account exists, so the first account can
 * always be added.
 */
private void addButtonActionPerformed(ActionEvent evt)
{
	String newUser = null;
	
	// Check for registration
	if (accounts.size() > 0 && License.checkValue(2) - License.checkValue(1) != 90)
		JOptionPane.showMessageDialog(this, guiStrings.getString("UnregisteredCopy"),
			guiStrings.getString("AddButton"), JOptionPane.ERROR_MESSAGE);
	else
	{
		// The assistant fills six strings in the order addAccountFromAssistant reads them: proxy
		// user, mail user, server, type, address, SpamCop address.
		String dataToCollect[] = new String[6];
		int option;

		AccountAssistantGUI assistantDlg = new AccountAssistantGUI(this, dataToCollect);
		
		option = assistantDlg.runAssistant();	
		// anything but OK from the assistant falls back to the manual detail dialog
		if (option != JOptionPane.OK_OPTION)
    	{
			// The name field is enabled again here because changeButtonActionPerformed leaves it
			// disabled.
			accountNameField.setEnabled(true);
			accountNameField.requestDefaultFocus();
			
    		option = JOptionPane.showOptionDialog(this, accountDetailPanel,
			"", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
			
			if (option != JOptionPane.OK_OPTION)
				return;

			newUser = accountNameField.getText();	

			// An empty name ends the dialog without adding or saving anything.
			if (newUser == null || newUser.equals(""))
    			return;

			accountListModel.addElement(newUser);
		} else
			accountListModel.addAccountFromAssistant(dataToCollect);


		try {ArmorConsole.globalContext.save();}
	    catch (IOException exc) {Logger.error("Can't save changes to " + newUser + "! File locked, perhaps?");}
	}
}

/**
 * Fills in the default port for the chosen type: "POP" and "APOP" both contain "POP" and get 110,
 * and "IMAP" gets 143; it also runs when code selects a type.
 */
void serverTypePopUp_actionPerformed(ActionEvent e)
{
	String type = (String)serverTypePopUp.getSelectedItem();

	if (type.indexOf("POP") >= 0)
		serverPortField.setText("110");
	else if (type.startsWith("IMAP"))
		serverPortField.setText("143");
}

void iconButton_actionPerformed(ActionEvent e)
{
	handleAbout();
}
/**
 * Shows the About panel with the icons and text labels; the two link labels also carry click
 * handlers that change the logging settings.
 */
public void handleAbout()
{
	Object dialogItems[] = new Object[5];
	
	dialogItems[0] = new JLabel(new ImageIcon(ArmorGUI.class.getResource("images/FennoVexIconBig.gif")));
	dialogItems[1] = new JLabel(new ImageIcon(ArmorGUI.class.getResource("images/Title.gif")));
	dialogItems[2] = new JLabel("version 1.3.1", JLabel.CENTER);
	dialogItems[3] = new JLabel("Support: support@mailshield.example", JLabel.CENTER);
	dialogItems[4] = new JLabel("Website: http://www.mailshield.example", JLabel.CENTER);

	// Turn on logging on hidden request
	((JLabel)dialogItems[3]).addMouseListener(
		new java.awt.event.MouseAdapter() 
		{
			public void mouseClicked(MouseEvent e)
			{
				Logger.setDebugging(true);
				Logger.setLogLevel(Logger.DEBUG);
				Logger.setWindowLogging(true, guiStrings.getString("MainWindowTitle"));
				Logger.setLogFile("./FennoVex.log");
			}
		}
	);
	((JLabel)dialogItems[4]).addMouseListener(
		new java.awt.event.MouseAdapter() 
		{
			public void mouseClicked(MouseEvent e)
			{
				Logger.setDebugging(true);
				Logger.setLogLevel(Logger.INFO);
				Logger.setWindowLogging(true, guiStrings.getString("MainWindowTitle"));
				Logger.setLogFile("");
			}
		}
	);

	// Display the panel
	JOptionPane.showMessageDialog(this, dialogItems, guiStrings.getString("MainWindowTitle"), JOptionPane.PLAIN_MESSAGE);
}

//------------------------------------------------
// last resort when no DNS server can be found:
// ask the user for one and store it in the global
// context.
//------------------------------------------------
private void askDNS()
{
	Object dialogItems[] = new Object[4];

	dialogItems[0] = new JLabel(guiStrings.getString("DNSCantFind"));
	dialogItems[1] = new JLabel(guiStrings.getString("DNSInsert"));
	dialogItems[2] = new JTextField();
	dialogItems[3] = new JLabel(guiStrings.getString("DNSCantUse"));

	int option = JOptionPane.showOptionDialog(this, dialogItems,
			guiStrings.getString("DNSTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
			
	if (option == JOptionPane.OK_OPTION)
	{
		ArmorConsole.globalContext.dns = new String(((JTextField)dialogItems[2]).getText());

		try {ArmorConsole.globalContext.save();}
		catch (IOException exc) {}
		// Set only after the context is saved, so the new server is used from now on whether or
		// not the save worked.
		ArmorConsole.dnsResolver = ArmorConsole.globalContext.dns;
	}
}

/**
 * Sums each account's total message count; with no accounts the result is 0.
 */
private int countAllMessages()
{
	Enumeration enumElements = accounts.elements();
	int result = 0;
	int ii = 0;
	
	while (enumElements.hasMoreElements())
	{
		Account acct = (Account)enumElements.nextElement();

		result += acct.countAllMessages();

		ii++;		
	}
	return result;
}

/**
 * Same walk as countAllMessages, but sums only the good messages; it provides the left number of
 * the counter.
 */
private int countGoodMessages()
{
	Enumeration enumElements = accounts.elements();
	int result = 0;
	int ii = 0;
	
	while (enumElements.hasMoreElements())
	{
		Account acct = (Account)enumElements.nextElement();

		result += acct.countGoodMessages();

		ii++;		
	}
	return result;
}


private void helpButton_actionPerformed(ActionEvent e)
{
	HelpDialog.showDialog(this, guiStrings.getString("HelpMain"));
}

/**
 * Called through NotificationCenter for each Start notification; only the first of any overlapping
 * operations blanks the counter.
 */
public void showMailCheck(Notification not)
{
	if (mailCheckCount == 0)
		messageCountLabel.setText("--/--");
	mailCheckCount++;
}
/**
 * Called for each End notification; the counter is recomputed only when the last running operation
 * ends. For example: check start 0→1, bounce start 1→2, check end 2→1 (still blank), bounce end
 * 1→0 (counts shown).
 */
public void hideMailCheck(Notification not)
{
	if (--mailCheckCount == 0)
		messageCountLabel.setText(countGoodMessages() + "/" + countAllMessages());
}


/**
 * Combo box model with no list of its own: elements are the keys of gui.accounts in their current
 * enumeration order, and the selection is kept as an index into that order.
 */
private static class AccountListModel extends javax.swing.AbstractListModel
implements javax.swing.ComboBoxModel, javax.swing.MutableComboBoxModel
{
	private final ArmorGUI gui;
	private int selectedItem;
	
	public AccountListModel(ArmorGUI gui)
	{
		this.gui = gui;
		selectedItem = -1;
	}

	/**
	 * Always the live size of the accounts table, so adding or removing an account in the table
	 * changes the list without copying.
	 */
	public int getSize() { return gui.accounts.size(); }

	/**
	 * Walks the key enumeration up to position i, so each call is linear in the number of
	 * accounts; an index past the end gives null.
	 */
	public Object getElementAt(int i)
	{
		Enumeration enumKeys = gui.accounts.keys();
		int ii = 0;
		
		while (enumKeys.hasMoreElements())
		{
			String key = (String)enumKeys.nextElement();

			if (ii == i)
				return key;

			ii++;		
		}
		return null;
	}

	/**
	 * Returns the position of anObject in the key enumeration, or -1 when it is not a key.
	 */
	public int getIndexOf(Object anObject)
	{
		Enumeration enumKeys = gui.accounts.keys();
		int ii = 0;
		
		while (enumKeys.hasMoreElements())
		{
			Object key = enumKeys.nextElement();

			if (key.equals(anObject))
				return ii;

			ii++;		
		}
		return -1;
	}

	public Object getSelectedItem()
	{
		// -1 means no selection; otherwise the key is looked up again by position.
		if (selectedItem == -1)
			return null;
		else
			return getElementAt(selectedItem);
	}

	/**
	 * Stores the index of the given key; null or an unknown key gives -1, which getSelectedItem
	 * reports as no selection.
	 */
	public void setSelectedItem(Object anObject)
	{
		if (anObject != null)
			selectedItem = getIndexOf(anObject);
		else
			selectedItem = -1;
		fireContentsChanged(this, 0, gui.accounts.size());
	}
	
	/**
	 * Creates an account named by the given string and fills it from the detail fields.
	 */
	public void addElement(Object anObject)
	{
		String newUser = (String)anObject;
		
		// Strip whitespace and make the thing a non-freaky email address
		String proxyUser = newUser.trim().replace(' ', '_');

		// Reserved names get a "1" suffix, so an entry of "default" becomes account "default1".
		if (proxyUser.equals("default") || proxyUser.equals("blacklist") || proxyUser.equals("user_template"))
			proxyUser = proxyUser + "1";

		// An existing account is kept: a new Account would overwrite its file with the template.
		if (gui.accounts.containsKey(proxyUser)) {
			Logger.error("Account " + proxyUser + " already exists!");
			return;
		}

		Account acct = new Account(proxyUser);

		acct.user =           gui.mailUserField.getText().trim().replace(' ', '_');
		acct.server =         gui.mailServerField.getText().trim().replace(' ', '_').toLowerCase();
		acct.address =        gui.mailAddressField.getText().trim().replace(' ', '_').toLowerCase();
		acct.spamCopAddress = gui.spamCopAddressField.getText().trim().replace(' ', '_');
		// Port and autocheck are parsed before the account is put into the table, so non-numeric
		// text throws before any table is changed.
		acct.port =           Math.abs(Integer.parseInt(gui.serverPortField.getText()));
		acct.type =           (String)gui.serverTypePopUp.getSelectedItem();
		acct.autocheck =      Math.abs(Integer.parseInt(gui.autocheckField.getText()));

		gui.accounts.put(proxyUser, acct);
		fireContentsChanged(this, 0, gui.accounts.size());

		// Selecting through the combo box lets it update its display as well as this model.
		gui.accountList.setSelectedItem(proxyUser);

		// The mailbox frame is created under the same key, which keeps accountFrames in step with
		// accounts.
		gui.accountFrames.put(proxyUser, new MailboxGUI(acct));
	}

	/**
	 * Builds an account from the assistant's six strings; unlike addElement it does not trim them,
	 * and it derives the port from the type.
	 */
	public void addAccountFromAssistant(String data[])
	{		
		// Make the thing a non-freaky email address
		String proxyUser = data[0].replace(' ', '_');

		if (proxyUser.equals("default") || proxyUser.equals("blacklist") || proxyUser.equals("user_template"))
			proxyUser = proxyUser + "1";

		if (gui.accounts.containsKey(proxyUser)) {
			Logger.error("Account " + proxyUser + " already exists!");
			return;
		}

		Account acct = new Account(proxyUser);

		acct.user =           data[1].replace(' ', '_');
		acct.server =         data[2].replace(' ', '_').toLowerCase();
		acct.type =           data[3];
		// Any type containing "POP" (POP or APOP) gets port 110; anything else, such as IMAP, gets
		// 143.
		acct.port =           data[3].indexOf("POP") >= 0 ? 110 : 143;
		acct.address =        data[4].replace(' ', '_').toLowerCase();
		acct.spamCopAddress = data[5].replace(' ', '_');
		// Assistant accounts always start with autocheck 0.
		acct.autocheck =      0;

		gui.accounts.put(proxyUser, acct);
		fireContentsChanged(this, 0, gui.accounts.size());

		gui.accountList.setSelectedItem(proxyUser);

		gui.accountFrames.put(proxyUser, new MailboxGUI(acct));
	}

	/**
	 * Deletes the account's context file, removes it from the table, moves the selection to the
	 * first remaining account or to none, and then disposes of its mailbox frame.
	 */
	public void removeElement(Object anObject)
	{
		String selectedAcct = (String)anObject;
		Account acct = (Account)gui.accounts.get(selectedAcct);
		
		new File(acct.context.fileName).delete();
		
		gui.accounts.remove(selectedAcct);
		fireContentsChanged(this, 0, gui.accounts.size());

		// With no accounts left the index is -1, which leaves nothing selected.
		gui.accountList.setSelectedIndex(gui.accounts.size() > 0 ? 0 : -1);

		((MailboxGUI)gui.accountFrames.get(selectedAcct)).dispose();
		gui.accountFrames.remove(selectedAcct);
	}

	/**
	 * Routes index-based removal through removeElement, so the file and the frame are cleaned up
	 * as well.
	 */
	public void removeElementAt(int idx) { removeElement(getElementAt(idx)); }

	/**
	 * The index is ignored: the new account's position follows from the table's enumeration order,
	 * not from where it was asked to go.
	 */
	public void insertElementAt(Object anObject, int idx) { addElement(anObject); }
} // class ArmorGUI::AccountListModel

/**
 * Builds the hidden splash window with the big icon, the title image and a loading label, stacked
 * vertically.
 */
public void createSplashScreen()
{
	Component[] dialogItems = new Component[3];
	
	dialogItems[0] = new JLabel(new ImageIcon(getClass().getResource("images/FennoVexIconBig.gif")), JLabel.CENTER);
	dialogItems[1] = new JLabel(new ImageIcon(getClass().getResource("images/Title.gif")), JLabel.CENTER);
	dialogItems[2] = new JLabel(guiStrings.getString("Loading"), JLabel.CENTER);

	splashScreen = new JWindow();
	
	Container sspc = splashScreen.getContentPane();
	
	sspc.setLayout(new BorderLayout());
	sspc.add(dialogItems[0], BorderLayout.NORTH);
	sspc.add(dialogItems[1], BorderLayout.CENTER);
	sspc.add(dialogItems[2], BorderLayout.SOUTH);
	
	splashScreen.pack();
	
	Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
	
	// Centres the window by subtracting half its size from half the screen size; for a 1280x800
	// screen and a 300x200 splash the origin is (490, 300).
	splashScreen.setLocation(dim.width/2-splashScreen.getSize().width/2,
							dim.height/2-splashScreen.getSize().height/2);
}

public void showSplashScreen()
{
	splashScreen.show();
}

public void hideSplashScreen()
{
	// Clearing the field releases the window; showSplashScreen must therefore never run after
	// this.
	splashScreen.setVisible(false);
	splashScreen = null;
}

/**
 * Asks for confirmation; on OK the blacklist cache is saved before the process exits, and on
 * Cancel the window stays open.
 */
final void exitForm(WindowEvent evt)
{
		int option = JOptionPane.showConfirmDialog(this, guiStrings.getString("SureQuit"),
			guiStrings.getString("MainWindowTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

		if (option == JOptionPane.OK_OPTION)
	    {
			BlackListCache.save();
			System.exit(0);
	    }
}


/**
 * Starting the constructor is enough: it queues the work that shows the window, so main returns at
 * once.
 */
public static void main(String args[])
{
	new ArmorGUI(args);
}

/**
 * GridBagConstraints with a constructor that sets all eleven layout values in one call, in the
 * same order as the standard full constructor.
 */
private static class _GridBagConstraints extends GridBagConstraints
{
	private final ArmorGUI gui;

	public _GridBagConstraints(ArmorGUI gui, int _gridx, int _gridy, int _gridwidth, int _gridheight
		, double _weightx, double _weighty, int _anchor, int _fill, Insets _insets, int _ipadx, int _ipady)
	{
		super();

		this.gui = gui;

		this.gridx = _gridx;
		this.gridy = _gridy;
		this.gridwidth = _gridwidth;
		this.gridheight = _gridheight;
		this.weightx = _weightx;
		this.weighty = _weighty;
		this.anchor = _anchor;
		this.fill = _fill;
		this.insets = _insets;
		this.ipadx = _ipadx;
		this.ipady = _ipady;
	}
}

} // class ArmorGUI
