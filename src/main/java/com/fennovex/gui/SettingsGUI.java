/*
 * Builds a two-tab Swing settings window that edits a shared Context in place: numeric scoring
 * options, a list of valid addresses, a list of blocked addresses, and a table of rule sets with
 * the rules of the selected set. The constructor creates the components, wires every listener to a
 * handler method, and then sizes the table columns. Edits flow straight into Context fields and
 * into the Vectors behind the list and table models. Numeric fields are committed when Enter is
 * pressed and again on close. Closing the window commits pending cell edits and fields, saves the
 * context and clears its locked flag, which show() sets.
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

/**
 * This is the main settings screen
 */
public class SettingsGUI extends JFrame {
    
    /** Context */
    protected Context context;
    
    /** ruleSetModel */
    protected RuleSetTableModel ruleSetModel;
    
    /** ruleModel */
    protected RuleTableModel ruleModel;
    
    /** Variable declarations */
    private JButton addAddressButton;
    /**
     * Each button below is bound to the handler of the same name prefix in initComponents; Change
     * and Remove buttons start disabled and are enabled only by the matching selection handler.
     */
    private JButton removeAddressButton;
    private JButton changeAddressButton;
    private JButton addBlockButton;
    private JButton removeBlockButton;
    private JButton changeBlockButton;
    private JButton removeRuleButton;
    private JButton newRuleButton;
    private JButton removeSetButton;
    private JButton newSetButton;
    private JButton helpOptionsButton;
    private JButton helpFiltersButton;
    private JCheckBox reportCheckBox;
    private JComboBox headerPopUp;
    private JComboBox relationPopUp;
    private JComboBox matchPopUp;
    private JLabel deleteDaysLabel;
    private JLabel thresholdLabel;
    private JLabel highScoreLabel;
    private JLabel verifyLabel;
    private JLabel reportMessagesLabel;
    private JLabel daysLabel;
    private JList blockList;
    private JList addressList;
    private JPanel filtersPanel;
    private JPanel ruleSetPanel;
    private JPanel ruleSetDetailPanel;
    private JPanel rulePanel;
    private JPanel ruleDetailPanel;
    private JPanel addressPanel;
    private JPanel addressDetailPanel;
    private JPanel blockPanel;
    private JPanel blockDetailPanel;
    private JPanel settingsPanel;
    private JPanel optionsPanel;
    private JScrollPane addressScrollPane;
    private JScrollPane blockScrollPane;
    private JScrollPane ruleScrollPane;
    private JScrollPane ruleSetScrollPane;
    private JTabbedPane settingsTabPane;
    private JTable ruleSetTable;
    private JTable ruleTable;
    private JTextField addressField;
    private JTextField blockField;
    private JTextField reportField;
    private JTextField verifyField;
    private JTextField daysField;
    private JTextField highScoreField;
    private JTextField thresholdField;

    /** Strings for Internationalization */
    private static ResourceBundle guiStrings = 
        ResourceBundle.getBundle("com/fennovex/gui/GuiStrings");

    /**
     * An extension of VM's Swing API GridBagConstraints just to save typing
     */
    private static class _GridBagConstraints extends GridBagConstraints {
        
        /** The owner object */
        final SettingsGUI owner;
        
        /**
         * Constructor
         * @param gui The owner object
         * @param _gridx starting point X
         * @param _gridy starting point Y
         */
        public _GridBagConstraints(SettingsGUI gui,
                                   int _gridx, int _gridy,
                                   int _gridwidth, int _gridheight,
                                   double _weightx, double _weighty,
                                   int _anchor, int _fill,
                                   Insets _insets, int _ipadx, int _ipady) {
            owner = gui;
            // Copies each argument into the inherited public GridBagConstraints field of the same
            // role, so a whole constraint fits in one constructor call; gridx or gridy may be
            // GridBagConstraints.RELATIVE to place a component after the previously added one.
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
     * Creates the settings window
     */
    public SettingsGUI(Context ctxt) {
        // The context is stored first because initComponents reads its threshold, scores, address
        // books and window position to fill the components.
        context = ctxt;
        // The rule-set model is built over context.filter.ruleSets itself, so the handlers that
        // change that Vector must call fireTableDataChanged themselves.
        ruleSetModel = new RuleSetTableModel(context.filter.ruleSets);
        // The rule model starts with no rules; ruleSetTableMouseReleased gives it the rules of a
        // set once a row is chosen.
        ruleModel = new RuleTableModel(null);
        // Must run before setupTables, which reads the column models the tables get only once
        // initComponents gives them their models.
        initComponents();
        setTitle(new StringBuffer(guiStrings.getString("Settings"))
            .append(" - ")
            .append(context.name)
            .toString());
        // Column widths are set after the tables exist and after pack in initComponents.
        setupTables();
    }
    
    /**
     * Initialize the Swing components
     */
    private void initComponents() {
        // Every component is created before any is configured, because the listeners and layout
        // code below refer to several of them at once.
        relationPopUp = new JComboBox();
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
        helpOptionsButton = new JButton();
        helpFiltersButton = new JButton();

        // Choices for the relation column of the rule-set table; the chosen localized string is
        // what the cell editor hands to the model's setValueAt.
        relationPopUp.setModel(new DefaultComboBoxModel(
            new String[] {guiStrings.getString("Or"),
                          guiStrings.getString("And"),
                          guiStrings.getString("Sum")
            }));
        relationPopUp.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12));

        // Header names are literal, not localized, unlike the other two pop-ups.
        headerPopUp.setModel(new DefaultComboBoxModel(
            new String[] {"Any", "From", "To", "Cc", "Bcc", "Subject", "Reply-To", "Date", "Content-Type"}));
        headerPopUp.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12));

        // Choices for the match column of the rule table; as with the relation pop-up, the model
        // decides how the chosen string is stored.
        matchPopUp.setModel(new DefaultComboBoxModel(
            new String[] {guiStrings.getString("Contains"),
                          guiStrings.getString("NoContains"),
                          guiStrings.getString("MyAddress"),
                          guiStrings.getString("NoMyAddress"),
                          guiStrings.getString("StartsWith"),
                          guiStrings.getString("EndsWith")}));
        matchPopUp.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12));

        // Closing goes through closeWindow, which commits edits, saves and unlocks the context.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeWindow(evt);
            }
        });

        // Every move stores the new position in the context and saves at once, so the position
        // outlives the session; a failed save is silently ignored here, unlike in closeWindow
        // where it is logged.
        addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent evt) {
                Point pt = getLocation();
                context.locX = pt.x;
                context.locY = pt.y;
                try {
                    context.save();
                } catch (IOException ioe) {}
            }
        });

        // Three equal rows: the numeric settings, the valid addresses and the blocked addresses.
        optionsPanel.setLayout(new GridLayout(3, 1));

        // In this grid each label spans columns 0 and 1, each field sits in column 2, and the unit
        // labels sit in column 3.
        settingsPanel.setLayout(new GridBagLayout());

        settingsPanel.setBorder(new TitledBorder(guiStrings.getString("Settings")));
        thresholdLabel.setText(guiStrings.getString("ThresholdLabel"));
        thresholdLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        settingsPanel.add(thresholdLabel, new _GridBagConstraints(this, 0, 0, 2, 1, 0.0, 0.0, 
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 4, 2, 2), 0, 0));

        // Shows the stored value; the field is written back only on Enter or when the window
        // closes.
        thresholdField.setText(new Integer(context.threshold).toString());
        // All numeric fields share this 48 by 19 preferred size; only this one is also given a
        // minimum size.
        thresholdField.setPreferredSize(new Dimension(48, 19));
        thresholdField.setMinimumSize(new Dimension(48, 19));
        // Pressing Enter parses the text; a non-integer entry throws NumberFormatException out of
        // the handler and leaves the stored value as it was.
        thresholdField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                thresholdFieldActionPerformed(evt);
            }
        });

        settingsPanel.add(thresholdField, new _GridBagConstraints(this, 2, 0, 1, 1, 0.0, 0.0, 
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 2, 2, 2), 0, 0));

        deleteDaysLabel.setText(guiStrings.getString("DeleteDaysLabel"));
        deleteDaysLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        settingsPanel.add(deleteDaysLabel, new _GridBagConstraints(this, 0, 1, 2, 1, 0.0, 0.0, 
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 4, 2, 2), 0, 0));

        // Same pattern as the threshold field: initial value from the context, committed on Enter
        // or close.
        daysField.setText(new Integer(context.deleteDays).toString());
        daysField.setPreferredSize(new Dimension(48, 19));
        daysField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                daysFieldActionPerformed(evt);
            }
        });

        settingsPanel.add(daysField, new _GridBagConstraints(this, 2, 1, 1, 1, 0.0, 0.0, 
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        // Unit label in column 3, to the right of the days field.
        daysLabel.setText(guiStrings.getString("DaysLabel"));
        settingsPanel.add(daysLabel, new _GridBagConstraints(this, 3, 1, 1, 1, 0.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 4), 0, 0));

        highScoreLabel.setText(guiStrings.getString("HighScoreLabel"));
        highScoreLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        settingsPanel.add(highScoreLabel, new _GridBagConstraints(this, 0, 2, 2, 1, 0.0, 0.0, 
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 4, 2, 2), 0, 0));

        // The high score is stored as an absolute value by both its handler and checkEditedFields.
        highScoreField.setText(new Integer(context.highScore).toString());
        highScoreField.setPreferredSize(new Dimension(48, 19));
        highScoreField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                highScoreFieldActionPerformed(evt);
            }
        });

        settingsPanel.add(highScoreField, new _GridBagConstraints(this, 2, 2, 1, 1, 0.0, 0.0, 
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        verifyLabel.setText(guiStrings.getString("VerifyLabel"));
        settingsPanel.add(verifyLabel, new _GridBagConstraints(this, 0, 3, 2, 1, 0.0, 0.0, 
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 4, 2, 2), 0, 0));

        // Unlike the other numeric fields, the verify score is parsed without Math.abs, so it may
        // be negative.
        verifyField.setText(new Integer(context.verifyScore).toString());
        verifyField.setPreferredSize(new Dimension(48, 19));
        verifyField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                verifyFieldActionPerformed(evt);
            }
        });

        settingsPanel.add(verifyField, new _GridBagConstraints(this, 2, 3, 1, 1, 0.0, 0.0, 
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        // The check box is ticked exactly when the report count is positive; the two handlers
        // below keep box and field in step.
        reportCheckBox.setSelected(context.report > 0);
        reportCheckBox.setText(guiStrings.getString("ReportLabel"));
        reportCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                reportCheckBoxActionPerformed(evt);
            }
        });

        // The check box takes the place of a label in row 4 and is aligned WEST rather than EAST
        // like the labels above it.
        settingsPanel.add(reportCheckBox, new _GridBagConstraints(this, 0, 4, 2, 1, 0.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 4), 0, 0));

        // Holds the report count itself; the box only says whether it is above zero.
        reportField.setText(new Integer(context.report).toString());
        reportField.setPreferredSize(new Dimension(48, 19));
        reportField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                reportFieldActionPerformed(evt);
            }
        });

        settingsPanel.add(reportField, new _GridBagConstraints(this, 2, 4, 1, 1, 0.0, 0.0, 
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        reportMessagesLabel.setText(guiStrings.getString("Messages"));
        settingsPanel.add(reportMessagesLabel, new _GridBagConstraints(this, 3, 4, 1, 1, 0.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 4), 0, 0));

        optionsPanel.add(settingsPanel);

        addressDetailPanel.setLayout(new GridBagLayout());

        addressPanel.setLayout(new BorderLayout());

        addressPanel.setBorder(new TitledBorder(guiStrings.getString("ValidAddresses")));
        addressScrollPane.setPreferredSize(new Dimension(320, 128));
        addressScrollPane.setMinimumSize(new Dimension(320, 64));
        // The list model wraps context.addressBook, so adding or removing through the model
        // changes the address book, and the handlers below that index context.addressBook directly
        // see the same rows.
        addressList.setModel(new DefaultComboBoxModel(context.addressBook));
        addressList.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12));
        // Single selection lets every handler treat getSelectedIndex as the one row to change or
        // remove.
        addressList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The address field and the Change and Remove buttons follow the selection through this
        // mouse-release handler.
        addressList.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent evt) {
                addressListMouseReleased(evt);
            }
        });

        addressScrollPane.setViewportView(addressList);
        addressPanel.add(addressScrollPane, BorderLayout.CENTER);

        addAddressButton.setText(guiStrings.getString("AddButton"));
        addAddressButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addAddressButtonActionPerformed(evt);
            }
        });

        addressDetailPanel.add(addAddressButton, new _GridBagConstraints(this, 0, 1, 1, 1, 0.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        changeAddressButton.setText(guiStrings.getString("ChangeButton"));
        // Disabled until a row is chosen, since changing needs a selected index.
        changeAddressButton.setEnabled(false);
        changeAddressButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                changeAddressButtonActionPerformed(evt);
            }
        });

        addressDetailPanel.add(changeAddressButton, new _GridBagConstraints(this, 0, 2, 1, 1, 0.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        removeAddressButton.setText(guiStrings.getString("RemoveButton"));
        removeAddressButton.setEnabled(false);
        removeAddressButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeAddressButtonActionPerformed(evt);
            }
        });

        addressDetailPanel.add(removeAddressButton, new _GridBagConstraints(this, 0, 3, 1, 1, 0.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        addressField.setPreferredSize(new Dimension(192, 19));
        // RELATIVE in both directions places the field next to the previously added component, the
        // Remove button, spanning two columns.
        addressDetailPanel.add(addressField, new _GridBagConstraints(this, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 2, 1, 0.0, 0.0, 
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        // Buttons and field sit to the right of the scrolling list.
        addressPanel.add(addressDetailPanel, BorderLayout.EAST);

        optionsPanel.add(addressPanel);

        blockDetailPanel.setLayout(new GridBagLayout());

        blockPanel.setLayout(new BorderLayout());

        blockPanel.setBorder(new TitledBorder(guiStrings.getString("BlockedAddresses")));
        blockScrollPane.setPreferredSize(new Dimension(320, 128));
        blockScrollPane.setMinimumSize(new Dimension(320, 64));
        // Same arrangement as the address list, but backed by context.blackBook.
        blockList.setModel(new DefaultComboBoxModel(context.blackBook));
        blockList.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12));
        blockList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        blockList.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent evt) {
                blockListMouseReleased(evt);
            }
        });

        blockScrollPane.setViewportView(blockList);
        blockPanel.add(blockScrollPane, BorderLayout.CENTER);

        // The blocked-address controls mirror the valid-address controls and use the same
        // localized labels.
        addBlockButton.setText(guiStrings.getString("AddButton"));
        addBlockButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addBlockButtonActionPerformed(evt);
            }
        });

        blockDetailPanel.add(addBlockButton, new _GridBagConstraints(this, 0, 1, 1, 1, 0.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        changeBlockButton.setText(guiStrings.getString("ChangeButton"));
        changeBlockButton.setEnabled(false);
        changeBlockButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                changeBlockButtonActionPerformed(evt);
            }
        });

        blockDetailPanel.add(changeBlockButton, new _GridBagConstraints(this, 0, 2, 1, 1, 0.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        removeBlockButton.setText(guiStrings.getString("RemoveButton"));
        removeBlockButton.setEnabled(false);
        removeBlockButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeBlockButtonActionPerformed(evt);
            }
        });

        blockDetailPanel.add(removeBlockButton, new _GridBagConstraints(this, 0, 3, 1, 1, 0.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        blockField.setPreferredSize(new Dimension(192, 19));
        blockDetailPanel.add(blockField, new _GridBagConstraints(this, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 2, 1, 0.0, 0.0, 
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        blockPanel.add(blockDetailPanel, BorderLayout.EAST);

        helpOptionsButton.setToolTipText(guiStrings.getString("ShowHelp"));
        helpOptionsButton.setBorderPainted(false);
        // Both help buttons load their icons relative to this class's package.
        helpOptionsButton.setIcon(new ImageIcon(SettingsGUI.class.getResource("images/HelpIcon.gif")));
        // Swaps to the pressed image while the button is held down.
        helpOptionsButton.setPressedIcon(new ImageIcon(SettingsGUI.class.getResource("images/HelpPressedIcon.gif")));
        helpOptionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                helpOptionsButton_actionPerformed(e);
            }
        });

        // The help button for the Options tab sits under the blocked-address panel, the last of
        // the three rows.
        blockPanel.add(helpOptionsButton, BorderLayout.SOUTH);

        optionsPanel.add(blockPanel);

        // Options is the first tab, Filters the second.
        settingsTabPane.addTab(guiStrings.getString("OptionsTab"), optionsPanel);

        // Two rows: rule sets above, rules of the selected set below.
        filtersPanel.setLayout(new GridLayout(2, 1));

        ruleSetPanel.setLayout(new BorderLayout());

        ruleSetDetailPanel.setLayout(new GridBagLayout());

        ruleSetPanel.setBorder(new TitledBorder(guiStrings.getString("RuleSets")));
        ruleSetScrollPane.setPreferredSize(new Dimension(400, 128));
        ruleSetScrollPane.setMinimumSize(new Dimension(320, 64));
        // The model must be set before getColumn(1) is called, because the table builds its
        // columns from the model.
        ruleSetTable.setModel(ruleSetModel);
        ruleSetTable.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12));
        // Column 1 holds the relation, edited through the Or/And/Sum pop-up.
        TableColumn relationColumn = ruleSetTable.getColumnModel().getColumn(1);
        DefaultCellEditor relationEditor = new DefaultCellEditor(relationPopUp);
        relationColumn.setCellEditor(relationEditor);
        // Releasing the mouse on a set loads its rules into the lower table and enables the rule
        // buttons.
        ruleSetTable.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent evt) {
                ruleSetTableMouseReleased(evt);
            }
        });

        ruleSetScrollPane.setViewportView(ruleSetTable);
        ruleSetPanel.add(ruleSetScrollPane, BorderLayout.CENTER);

        newSetButton.setText(guiStrings.getString("NewButton"));
        newSetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                newSetButtonActionPerformed(evt);
            }
        });

        // As the first component in this grid, RELATIVE in both directions puts the New button at
        // the top-left cell.
        ruleSetDetailPanel.add(newSetButton, new _GridBagConstraints(this, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, 
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        removeSetButton.setText(guiStrings.getString("RemoveButton"));
        removeSetButton.setEnabled(false);
        removeSetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeSetButtonActionPerformed(evt);
            }
        });

        // Fixed gridy 1 puts the Remove button in the row below the New button.
        ruleSetDetailPanel.add(removeSetButton, new _GridBagConstraints(this, GridBagConstraints.RELATIVE, 1, 1, 1, 0.0, 0.0, 
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        ruleSetPanel.add(ruleSetDetailPanel, BorderLayout.EAST);

        filtersPanel.add(ruleSetPanel);

        ruleDetailPanel.setLayout(new GridBagLayout());

        rulePanel.setLayout(new BorderLayout());

        rulePanel.setBorder(new TitledBorder(guiStrings.getString("Rules")));
        ruleScrollPane.setPreferredSize(new Dimension(400, 128));
        ruleScrollPane.setMinimumSize(new Dimension(320, 64));
        // As with the rule-set table, the model comes first so the column lookups below find
        // columns 0 and 1.
        ruleTable.setModel(ruleModel);
        ruleTable.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12));
        // The rule table stays disabled until a set is selected, since the rule model has no rules
        // before then.
        ruleTable.setEnabled(false);
        // Column 0 is the header name and column 1 the match kind; each gets its pop-up as editor.
        TableColumn headerColumn = ruleTable.getColumnModel().getColumn(0);
        TableColumn matchColumn = ruleTable.getColumnModel().getColumn(1);
        DefaultCellEditor headerEditor = new DefaultCellEditor(headerPopUp);
        DefaultCellEditor matchEditor = new DefaultCellEditor(matchPopUp);
        headerColumn.setCellEditor(headerEditor);
        matchColumn.setCellEditor(matchEditor);
        ruleTable.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent evt) {
                ruleTableMouseReleased(evt);
            }
        });

        ruleScrollPane.setViewportView(ruleTable);
        rulePanel.add(ruleScrollPane, BorderLayout.CENTER);

        newRuleButton.setText(guiStrings.getString("NewButton"));
        // Kept disabled until a set is selected, so newRuleButtonActionPerformed only runs while
        // the rule model holds a set's rules.
        newRuleButton.setEnabled(false);
        newRuleButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                newRuleButtonActionPerformed(evt);
            }
        });

        ruleDetailPanel.add(newRuleButton, new _GridBagConstraints(this, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, 
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        removeRuleButton.setText(guiStrings.getString("RemoveButton"));
        removeRuleButton.setEnabled(false);
        removeRuleButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeRuleButtonActionPerformed(evt);
            }
        });

        ruleDetailPanel.add(removeRuleButton, new _GridBagConstraints(this, GridBagConstraints.RELATIVE, 1, 1, 1, 0.0, 0.0, 
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        rulePanel.add(ruleDetailPanel, BorderLayout.EAST);

        helpFiltersButton.setToolTipText(guiStrings.getString("ShowHelp"));
        helpFiltersButton.setBorderPainted(false);
        helpFiltersButton.setIcon(new ImageIcon(SettingsGUI.class.getResource("images/HelpIcon.gif")));
        helpFiltersButton.setPressedIcon(new ImageIcon(SettingsGUI.class.getResource("images/HelpPressedIcon.gif")));
        helpFiltersButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                helpFiltersButton_actionPerformed(e);
            }
        });

        rulePanel.add(helpFiltersButton, BorderLayout.SOUTH);

        filtersPanel.add(rulePanel);

        settingsTabPane.addTab(guiStrings.getString("FiltersTab"), filtersPanel);

        // The tab pane fills the whole frame.
        getContentPane().add(settingsTabPane, BorderLayout.CENTER);

        // Places the window where it was last moved to, using the position the move listener
        // saves.
        setLocation(new Point(context.locX, context.locY));
        // Sizes the frame to the preferred sizes given above.
        pack();
    }
    
    /**
     * Check to see if any cell is currently being edited, if so, stop
     * editing and commit the value to the model
     */
    private void checkEditingCells(JTable table, AbstractTableModel model) {
        // Does nothing when no cell is being edited, so callers may call it on both tables without
        // checking.
        if (table.isEditing()) {
            // Row and column are read before stopCellEditing, because ending the edit resets the
            // table's editing row and column to -1.
            int editedRow = table.getEditingRow();
            int editedColumn = table.getEditingColumn();
            TableCellEditor cellEditor = table.getCellEditor(editedRow, editedColumn);
            // Ends the edit so the editor's current value is final before it is read.
            cellEditor.stopCellEditing();
            Object cellValue;
            // A null editor value is not written, so the model keeps its old cell value.
            if ((cellValue = cellEditor.getCellEditorValue()) != null) {
                model.setValueAt(cellValue, editedRow, editedColumn);
            }
        }
    }
    
    /**
     * Read all text fields and commit their values to the context
     */
    private void checkEditedFields() {
        // Check the report field.
        context.report = Math.abs(Integer.parseInt(reportField.getText()));
        // Keeps the check box in step with the count just read, as reportFieldActionPerformed
        // does.
        if (context.report > 0) {
            reportCheckBox.setSelected(true);
        } else {
            reportCheckBox.setSelected(false);
        }
        
        // Check the verifyScore field.
        context.verifyScore = Integer.parseInt(verifyField.getText());
        
        // Check the highScore field.
        context.highScore = Math.abs(Integer.parseInt(highScoreField.getText()));
        
        // Check the deleteDays field.
        context.deleteDays = Math.abs(Integer.parseInt(daysField.getText()));
        
        // Check the threshold field.
        context.threshold = Math.abs(Integer.parseInt(thresholdField.getText()));
    }
    
    /**
     * reportCheckBox event handler
     */
    protected void reportCheckBoxActionPerformed(ActionEvent evt) {
        // Ticking always sets the count to 1 and unticking to 0, so a count of 25 becomes 0 and
        // then 1 after untick and tick.
        context.report = (reportCheckBox.isSelected()) ? 1 : 0;
        // Writes the new count back so field and box agree.
        reportField.setText(new Integer(context.report).toString());
    }
    
    /**
     * reportField event handler
     */
    protected void reportFieldActionPerformed(ActionEvent evt) {
        // A negative entry becomes positive: -7 gives 7 and ticks the box, while 0 unticks it.
        context.report = Math.abs(Integer.parseInt(reportField.getText()));
        if (context.report > 0) {
            reportCheckBox.setSelected(true);
        } else {
            reportCheckBox.setSelected(false);
        }
    }
    
    /**
     * verifyField event handler
     */
    protected void verifyFieldActionPerformed(ActionEvent evt) {
        // No Math.abs here, matching checkEditedFields.
        context.verifyScore = Integer.parseInt(verifyField.getText());
    }
    
    /**
     * highScoreField event handler
     */
    protected void highScoreFieldActionPerformed(ActionEvent evt) {
        context.highScore = Math.abs(Integer.parseInt(highScoreField.getText()));
    }
    
    /**
     * daysField event handler
     */
    protected void daysFieldActionPerformed(ActionEvent evt) {
        context.deleteDays = Math.abs(Integer.parseInt(daysField.getText()));
    }
    
    /**
     * thresholdField event handler
     */
    protected void thresholdFieldActionPerformed(ActionEvent evt) {
        context.threshold = Math.abs(Integer.parseInt(thresholdField.getText()));
    }
    
    /**
     * removeAddressButton event handler
     */
    protected void removeAddressButtonActionPerformed(ActionEvent evt) {
        // With nothing selected the button does nothing, even if it is still enabled.
        int selectedRow = addressList.getSelectedIndex();
        if (selectedRow >= 0) {
            int option = 
                JOptionPane.showConfirmDialog(this, 
                                              guiStrings.getString("SureDelAddress"),
                                              guiStrings.getString("RemoveButton"),
                                              JOptionPane.OK_CANCEL_OPTION,
                                              JOptionPane.WARNING_MESSAGE);

            // Cancel or closing the dialog leaves the list as it was.
            if (option != JOptionPane.OK_OPTION) {
                return;
            }
            ((DefaultComboBoxModel)addressList.getModel()).removeElementAt(selectedRow);
            // The removed row was the selected one, so the field is cleared and Change and Remove
            // are disabled until another row is picked.
            addressField.setText("");
            changeAddressButton.setEnabled(false);
            removeAddressButton.setEnabled(false);
            addressList.repaint();
        }
    }
    
    /**
     * changeAddressButton event handler
     */
    protected void changeAddressButtonActionPerformed(ActionEvent evt) {
        // Nothing changes unless a row is selected and the field is not empty.
        int selectedRow = addressList.getSelectedIndex();
        String address = addressField.getText();
        if (selectedRow >= 0 && !address.equals("")) {
            // Writes into the address book Vector directly rather than through the model, so no
            // list event fires; the repaint below is what shows the new text. No duplicate check
            // is made here, unlike in add.
            context.addressBook.setElementAt(address, selectedRow);
            addressList.repaint();
        }
    }
    
    /**
     * addAddressButton event handler
     */
    protected void addAddressButtonActionPerformed(ActionEvent evt) {
        // An empty field is ignored.
        String address = addressField.getText();
        if (!address.equals("")) {
            // See if the address already exists.
            if (!context.addressBook.contains(address)) {
                ((DefaultComboBoxModel)addressList.getModel()).addElement(address);
            }
            addressList.repaint();
        }
    }
    
    /**
     * addressList event handler
     */
    protected void addressListMouseReleased(MouseEvent evt) {
        // Clicking in the list with no row selected clears the field and disables Change and
        // Remove.
        int selectedRow = addressList.getSelectedIndex();
        if (selectedRow < 0) {
            addressField.setText("");
            changeAddressButton.setEnabled(false);
            removeAddressButton.setEnabled(false);
        } else {
            // Reads the address by index from context.addressBook, which lines up with the list
            // rows because the model wraps that Vector.
            String address = (String)context.addressBook.elementAt(selectedRow);
            addressField.setText(address);
            changeAddressButton.setEnabled(true);
            removeAddressButton.setEnabled(true);
        }
    }
    
    /**
     * removeBlockButton event handler
     */
    protected void removeBlockButtonActionPerformed(ActionEvent evt) {
        // Same flow as removing a valid address, but on the blocked list; the model's removal
        // event refreshes the list without an explicit repaint.
        int selectedRow = blockList.getSelectedIndex();
        if (selectedRow >= 0) {
            int option = 
                JOptionPane.showConfirmDialog(this, 
                                              guiStrings.getString("SureDelAddress"),
                                              guiStrings.getString("RemoveButton"),
                                              JOptionPane.OK_CANCEL_OPTION,
                                              JOptionPane.WARNING_MESSAGE);

            if (option != JOptionPane.OK_OPTION) {
                return;
            }
            ((DefaultComboBoxModel)blockList.getModel()).removeElementAt(selectedRow);
            blockField.setText("");
            changeBlockButton.setEnabled(false);
            removeBlockButton.setEnabled(false);
        }
    }
    
    /**
     * changeBlockButton event handler
     */
    protected void changeBlockButtonActionPerformed(ActionEvent evt) {
        // Requires a selected row and non-empty text, as for valid addresses.
        int selectedRow = blockList.getSelectedIndex();
        String address = blockField.getText();
        if (selectedRow >= 0 && !address.equals("")) {
            // Writes into context.blackBook directly, so the list is repainted to show the change.
            context.blackBook.setElementAt(address, selectedRow);
            blockList.repaint();
        }
    }
    
    /**
     * addBlockButton event handler
     */
    protected void addBlockButtonActionPerformed(ActionEvent evt) {
        // Empty text is ignored and an address already in context.blackBook is not added again.
        String address = blockField.getText();
        if (!address.equals("")) {
            // See if the address already exists.
            if (!context.blackBook.contains(address)) {
                ((DefaultComboBoxModel)blockList.getModel()).addElement(address);
            }
        }
    }
    
    /**
     * blockList event handler
     */
    protected void blockListMouseReleased(MouseEvent evt) {
        // Mirrors addressListMouseReleased for the blocked list.
        int selectedRow = blockList.getSelectedIndex();
        if (selectedRow < 0) {
            blockField.setText("");
            changeBlockButton.setEnabled(false);
            removeBlockButton.setEnabled(false);
        } else {
            // Indexing context.blackBook matches the list rows because the list model wraps that
            // Vector.
            String address = (String)context.blackBook.elementAt(selectedRow);
            blockField.setText(address);
            changeBlockButton.setEnabled(true);
            removeBlockButton.setEnabled(true);
        }
    }
    
    /**
     * removeSetButton event handler
     */
    protected void removeSetButtonActionPerformed(ActionEvent evt) {
        // With single selection on this table, the selected row is the index of the set in
        // context.filter.ruleSets.
        int selectedRow = ruleSetTable.getSelectedRow();
        if (selectedRow >= 0) {
            int option = 
                JOptionPane.showConfirmDialog(this, 
                                              guiStrings.getString("SureDelSet"),
                                              guiStrings.getString("RemoveButton"),
                                              JOptionPane.OK_CANCEL_OPTION,
                                              JOptionPane.WARNING_MESSAGE);

            if (option != JOptionPane.OK_OPTION) {
                return;
            }
            // Removes from the Vector directly, so fireTableDataChanged below is needed for the
            // table to show the change.
            context.filter.ruleSets.removeElementAt(selectedRow);
            ruleSetTable.clearSelection();
            removeSetButton.setEnabled(false);
            ruleSetModel.fireTableDataChanged();
            // The rule table is emptied and disabled because no set is selected after the removal;
            // newRuleButtonActionPerformed can then not run with null rules.
            removeRuleButton.setEnabled(false);
            newRuleButton.setEnabled(false);
            ruleTable.clearSelection();
            ruleModel.setRules(null);
            ruleTable.setEnabled(false);
        }
    }
    
    /**
     * newSetButton event handler
     */
    protected void newSetButtonActionPerformed(ActionEvent evt) {
        // Check to see if any cell is currently being edited, if so, stop
        // editing and commit the value to the model.
        checkEditingCells(ruleTable, ruleModel);
        // Both tables have pending cell edits written to their models before the set list changes.
        checkEditingCells(ruleSetTable, ruleSetModel);

        // Create a new ruleset.
        RuleSet newRuleSet = new RuleSet();
        // The new, default set is appended, so it appears as the last row.
        context.filter.ruleSets.addElement(newRuleSet);
        ruleSetModel.fireTableDataChanged();
    }
    
    /**
     * ruleSetTable event handler
     */
    protected void ruleSetTableMouseReleased(MouseEvent evt) {
        // The row is read before any edit is committed.
        int selectedRow = ruleSetTable.getSelectedRow();
        // Check to see if any cell is currently being edited, if so, stop
        // editing and commit the value to the model.
        checkEditingCells(ruleTable, ruleModel);
        if (selectedRow >= 0) {
            removeSetButton.setEnabled(true);
            newRuleButton.setEnabled(true);
            removeRuleButton.setEnabled(false);
            ruleTable.clearSelection();
            // The rule model gets the selected set's own rules Vector, so rule edits, additions
            // and removals change that set directly.
            ruleModel.setRules(((RuleSet)context.filter.ruleSets.elementAt(selectedRow)).rules);
            ruleTable.setEnabled(true);
        } else {
            // With no row selected, the rule table is emptied and all rule buttons disabled, the
            // same state as after removing a set.
            removeSetButton.setEnabled(false);
            newRuleButton.setEnabled(false);
            removeRuleButton.setEnabled(false);
            ruleTable.clearSelection();
            ruleModel.setRules(null);
            ruleTable.setEnabled(false);
        }
    }
    
    /**
     * removeRuleButton event handler
     */
    protected void removeRuleButtonActionPerformed(ActionEvent evt) {
        // The selected row indexes the currently shown set's rules Vector.
        int selectedRow = ruleTable.getSelectedRow();
        if (selectedRow >= 0) {
            int option = 
                JOptionPane.showConfirmDialog(this, 
                                              guiStrings.getString("SureDelRule"),
                                              guiStrings.getString("RemoveButton"),
                                              JOptionPane.OK_CANCEL_OPTION,
                                              JOptionPane.WARNING_MESSAGE);

            if (option != JOptionPane.OK_OPTION) {
                return;
            }
            // Removes from the shown set's Vector directly, so the model is told with
            // fireTableDataChanged below.
            ruleModel.rules.removeElementAt(selectedRow);
            ruleTable.clearSelection();
            removeRuleButton.setEnabled(false);
            ruleModel.fireTableDataChanged();
        }
    }
    
    /**
     * newRuleButton event handler
     */
    protected void newRuleButtonActionPerformed(ActionEvent evt) {
        // Check to see if any cell is currently being edited, if so, stop
        // editing and commit the value to the model.
        checkEditingCells(ruleTable, ruleModel);

        // Create a new rule.
        Rule newRule = new Rule();
        // ruleModel.rules is never null here, because the New button is enabled only while a set's
        // rules are loaded; the new, default rule is appended as the last row.
        ruleModel.rules.addElement(newRule);
        ruleModel.fireTableDataChanged();
    }
    
    /**
     * ruleTable event handler
     */
    protected void ruleTableMouseReleased(MouseEvent evt) {
        // Moving the mouse into the rule table commits any pending edit in the rule-set table.
        int selectedRow = ruleTable.getSelectedRow();
        // Check to see if any cell is currently being edited, if so, stop
        // editing and commit the value to the model.
        checkEditingCells(ruleSetTable, ruleSetModel);
        // The Remove button follows whether a rule row is selected.
        if (selectedRow >= 0) {
            removeRuleButton.setEnabled(true);
        } else {
            removeRuleButton.setEnabled(false);
        }
    }
    
    /**
     * helpOptionsButton event handler
     */
    protected void helpOptionsButton_actionPerformed(ActionEvent e) {
        // Shows the localized help text for the Options tab.
        HelpDialog.showDialog(this, guiStrings.getString("HelpOptions"));
    }
    
    /**
     * helpFiltersButton event handler
     */
    protected void helpFiltersButton_actionPerformed(ActionEvent e) {
        // Shows the localized help text for the Filters tab.
        HelpDialog.showDialog(this, guiStrings.getString("HelpFilters"));
    }
    
    /**
     * Main window close event handler
     */
    protected void closeWindow(WindowEvent evt) {
        // Check to see if any cell is currently being edited, if so,
        // stop editing and commit the value to the model.
        checkEditingCells(ruleTable, ruleModel);
        // Edits in both tables are written to their models before the context is saved, so the
        // saved rule sets include them.
        checkEditingCells(ruleSetTable, ruleSetModel);
        // Parses every numeric field so values typed without pressing Enter are still kept; from the
        // first field that is not an integer on, the stored values stay, and the window still
        // closes.
        try {
            checkEditedFields();
        } catch (NumberFormatException e) {}
        try {
            // Saves everything edited in this window: positions, fields, address books and rule
            // sets.
            context.save();
        } catch (IOException e) {
            // A failed save is logged and the in-memory changes are kept.
            Logger.error("Can't save settings! File locked, perhaps?");
        }
        // The window is closed and the context unlocked, whether or not the save succeeded.
        context.locked = false;
        // The frame is hidden, not disposed, so show() can display it again with its models
        // rebuilt.
        setVisible(false);
    }
    
    /**
     * Setup various component in the ruleSetTable and ruleTable such as
     * column width etc
     */
    private void setupTables() {
        // Single selection lets the handlers use getSelectedRow as the one set to load or remove.
        ruleSetTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        TableColumnModel columnModel = ruleSetTable.getColumnModel();
        // Columns are matched by index; any column past index 3 keeps its default width, and a
        // missing case is skipped.
        for (int ii = 0; ii < columnModel.getColumnCount(); ii++) {
            switch (ii) {
                case 0:
                // Column 0 takes most of the width, 272 of the roughly 464 preferred in total.
                columnModel.getColumn(ii).setPreferredWidth(272);
                break;
                // Column 1, the relation column, must stay wide enough for its pop-up.
                case 1:
                columnModel.getColumn(ii).setMinWidth(64);
                columnModel.getColumn(ii).setPreferredWidth(80);
                break;
                case 2:
                columnModel.getColumn(ii).setMinWidth(48);
                columnModel.getColumn(ii).setPreferredWidth(56);
                columnModel.getColumn(ii).setMaxWidth(64);
                break;
                // Column 3 is fixed at 56 pixels, as its minimum and maximum are equal.
                case 3:
                columnModel.getColumn(ii).setMinWidth(56);
                columnModel.getColumn(ii).setMaxWidth(56);
                break;
            }
        }
        // Passing -1 tells the table no single column triggered the resize, so all columns are
        // adjusted to fit the table width.
        ruleSetTable.sizeColumnsToFit(-1);

        // Same single-row selection as the set table, for the rule handlers.
        ruleTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        columnModel = ruleTable.getColumnModel();
        for (int ii = 0; ii < columnModel.getColumnCount(); ii++) {
            switch (ii) {
                case 0:
                // Column 0 holds the header pop-up, at least 88 pixels wide.
                columnModel.getColumn(ii).setMinWidth(88);
                columnModel.getColumn(ii).setPreferredWidth(96);
                break;
                case 1:
                // Column 1 holds the match pop-up, the widest of the editors.
                columnModel.getColumn(ii).setMinWidth(104);
                columnModel.getColumn(ii).setPreferredWidth(112);
                break;
                case 2:
                // Column 2 gets the largest preferred width, 210 of 450 in total.
                columnModel.getColumn(ii).setPreferredWidth(210);
                break;
                case 3:
                // Column 3 is fixed at 32 pixels.
                columnModel.getColumn(ii).setMinWidth(32);
                columnModel.getColumn(ii).setPreferredWidth(32);
                columnModel.getColumn(ii).setMaxWidth(32);
                break;
            }
        }
        // Fits the rule columns into the table width, as for the set table.
        ruleTable.sizeColumnsToFit(-1);
    }
    
    /**
     * Overridden for reloading of the stored addressBook and blackBook
     */
    public void show() {
        // Set them ListModels
        addressList.setModel(new DefaultComboBoxModel(context.addressBook));
        // Rebuilding both models picks up whatever Vectors context.addressBook and
        // context.blackBook hold each time the window is shown.
        blockList.setModel(new DefaultComboBoxModel(context.blackBook));
        // Marks the context as locked while this window is visible; closeWindow clears the flag.
        context.locked = true;
        // Shows the frame after the models are reset and the lock is set.
        super.show();
    }
}
