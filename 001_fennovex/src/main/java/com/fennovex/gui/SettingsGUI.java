/*
 * Builds a two-tab settings frame that edits a Context object in place and writes it out when the
 * frame is closed. The options tab has five numeric fields and two address lists whose models are
 * built from context.addressBook and context.blackBook. The filters tab has a table of rule sets
 * and a second table showing the rules of whichever set is selected. Text fields copy their value
 * into the context when Enter is pressed, list and table handlers change the context's collections
 * directly, and button enablement follows the current selection. show() rebuilds the list models
 * and sets context.locked; closeWindow commits open cell edits, parses every field, saves and
 * clears the lock before hiding the frame.
 */
package com.fennovex.gui;

import com.fennovex.Context;
import com.fennovex.Rule;
import com.fennovex.RuleSet;
import com.fennovex.util.Logger;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class SettingsGUI extends JFrame {
    private JTextField addressField;
    private JButton addAddressButton;
    private JButton removeAddressButton;
    private JButton changeAddressButton;
    private JScrollPane addressScrollPane;
    private JList addressList;
    private JPanel addressPanel;
    private JPanel addressDetailPanel;
    private JTextField blockField;
    private JButton addBlockButton;
    private JButton removeBlockButton;
    private JButton changeBlockButton;
    private JScrollPane blockScrollPane;
    private JList blockList;
    private JPanel blockPanel;
    private JPanel blockDetailPanel;
    private JLabel verifyLabel;
    private JButton removeRuleButton;
    /**
     * Cell editor choices for column 0 of the rule table; the header names are fixed strings, not
     * looked up in the resource bundle.
     */
    private JComboBox headerPopUp;
    private JButton newRuleButton;
    private JTabbedPane settingsTabPane;
    /**
     * Cell editor for column 1 of the rule set table, offering the localized Or, And and Sum
     * labels.
     */
    private JComboBox relationPopUp;
    private JScrollPane ruleScrollPane;
    private JCheckBox reportCheckBox;
    private JTextField reportField;
    private JLabel reportMessagesLabel;
    private JTextField verifyField;
    private JLabel daysLabel;
    private JPanel settingsPanel;
    private JButton removeSetButton;
    private JButton newSetButton;
    private JScrollPane ruleSetScrollPane;
    private JTextField daysField;
    private JTextField highScoreField;
    private JTable ruleSetTable;
    /**
     * Cell editor for column 1 of the rule table; its six entries are localized labels.
     */
    private JComboBox matchPopUp;
    private JPanel optionsPanel;
    private JTable ruleTable;
    private JPanel filtersPanel;
    private JPanel ruleSetPanel;
    private JPanel ruleSetDetailPanel;
    private JLabel deleteDaysLabel;
    private JLabel thresholdLabel;
    private JLabel highScoreLabel;
    private JPanel rulePanel;
    private JPanel ruleDetailPanel;
    private JTextField thresholdField;
    private JLabel helpOptionsLabel;
    private JLabel helpFiltersLabel;

    // Internationalisation
    private static ResourceBundle guiStrings =
            ResourceBundle.getBundle("com/fennovex/gui/GuiStrings");

    // Current context
    Context context;

    // Models for tables
    private RuleSetTableModel ruleSetModel;
    /**
     * Built with null rules and rebound by setRules to the selected set's rules, or back to null,
     * whenever the rule set selection changes or a set is removed.
     */
    private RuleTableModel ruleModel;
    
    /**
     * Order matters: context must be stored before jbInit reads its fields, both table models must
     * exist before jbInit calls setModel and fetches columns by index, and setupTables sizes the
     * columns that jbInit installed. Handlers below change context.filter.ruleSets directly and
     * then call fireTableDataChanged on ruleSetModel to redisplay it.
     */
    public SettingsGUI(Context ctxt) {
        context = ctxt;
        ruleSetModel = new RuleSetTableModel(context.filter.ruleSets);
        ruleModel = new RuleTableModel(null);
        jbInit();
        // The title joins the localized word for settings and the context's name; a context named
        // Work gives a title ending in " - Work".
        setTitle(guiStrings.getString("Settings") + " - " + context.name);
        setupTables();
    }
    //Component initialization
    private void jbInit() {
        //top level objects
        relationPopUp = new JComboBox();
        // jbInit first creates every component, then configures each one and adds it to its panel
        // in the order shown. The frame is positioned and packed only at the end, once every panel
        // is filled.
        headerPopUp = new JComboBox();
        matchPopUp = new JComboBox();
        settingsTabPane = new JTabbedPane();
        optionsPanel = new JPanel();
        addressPanel = new JPanel();
        addressScrollPane = new JScrollPane();
        addressList = new JList();
        addressDetailPanel = new JPanel();
        addAddressButton = new JButton();
        changeAddressButton = new JButton();
        removeAddressButton = new JButton();
        addressField = new JTextField();
        blockPanel = new JPanel();
        blockScrollPane = new JScrollPane();
        blockList = new JList();
        blockDetailPanel = new JPanel();
        addBlockButton = new JButton();
        changeBlockButton = new JButton();
        removeBlockButton = new JButton();
        blockField = new JTextField();
        settingsPanel = new JPanel();
        thresholdLabel = new JLabel();
        thresholdField = new JTextField();
        deleteDaysLabel = new JLabel();
        daysField = new JTextField();
        daysLabel = new JLabel();
        highScoreField = new JTextField();
        highScoreLabel = new JLabel();
        verifyLabel = new JLabel();
        verifyField = new JTextField();
        reportCheckBox = new JCheckBox();
        reportField = new JTextField();
        reportMessagesLabel = new JLabel();
        filtersPanel = new JPanel();
        ruleSetPanel = new JPanel();
        ruleSetDetailPanel = new JPanel();
        ruleSetScrollPane = new JScrollPane();
        ruleSetTable = new JTable();
        newSetButton = new JButton();
        removeSetButton = new JButton();
        rulePanel = new JPanel();
        ruleDetailPanel = new JPanel();
        ruleScrollPane = new JScrollPane();
        ruleTable = new JTable();
        newRuleButton = new JButton();
        removeRuleButton = new JButton();
		helpOptionsLabel = new JLabel();
		helpFiltersLabel = new JLabel();

        // Set pop-up menu definitions
        relationPopUp.setModel(new DefaultComboBoxModel( new String[] {
                guiStrings.getString("Or"),
                guiStrings.getString("And"),
                guiStrings.getString("Sum") } ));
        relationPopUp.setFont(new Font("SansSerif", Font.PLAIN, 12));
        headerPopUp.setModel( new DefaultComboBoxModel( new String[] {
                "Any",
                "From",
                "To",
                "Cc",
                "Bcc",
                "Subject",
                "Reply-To",
                "Date",
                "Content-Type" } ));
        headerPopUp.setFont(new Font("SansSerif", Font.PLAIN, 12));
        matchPopUp.setModel( new DefaultComboBoxModel( new String[] {
                guiStrings.getString("Contains"),
                guiStrings.getString("NoContains"),
                guiStrings.getString("MyAddress"),
                guiStrings.getString("NoMyAddress"),
                guiStrings.getString("StartsWith"),
                guiStrings.getString("EndsWith") } ));
        matchPopUp.setFont(new Font("SansSerif", Font.PLAIN, 12));
        // Closing the frame runs closeWindow, which saves the context; the JFrame default close
        // action of hiding still follows this listener.
        addWindowListener(new WindowAdapter(){
                public void windowClosing(WindowEvent e){
                    closeWindow(e);
                }
            });
        // Any resize calls pack, which sets the frame back to its preferred size, so a user's drag
        // is undone and the layout keeps the sizes given below.
        addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e){
                    pack();
                }
            });

        // Three stacked rows: the numeric settings, the valid addresses and the blocked addresses.
        optionsPanel.setLayout(new GridLayout(3, 1));

        settingsPanel.setLayout(new GridBagLayout());
        settingsPanel.setBorder(
                new TitledBorder(guiStrings.getString("Settings")));

        thresholdLabel.setText(guiStrings.getString("ThresholdLabel"));
        thresholdLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        // Labels span grid columns 0 and 1 and align right, fields sit in column 2 and unit labels
        // in column 3; rows 0 to 4 hold threshold, delete days, high score, verify score and
        // report.
        settingsPanel.add(thresholdLabel, new _GridBagConstraints(this, 0, 0, 2, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 4, 2, 2), 0, 0));
        // Fields start from the context's current values, so a threshold of 50 shows as "50".
        // Nothing is read back until Enter is pressed in a field or the window closes.
        thresholdField.setText(new Integer(context.threshold).toString());
        thresholdField.setPreferredSize(new Dimension(48, 19));
        thresholdField.setMinimumSize(new Dimension(48, 19));
        thresholdField.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    thresholdFieldActionPerformed(e);
                }
            });
        settingsPanel.add(thresholdField, new _GridBagConstraints(this, 2, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 2, 2, 2), 0, 0));

        deleteDaysLabel.setText(guiStrings.getString("DeleteDaysLabel"));
        deleteDaysLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        settingsPanel.add(deleteDaysLabel, new _GridBagConstraints(this, 0, 1, 2, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 4, 2, 2), 0, 0));
        daysField.setText(new Integer(context.deleteDays).toString());
        daysField.setPreferredSize(new Dimension(48, 19));
        daysField.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    daysFieldActionPerformed(e);
                }
            });
        settingsPanel.add(daysField, new _GridBagConstraints(this, 2, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        daysLabel.setText(guiStrings.getString("DaysLabel"));
        settingsPanel.add(daysLabel, new _GridBagConstraints(this, 3, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 4), 0, 0));

        highScoreLabel.setText(guiStrings.getString("HighScoreLabel"));
        highScoreLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        settingsPanel.add(highScoreLabel, new _GridBagConstraints(this, 0, 2, 2, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 4, 2, 2), 0, 0));
        highScoreField.setText(new Integer(context.highScore).toString());
        highScoreField.setPreferredSize(new Dimension(48, 19));
        highScoreField.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    highScoreFieldActionPerformed(e);
                }
            });
        settingsPanel.add(highScoreField, new _GridBagConstraints(this, 2, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        verifyLabel.setText(guiStrings.getString("VerifyLabel"));
        settingsPanel.add(verifyLabel, new _GridBagConstraints(this, 0, 3, 2, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 4, 2, 2), 0, 0));
        verifyField.setText(new Integer(context.verifyScore).toString());
        verifyField.setPreferredSize(new Dimension(48, 19));
        verifyField.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    verifyFieldActionPerformed(e);
                }
            });
        settingsPanel.add(verifyField, new _GridBagConstraints(this, 2, 3, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        // The box starts ticked exactly when report is positive, the same rule that
        // reportFieldActionPerformed and checkEditedFields apply.
        reportCheckBox.setSelected(context.report > 0);
        reportCheckBox.setText(guiStrings.getString("ReportLabel"));
        reportCheckBox.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    reportCheckBoxActionPerformed(e);
                }
            });
        settingsPanel.add(reportCheckBox, new _GridBagConstraints(this, 0, 4, 2, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 4), 0, 0));
        reportField.setText(new Integer(context.report).toString());
        reportField.setPreferredSize(new Dimension(48, 19));
        reportField.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    reportFieldActionPerformed(e);
                }
            });
        settingsPanel.add(reportField, new _GridBagConstraints(this, 2, 4, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        reportMessagesLabel.setText(guiStrings.getString("Messages"));
        settingsPanel.add(reportMessagesLabel, new _GridBagConstraints(this, 3, 4, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 4), 0, 0));

        optionsPanel.add(settingsPanel);

        addressDetailPanel.setLayout(new GridBagLayout());
        addressPanel.setLayout(new BorderLayout());
        addressPanel.setBorder(
                new TitledBorder(guiStrings.getString("ValidAddresses")));
        addressScrollPane.setPreferredSize(new Dimension(320, 128));
        addressScrollPane.setMinimumSize(new Dimension(320, 64));
        // The list model is made from context.addressBook, while the handlers below read and set
        // addressBook entries by the list's selected index, so both must hold the same elements in
        // the same order. show() rebuilds this model each time the frame is shown.
        addressList.setModel( new DefaultComboBoxModel( context.addressBook ));
        addressList.setFont(new Font("SansSerif", Font.PLAIN, 12));
        // Single selection gives exactly one index for the Change and Remove buttons to act on.
        addressList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        addressList.addMouseListener(new MouseAdapter(){
                public void mouseReleased(MouseEvent e){
                    addressListMouseReleased(e);
                }
            });
        addressScrollPane.setViewportView(addressList);
        addressPanel.add(addressScrollPane, BorderLayout.CENTER);
        addAddressButton.setText(guiStrings.getString("AddButton"));
        addAddressButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    addAddressButtonActionPerformed(e);
                }
            });
        addressDetailPanel.add(addAddressButton, new _GridBagConstraints(this, 0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        changeAddressButton.setText(guiStrings.getString("ChangeButton"));
        // Change and Remove start disabled and are enabled only by addressListMouseReleased once
        // an entry is selected.
        changeAddressButton.setEnabled(false);
        changeAddressButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    changeAddressButtonActionPerformed(e);
                }
            });
        addressDetailPanel.add(changeAddressButton, new _GridBagConstraints(this, 0, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        removeAddressButton.setText(guiStrings.getString("RemoveButton"));
        removeAddressButton.setEnabled(false);
        removeAddressButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    removeAddressButtonActionPerformed(e);
                }
            });
        addressDetailPanel.add(removeAddressButton, new _GridBagConstraints(this, 0, 3, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        addressField.setPreferredSize(new Dimension(192, 19));
        addressDetailPanel.add(addressField, new _GridBagConstraints(this, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 2, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        addressPanel.add(addressDetailPanel, BorderLayout.EAST);
        optionsPanel.add(addressPanel);

        blockDetailPanel.setLayout(new GridBagLayout());
        blockPanel.setLayout(new BorderLayout());
        blockPanel.setBorder(
                new TitledBorder(guiStrings.getString("BlockedAddresses")));
        blockScrollPane.setPreferredSize(new Dimension(320, 128));
        blockScrollPane.setMinimumSize(new Dimension(320, 64));
        blockList.setModel(new DefaultComboBoxModel(context.blackBook));
        blockList.setFont(new Font("SansSerif", Font.PLAIN, 12));
        blockList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        blockList.addMouseListener(new MouseAdapter(){
                public void mouseReleased(MouseEvent e){
                    blockListMouseReleased(e);
                }
            });
        blockScrollPane.setViewportView(blockList);
        blockPanel.add(blockScrollPane, BorderLayout.CENTER);
        addBlockButton.setText(guiStrings.getString("AddButton"));
        addBlockButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    addBlockButtonActionPerformed(e);
                }
            });
        blockDetailPanel.add(addBlockButton, new _GridBagConstraints(this, 0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        changeBlockButton.setText(guiStrings.getString("ChangeButton"));
        changeBlockButton.setEnabled(false);
        changeBlockButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    changeBlockButtonActionPerformed(e);
                }
            });
        blockDetailPanel.add(changeBlockButton, new _GridBagConstraints(this, 0, 2, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        removeBlockButton.setText(guiStrings.getString("RemoveButton"));
        removeBlockButton.setEnabled(false);
        removeBlockButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e){
                    removeBlockButtonActionPerformed(e);
                }
            });
        blockDetailPanel.add(removeBlockButton, new _GridBagConstraints(this, 0, 3, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        blockField.setPreferredSize(new Dimension(192, 19));
        blockDetailPanel.add(blockField, new _GridBagConstraints(this, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 2, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        blockPanel.add(blockDetailPanel, BorderLayout.EAST);
        helpOptionsLabel.setToolTipText(guiStrings.getString("ShowHelp"));
        // getResource resolves the relative path against this class's package directory.
        helpOptionsLabel.setIcon(new ImageIcon(SettingsGUI.class.getResource("images/HelpIcon.gif")));
        helpOptionsLabel.addMouseListener(new MouseAdapter(){
                public void mouseClicked(MouseEvent e){
                    helpOptionsLabel_mouseClicked(e); }}); 
		blockPanel.add(helpOptionsLabel, BorderLayout.SOUTH);
		optionsPanel.add(blockPanel);
		
		// The options tab is added first, so it is the tab selected when the frame opens.
		settingsTabPane.addTab( guiStrings.getString( "OptionsTab" ), optionsPanel );
		
		filtersPanel.setLayout(new GridLayout(2, 1));
		ruleSetPanel.setLayout(new BorderLayout());
		ruleSetDetailPanel.setLayout(new GridBagLayout());
		ruleSetPanel.setBorder(new TitledBorder(guiStrings.getString("RuleSets")));
		ruleSetScrollPane.setPreferredSize(new Dimension(400, 128));
		ruleSetScrollPane.setMinimumSize(new Dimension(320, 64));
		ruleSetTable.setModel(ruleSetModel);
		ruleSetTable.setFont(new Font("SansSerif", Font.PLAIN, 12));
		
		// Column index 1 of the rule set table is edited with the relation combo; this depends on
		// the column order RuleSetTableModel defines.
		TableColumn relationColumn =
				ruleSetTable.getColumnModel().getColumn (1);
		relationColumn.setCellEditor(new DefaultCellEditor(relationPopUp));
		ruleSetTable.addMouseListener(new MouseAdapter(){
			public void mouseReleased(MouseEvent e){
				ruleSetTableMouseReleased(e);
			}
		});
		
		ruleSetScrollPane.setViewportView(ruleSetTable);
		ruleSetPanel.add(ruleSetScrollPane, BorderLayout.CENTER);
		newSetButton.setText(guiStrings.getString("NewButton"));
		newSetButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				newSetButtonActionPerformed(e);
			}
		});
		
		ruleSetDetailPanel.add(newSetButton, new _GridBagConstraints(this, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0
				, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		removeSetButton.setText(guiStrings.getString("RemoveButton"));
		removeSetButton.setEnabled(false);
		removeSetButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				removeSetButtonActionPerformed(e);
			}
		});
		
		ruleSetDetailPanel.add(removeSetButton, new _GridBagConstraints(this, GridBagConstraints.RELATIVE, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		ruleSetPanel.add(ruleSetDetailPanel, BorderLayout.EAST);
		filtersPanel.add(ruleSetPanel);
		ruleDetailPanel.setLayout(new GridBagLayout());
		rulePanel.setLayout(new BorderLayout());
		rulePanel.setBorder(new TitledBorder(guiStrings.getString("Rules")));
		ruleScrollPane.setPreferredSize(new Dimension(400, 128));
		ruleScrollPane.setMinimumSize(new Dimension(320, 64));
		
		ruleTable.setModel(ruleModel);
		ruleTable.setFont(new Font("SansSerif", Font.PLAIN, 12));
		// The rule table stays disabled until a rule set row is selected, since its model holds no
		// rules before then.
		ruleTable.setEnabled(false);
		TableColumn headerColumn = ruleTable.getColumnModel().getColumn (0);
		TableColumn matchColumn =
				ruleTable.getColumnModel().getColumn (1);
		// Rule columns 0 and 1 use the header and match combos; the other columns keep the default
		// editors.
		headerColumn.setCellEditor(new DefaultCellEditor(headerPopUp));
		matchColumn.setCellEditor(new DefaultCellEditor(matchPopUp));
		
		ruleTable.addMouseListener(new MouseAdapter(){
			public void mouseReleased(MouseEvent e){
				ruleTableMouseReleased(e);
			}
		});
		
		ruleScrollPane.setViewportView(ruleTable);
		rulePanel.add(ruleScrollPane, BorderLayout.CENTER);
		newRuleButton.setText(guiStrings.getString("NewButton"));
		// New stays disabled until a rule set is selected, so it is used only while a set's rules
		// are shown.
		newRuleButton.setEnabled(false);
		newRuleButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				newRuleButtonActionPerformed(e);
			}
		});
		
		ruleDetailPanel.add(newRuleButton, new _GridBagConstraints(this, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0
				, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		removeRuleButton.setText(guiStrings.getString("RemoveButton"));
		
		removeRuleButton.setEnabled(false);
		removeRuleButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				removeRuleButtonActionPerformed(e);
			}
		});
		
		ruleDetailPanel.add(removeRuleButton, new _GridBagConstraints(this, GridBagConstraints.RELATIVE, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		rulePanel.add(ruleDetailPanel, BorderLayout.EAST);
		helpFiltersLabel.setToolTipText(guiStrings.getString("ShowHelp"));
		helpFiltersLabel.setIcon(new ImageIcon(SettingsGUI.class.getResource("images/HelpIcon.gif")));
		helpFiltersLabel.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				helpFiltersLabel_mouseClicked(e); }});
				rulePanel.add(helpFiltersLabel, BorderLayout.SOUTH);
				filtersPanel.add(rulePanel);
				settingsTabPane.addTab(guiStrings.getString("FiltersTab"), filtersPanel);
				getContentPane().add(settingsTabPane, BorderLayout.CENTER);
				// The frame opens at the coordinates stored in the context (locX, locY).
				setLocation(new Point(context.locX, context.locY));
				// pack sizes the frame from the preferred sizes set above.
				pack();
    }
    // updates any cell editors that may be editing
    private void checkEditingCells(JTable table,
            AbstractTableModel model) {
        // check if any cell editors are active
        if (table.isEditing()) {
            // checkEditingCells: when a cell is being edited, ends the edit and writes the
            // editor's value into the model at the same row and column, so text that was typed but
            // never committed reaches the data. Callers run it before a table's rows change, its
            // model is rebound, or the context is saved; run afterwards, the editing row could
            // refer to a different row or to none at all. A null editor value is not written.
            int editRow     = table.getEditingRow();
            int editCol     = table.getEditingColumn();
            TableCellEditor editor = table.getCellEditor(editRow, editCol);
            editor.stopCellEditing();

            // only copies data trivially
            Object value = null;
            // Example: typing into a rule set cell and clicking New without pressing Enter stores
            // the typed text in that cell's row before the new row appears.
            if ((value = editor.getCellEditorValue()) != null) {
                model.setValueAt(value,editRow,editCol);
            }
        }
    }
    // updates the context field values from GUI
    private void checkEditedFields() {
        // checkEditedFields parses the fields in the order report, verify, high score, days,
        // threshold, storing each one as soon as it parses. Every value except verifyScore goes
        // through Math.abs, so "-7" in the days field stores 7 while "-7" in the verify field
        // stores -7.
        context.report = Math.abs(Integer.parseInt(reportField.getText()));
        // Keeps the checkbox matching the parsed value: "0" unticks it and any other number ticks
        // it, except -2147483648, which Math.abs leaves negative.
        if (context.report > 0) {
            reportCheckBox.setSelected(true);
        } else {
            reportCheckBox.setSelected(false);
        }
        context.verifyScore = Integer.parseInt(verifyField.getText());
        context.highScore = Math.abs(
                Integer.parseInt(highScoreField.getText()));
        context.deleteDays = Math.abs(Integer.parseInt(daysField.getText()));
        context.threshold = Math.abs(Integer.parseInt(thresholdField.getText()));
    }
    /**
     * Ticking sets report to 1 and unticking sets it to 0, discarding any larger count typed
     * earlier; a field showing 5 becomes 0 after unticking and 1 after ticking again.
     */
    final void reportCheckBoxActionPerformed(ActionEvent evt) {
        // checkbox sets report count to 1 or 0 and shows it in the field
        context.report = reportCheckBox.isSelected() ? 1 : 0;
        reportField.setText(new Integer(context.report).toString());
    }
    /**
     * Runs when Enter is pressed in the report field: "3" or "-3" stores 3 and ticks the box, and
     * "0" unticks it. A blank or non-numeric entry throws NumberFormatException out of the
     * handler, leaving report and the box unchanged.
     */
    final void reportFieldActionPerformed(ActionEvent evt) {
        // changes setting of report checkbox if necessary to match
        context.report = Math.abs(
                Integer.parseInt(reportField.getText()));
        if (context.report > 0) {
            reportCheckBox.setSelected(true);
        } else {
            reportCheckBox.setSelected(false);
        }
    }
    /**
     * Unlike the other numeric fields, the verify score keeps its sign, so "-5" is stored as -5.
     */
    final void verifyFieldActionPerformed(ActionEvent evt) {
        context.verifyScore = Integer.parseInt(verifyField.getText());
    }
    /**
     * Stores the absolute value, so "-12" becomes 12; text that does not parse throws before the
     * assignment and leaves the old value.
     */
    final void highScoreFieldActionPerformed(ActionEvent evt) {
        context.highScore = Math.abs(
                Integer.parseInt(highScoreField.getText()));
    }
    /**
     * Same rule as the high score: "-30" stores 30 days, and a parse failure keeps the previous
     * value.
     */
    final void daysFieldActionPerformed(ActionEvent evt) {
        context.deleteDays = Math.abs(
                Integer.parseInt(daysField.getText()));
    }
    /**
     * Same rule again: "-40" stores a threshold of 40.
     */
    final void thresholdFieldActionPerformed(ActionEvent evt) {
        context.threshold = Math.abs(
                Integer.parseInt(thresholdField.getText()));
    }
    // code for options tab
    final void removeAddressButtonActionPerformed(ActionEvent evt) {
        // removes selected valid address
        int selected = addressList.getSelectedIndex();
        // getSelectedIndex returns -1 when nothing is selected, so the button then does nothing.
        if (selected >= 0) {
            // confirm delete
            int response = JOptionPane.showConfirmDialog(this,
                    guiStrings.getString("SureDelAddress"),
                    guiStrings.getString("RemoveButton"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            // showConfirmDialog returns 0 (OK_OPTION) only for OK; Cancel returns 2 and closing
            // the dialog returns -1, and both leave the list untouched.
            if(response != 0)
                return;
            // actually remove the address
            ((DefaultComboBoxModel) addressList.getModel()
					).removeElementAt(selected);
            // refresh the address fields
            addressField.setText("");
            // After a removal no entry is selected, so the field is cleared and Change and Remove
            // are disabled until the next click in the list.
            changeAddressButton.setEnabled(false);
            removeAddressButton.setEnabled(false);
            addressList.repaint();
        }
    }
    /**
     * Replaces the addressBook entry at the selected index with the field's text; an empty field
     * or no selection does nothing. The text is not compared with existing entries, so this path
     * can produce a duplicate that Add would refuse.
     */
    final void changeAddressButtonActionPerformed(ActionEvent evt) {
        // changes content of selected valid address
        int selected = addressList.getSelectedIndex();
        String address = addressField.getText();
        if ((selected >= 0) && !address.equals("")) {
            // change the address
            context.addressBook.setElementAt(address,selected);
            addressList.repaint();
        }
    }
    /**
     * Appends the field's text through the list model unless it is empty or already in
     * context.addressBook. Matching is exact, so "A@x" and "a@x" count as different. The field
     * keeps its text after adding.
     */
    final void addAddressButtonActionPerformed(ActionEvent evt) {
        // adds address currently in field to valid address list
        String address = addressField.getText();
        if (!address.equals("")) {
            if (!context.addressBook.contains(address)) {
                ((DefaultComboBoxModel) addressList.getModel()
						).addElement(address);
            }
            addressList.repaint();
        }
    }
    /**
     * Runs on each mouse release over the list and keeps the editor in step with the selection.
     * With an entry selected, its text is copied to the field and Change and Remove are enabled;
     * with none (index -1), the field is cleared and both are disabled. The entry is read from
     * context.addressBook at the list index, which relies on the two matching.
     */
    final void addressListMouseReleased(MouseEvent evt) {
        // sets up fields depending on mouse action over address list
        int selected = addressList.getSelectedIndex();
        if (selected < 0) {
            addressField.setText("");
            changeAddressButton.setEnabled(false);
            removeAddressButton.setEnabled(false);
        } else {
            // display selected address in text field
            String address =
                    (String) context.addressBook.elementAt(selected);
            addressField.setText(address);
            changeAddressButton.setEnabled(true);
            removeAddressButton.setEnabled(true);
        }
    }
    // code for manipulating blocked address list
    final void removeBlockButtonActionPerformed(ActionEvent evt) {
        // remove selected address from blocked list
        int selected = blockList.getSelectedIndex();
        // Same confirm-then-remove flow as for valid addresses, applied to the blocked list and
        // its model.
        if (selected >= 0) {
            // confirm delete
            int response = JOptionPane.showConfirmDialog(this,
                    guiStrings.getString("SureDelAddress"),
                    guiStrings.getString("RemoveButton"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if(response != 0)
                return;
            // actually remove the address
            ((DefaultComboBoxModel) blockList.getModel()
					).removeElementAt(selected);
            // refresh the address fields
            blockField.setText("");
            changeBlockButton.setEnabled(false);
            removeBlockButton.setEnabled(false);
        }
    }
    /**
     * Overwrites the blackBook entry at the selected index; as with valid addresses, empty text or
     * no selection is ignored and duplicates are not checked.
     */
    final void changeBlockButtonActionPerformed(ActionEvent evt) {
        // change contents of the selected blocked address
        int selected = blockList.getSelectedIndex();
        String address = blockField.getText();
        if ((selected >= 0) && !address.equals("")) {
            // change the address
            context.blackBook.setElementAt(address,selected);
            blockList.repaint();
        }
    }
    /**
     * Adds to the blocked list unless the text is empty or already present in context.blackBook,
     * with exact matching.
     */
    final void addBlockButtonActionPerformed(ActionEvent evt) {
        // adds address currently in field to the block list
        String address = blockField.getText();
        if (!address.equals("")) {
            if (!context.blackBook.contains(address)) {
                ((DefaultComboBoxModel) blockList.getModel()
						).addElement(address);
            }
        }
    }
    /**
     * Mirrors addressListMouseReleased for the blocked list, reading the shown entry from
     * context.blackBook by index.
     */
    final void blockListMouseReleased(MouseEvent evt) {
        // sets up fields depending on mouse action over block list
        int selected = blockList.getSelectedIndex();
        if (selected < 0) {
            blockField.setText("");
            changeBlockButton.setEnabled(false);
            removeBlockButton.setEnabled(false);
        } else {
            // display selected address in text field
            String address =
                    (String) context.blackBook.elementAt(selected);
            blockField.setText(address);
            changeBlockButton.setEnabled(true);
            removeBlockButton.setEnabled(true);
        }
    }
    // Code for Rule Sets
    final void removeSetButtonActionPerformed(ActionEvent evt) {
        // removes selected rule set and rules
        int selected = ruleSetTable.getSelectedRow();
        // Removing a set also drops its rules, which live in the removed RuleSet's rules field;
        // the rule table is therefore emptied and disabled below.
        if (selected >= 0) {
            // confirm delete
            int response = JOptionPane.showConfirmDialog(this,
                    guiStrings.getString("SureDelSet"),
                    guiStrings.getString("RemoveButton"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if(response != 0)
                return;
            // actually remove the rule set
            context.filter.ruleSets.removeElementAt(selected);
            // refresh the display
            ruleSetTable.clearSelection();
            // The set selection is cleared before the model fires, so no selected row index points
            // past the shortened list, and Remove stays off until another row is clicked.
            removeSetButton.setEnabled(false);
            ruleSetModel.fireTableDataChanged();
            // The rule table was showing the removed set's rules, so its model is reset to null
            // and the table and its buttons are disabled: the same state as when no set is
            // selected.
            removeRuleButton.setEnabled(false);
            newRuleButton.setEnabled(false);
            ruleTable.clearSelection();
            ruleModel.setRules(null);
            ruleTable.setEnabled(false);
        }
    }
    /**
     * Pending edits in both tables are committed first, so typed text lands in the row where it
     * was typed before the rule set table is redrawn with one more row. The new, empty RuleSet is
     * appended at the end of context.filter.ruleSets and is not selected.
     */
    final void newSetButtonActionPerformed(ActionEvent evt) {
        checkEditingCells(ruleTable,ruleModel);
        checkEditingCells(ruleSetTable,ruleSetModel);
        // add an empty rule set
        RuleSet newRuleSet = new RuleSet();
        context.filter.ruleSets.addElement(newRuleSet);
        ruleSetModel.fireTableDataChanged();
    }
    /**
     * Runs on mouse release over the rule set table. The rule table's pending edit is committed
     * before its model is rebound; if it were committed after setRules, the value would be written
     * into the newly shown set at the old row and column. With a row selected, the rule table
     * shows that set's rules and New is enabled; with none, the table is cleared and disabled.
     * Rule Remove is disabled in both cases because the rule selection is cleared.
     */
    final void ruleSetTableMouseReleased(MouseEvent evt) {
        // update user interface widgets for rule selection
        int selectedRow = ruleSetTable.getSelectedRow();
        checkEditingCells(ruleTable,ruleModel);
        if (selectedRow >= 0) {
            // active rule selectable because there is a row selected
            removeSetButton.setEnabled(true);
            newRuleButton.setEnabled(true);
            removeRuleButton.setEnabled(false);
            ruleTable.clearSelection();
            ruleModel.setRules(
                    ((RuleSet) context.filter.ruleSets.
                    elementAt(selectedRow)).rules);ruleTable.setEnabled(true);
        } else {
            removeSetButton.setEnabled(false);
            newRuleButton.setEnabled(false);
            removeRuleButton.setEnabled(false);
            ruleTable.clearSelection();
            ruleModel.setRules(null);
            ruleTable.setEnabled(false);
        }
    }
    // actions for rule table
    final void removeRuleButtonActionPerformed(ActionEvent evt) {
        // remove selected rule
        int selected = ruleTable.getSelectedRow();
        // Removes the selected row's rule from ruleModel.rules after the same OK/Cancel
        // confirmation; any response other than 0 aborts.
        if (selected >= 0) {
            // confirm delete
            int response = JOptionPane.showConfirmDialog(this,
                    guiStrings.getString("SureDelRule"),
                    guiStrings.getString("RemoveButton"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if(response != 0)
                return;
            // actually remove the rule
            ruleModel.rules.removeElementAt(selected);
            // The selection is cleared before the model fires, so no stale row index stays
            // selected, and Remove stays off until another rule is clicked.
            ruleTable.clearSelection();
            removeRuleButton.setEnabled(false);
            ruleModel.fireTableDataChanged();
        }
    }
    /**
     * A pending rule edit is committed first so it stays in its own row; a default Rule is then
     * appended as the last row of the selected set's rules.
     */
    final void newRuleButtonActionPerformed(ActionEvent evt) {
        // add a new rule
        checkEditingCells(ruleTable,ruleModel);
        Rule newRule = new Rule();
        ruleModel.rules.addElement(newRule);
        ruleModel.fireTableDataChanged();
    }
    /**
     * Enables Remove only while a rule row is selected. A pending rule set edit is committed
     * first, so moving from editing a set to clicking a rule keeps that edit.
     */
    final void ruleTableMouseReleased(MouseEvent evt) {
        // update user interface widgets for rule selection
        int selectedRow = ruleTable.getSelectedRow();
        checkEditingCells(ruleSetTable,ruleSetModel);
        if (selectedRow >= 0) {
            removeRuleButton.setEnabled(true);
        } else {
            removeRuleButton.setEnabled(false);
        }
    }
    // Help context activation
	final void helpOptionsLabel_mouseClicked(MouseEvent e) {
		// Opens the help dialog with the localized options help text; the filters label does the
		// same with the filters text.
		HelpDialog.showDialog(this, guiStrings.getString("HelpOptions"));
	}
	final void helpFiltersLabel_mouseClicked(MouseEvent e) {
		HelpDialog.showDialog(this, guiStrings.getString("HelpFilters"));
	}
	// Window Control
	final void closeWindow(WindowEvent evt){
		// explicitly shut down the settings dialog
		// update any editing fields/cells first
		checkEditingCells(ruleTable,ruleModel);
		// Both tables' editors are committed before parsing and saving, so a cell still being
		// edited when the window closes is saved with everything else.
		checkEditingCells(ruleSetTable,ruleSetModel);
		// Each text field is parsed with Integer.parseInt; from the first blank or non-numeric entry
		// on, the stored values stay, and the save, unlock and hide below still run.
		try {
			checkEditedFields();
		} catch (NumberFormatException e) {}
		try {
			// save can throw IOException; the failure is only logged and the method goes on, so
			// the edits then exist only in the in-memory context.
			context.save();
		} catch (IOException e){
			Logger.error("Can't save settings! File locked, perhaps?");
		}
		// The context is unlocked whether or not the save succeeded.
		context.locked = false;
		// The frame is hidden, not disposed, so the same frame and its components can be shown
		// again through show().
		setVisible(false);
	}
	/**
	 * setupTables makes both tables single-selection, which the remove handlers rely on when they
	 * act on one selected row, and applies widths by column index. Columns past index 3 keep their
	 * defaults, and cases for indexes a model lacks are simply never reached.
	 */
	private void setupTables() {
        // assorted preferred sizes for ruleset table columns
        ruleSetTable.setSelectionMode(
                ListSelectionModel.SINGLE_SELECTION);
        TableColumnModel rsm = ruleSetTable.getColumnModel();
        for (int ii = 0; ii < rsm.getColumnCount(); ii++) {
            switch (ii) {
            case 0: {
                rsm.getColumn(ii).setPreferredWidth(272);
                break;
            }
            case 1: {
                rsm.getColumn(ii).setMinWidth(64);
                rsm.getColumn(ii).setPreferredWidth(80);
                break;
            }
            case 2: {
                rsm.getColumn(ii).setMinWidth(48);
                rsm.getColumn(ii).setPreferredWidth(56);
                rsm.getColumn(ii).setMaxWidth(64);
                break;
            }
            // Column 3 has equal minimum and maximum, which fixes it at 56 pixels; column 2 may
            // vary only between 48 and 64.
            case 3: {
                rsm.getColumn(ii).setMinWidth(56);
                rsm.getColumn(ii).setMaxWidth(56);
                break;
            }
            }
        }
        // sizeColumnsToFit(-1) adjusts all columns together so their widths fit the table's
        // current width, within each column's minimum and maximum.
        ruleSetTable.sizeColumnsToFit(-1);
        ruleTable.setSelectionMode(
                ListSelectionModel.SINGLE_SELECTION);
        rsm = ruleTable.getColumnModel();
        for (int ii = 0; ii < rsm.getColumnCount(); ii++) {
            switch (ii) {
            case 0: {
                rsm.getColumn(ii).setMinWidth(88);
                rsm.getColumn(ii).setPreferredWidth(96);
                break;
            }
            case 1: {
                rsm.getColumn(ii).setMinWidth(104);
                rsm.getColumn(ii).setPreferredWidth(112);
                break;
            }
            case 2: {
                rsm.getColumn(ii).setPreferredWidth(210);
                break;
            }
            // Rule column 3 is fixed at 32 pixels; column 2 has only a preferred width of 210 and
            // no bounds set here.
            case 3: {
                rsm.getColumn(ii).setMinWidth(32);
                rsm.getColumn(ii).setPreferredWidth(32);
                rsm.getColumn(ii).setMaxWidth(32);
                break;
            }
            }
        }
        ruleTable.sizeColumnsToFit(-1);
    }
    /**
     * The lists are rebuilt from the context each time the window is shown so changes made
     * elsewhere appear, and the context is locked until closeWindow unlocks it after saving.
     */
    public void show() {
        // refresh list fields from the context
        addressList.setModel(
                new DefaultComboBoxModel(context.addressBook));
        blockList.setModel(
                new DefaultComboBoxModel(context.blackBook));
        // lock the context while the settings are shown
        context.locked = true;
        super.show();
    }
    
    /**
     * GridBagConstraints subclass whose constructor takes the frame followed by the same eleven
     * placement values as the full GridBagConstraints constructor, so each component's constraints
     * can be built in one expression at its add call.
     */
    private static class _GridBagConstraints extends GridBagConstraints {

        /**
         * Holds the frame passed in by every call site above.
         */
        private final SettingsGUI settingsGUI;

        public _GridBagConstraints(SettingsGUI settingsGUI, int _gridx, int _gridy,
            int _gridwidth, int _gridheight, double _weightx, double _weighty,
            int _anchor, int _fill, Insets _insets, int _ipadx, int _ipady) {
            // Each value is copied into the inherited public field of the same name. The Insets
            // object is kept by reference, and each call above passes a new one, so no two
            // constraints share an Insets.
            this.settingsGUI = settingsGUI;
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
}
