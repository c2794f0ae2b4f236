package com.fennovex.gui;

import com.fennovex.Context;
import com.fennovex.Rule;
import com.fennovex.RuleSet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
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
 * Settings window with two tabs: numeric options and the valid and blocked address lists, and the
 * filter rule sets with the rules of the selected set. Edits go into the shared context and are
 * saved when the window closes or moves.
 */
public
class SettingsGUI extends JFrame {

  // GUI variables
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
  private JComboBox headerPopUp;
  private JButton newRuleButton;
  private JTabbedPane settingsTabPane;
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

  // Internal state
  private static ResourceBundle guiStrings = ResourceBundle.getBundle("com/fennovex/gui/GuiStrings");
  /**
   * Shared with the rest of the program; the window reads the saved settings, filter rule sets and
   * address books from it and writes edits straight back into it.
   */
  Context context;
  private RuleSetTableModel ruleSetModel;
  private RuleTableModel ruleModel;

//------------------------------------------------------------------------------
//  constructor SettingsGUI
//------------------------------------------------------------------------------
public SettingsGUI(Context ctxt) {
  super();
  // save context
  context = ctxt;
  // establish table models
  ruleSetModel = new RuleSetTableModel(context.filter.ruleSets);
  // No rule set is selected at start, so the rule model begins empty; it is only pointed at a
  // set's rules when a rule-set row is selected.
  ruleModel = new RuleTableModel(null);
  // establish GUI, set title, and set up tables
  jbInit();
  setTitle(guiStrings.getString("Settings") + " - " + context.name);
  // Column widths are set after the models are attached, since the table's column model is built
  // from the table model's columns.
  setupTables();
  }
//------------------------------------------------------------------------------
//  private void jbInit
//------------------------------------------------------------------------------
private
void jbInit() {
  //{{INIT_CONTROLS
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
  helpOptionsLabel = new JLabel();
  helpFiltersLabel = new JLabel();
  //}}

  //{{REGISTER_LISTENERS
  SymWindow aSymWindow = new SymWindow();
  this.addWindowListener(aSymWindow);
  SymComponent aSymComponent = new SymComponent();
  this.addComponentListener(aSymComponent);
  //}}

  //{{INIT_CONTROLS
  relationPopUp.setModel(new DefaultComboBoxModel<String>(new String[] {guiStrings.getString("Or"), guiStrings.getString("And"), guiStrings.getString("Sum")}));
  relationPopUp.setFont(new Font("SansSerif", Font.PLAIN, 12));
  headerPopUp.setModel(new DefaultComboBoxModel<String>(new String[] {"Any", "From", "To", "Cc", "Bcc", "Subject", "Reply-To", "Date", "Content-Type"}));
  headerPopUp.setFont(new Font("SansSerif", Font.PLAIN, 12));
  matchPopUp.setModel(new DefaultComboBoxModel<String>(new String[] {guiStrings.getString("Contains"), guiStrings.getString("NoContains"), guiStrings.getString("MyAddress"), guiStrings.getString("NoMyAddress")}));
  matchPopUp.setFont(new Font("SansSerif", Font.PLAIN, 12));
  getContentPane().add(settingsTabPane, BorderLayout.CENTER);
  optionsPanel.setLayout(new GridLayout(3,1));
  settingsTabPane.addTab(guiStrings.getString("OptionsTab"), optionsPanel);
  addressPanel.setLayout(new BorderLayout(0,0));
  addressPanel.setBorder(new TitledBorder(guiStrings.getString("ValidAddresses")));
  addressScrollPane.setPreferredSize(new Dimension(320, 128));
  addressScrollPane.setMinimumSize(new Dimension(320, 64));
  // A DefaultComboBoxModel built from a Vector keeps that Vector as its storage, so adding or
  // removing through the list model changes context.addressBook itself. The add and change
  // handlers depend on this when they check or write the book directly.
  addressList.setModel(new DefaultComboBoxModel<String>(context.addressBook));
  addressList.setFont(new Font("SansSerif", Font.PLAIN, 12));
  addressList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  addressList.addMouseListener(new SymMouse());
  addressScrollPane.setViewportView(addressList);
  addressPanel.add(addressScrollPane, BorderLayout.CENTER);
  addressDetailPanel.setLayout(new GridBagLayout());
  addressPanel.add(addressDetailPanel, BorderLayout.EAST);
  addAddressButton.setText(guiStrings.getString("AddButton"));
  addressDetailPanel.add(addAddressButton, new PositionedConstraints(this, 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
  changeAddressButton.setText(guiStrings.getString("ChangeButton"));
  changeAddressButton.setEnabled(false);
  addressDetailPanel.add(changeAddressButton, new PositionedConstraints(this, 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
  removeAddressButton.setText(guiStrings.getString("RemoveButton"));
  removeAddressButton.setEnabled(false);
  addressDetailPanel.add(removeAddressButton, new PositionedConstraints(this, 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
  addressField.setPreferredSize(new Dimension(192, 19));
  // A gridx and gridy of -1 equal GridBagConstraints.RELATIVE, so the field goes after the last
  // placed cell; the 2 makes it span two columns.
  addressDetailPanel.add(addressField, new PositionedConstraints(this, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
  blockPanel.setLayout(new BorderLayout(0,0));
  blockPanel.setBorder(new TitledBorder(guiStrings.getString("BlockedAddresses")));
  blockScrollPane.setPreferredSize(new Dimension(320, 128));
  blockScrollPane.setMinimumSize(new Dimension(320, 64));
  // Same sharing as the valid list: edits through this model change context.blackBook itself.
  blockList.setModel(new DefaultComboBoxModel<String>(context.blackBook));
  blockList.setFont(new Font("SansSerif", Font.PLAIN, 12));
  blockList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  blockList.addMouseListener(new SymMouse());
  blockScrollPane.setViewportView(blockList);
  blockPanel.add(blockScrollPane, BorderLayout.CENTER);
  blockDetailPanel.setLayout(new GridBagLayout());
  blockPanel.add(blockDetailPanel, BorderLayout.EAST);
  addBlockButton.setText(guiStrings.getString("AddButton"));
  blockDetailPanel.add(addBlockButton, new PositionedConstraints(this, 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
  changeBlockButton.setText(guiStrings.getString("ChangeButton"));
  changeBlockButton.setEnabled(false);
  blockDetailPanel.add(changeBlockButton, new PositionedConstraints(this, 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
  removeBlockButton.setText(guiStrings.getString("RemoveButton"));
  removeBlockButton.setEnabled(false);
  blockDetailPanel.add(removeBlockButton, new PositionedConstraints(this, 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
  blockField.setPreferredSize(new Dimension(192, 19));
  blockDetailPanel.add(blockField, new PositionedConstraints(this, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
  helpOptionsLabel.setToolTipText(guiStrings.getString("ShowHelp"));
  // The image is resolved relative to this class's package.
  helpOptionsLabel.setIcon(new ImageIcon(SettingsGUI.class.getResource("images/HelpIcon.gif")));
  blockPanel.add(helpOptionsLabel, BorderLayout.SOUTH);
  helpOptionsLabel.addMouseListener(new java.awt.event.MouseAdapter() {
    @Override
	public void mouseClicked(MouseEvent e) {
      helpOptionsLabel_mouseClicked(e);
    }
  });
  settingsPanel.setLayout(new GridBagLayout());
  // the settings come first, then the valid and blocked address lists
  optionsPanel.add(settingsPanel);
  optionsPanel.add(addressPanel);
  optionsPanel.add(blockPanel);
  settingsPanel.setBorder(new TitledBorder(guiStrings.getString("Settings")));
  thresholdLabel.setText(guiStrings.getString("ThresholdLabel"));
  thresholdLabel.setHorizontalAlignment(SwingConstants.TRAILING);
  settingsPanel.add(thresholdLabel, new PositionedConstraints(this, 0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 4, 2, 2), 0, 0));
  thresholdField.setText(new Integer(context.threshold).toString());
  thresholdField.setPreferredSize(new Dimension(48, 19));
  thresholdField.setMinimumSize(new Dimension(48, 19));
  settingsPanel.add(thresholdField, new PositionedConstraints(this, 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 2, 2, 2), 0, 0));
  deleteDaysLabel.setText(guiStrings.getString("DeleteDaysLabel"));
  deleteDaysLabel.setHorizontalAlignment(SwingConstants.TRAILING);
  settingsPanel.add(deleteDaysLabel, new PositionedConstraints(this, 0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 4, 2, 2), 0, 0));
  daysField.setText(new Integer(context.deleteDays).toString());
  daysField.setPreferredSize(new Dimension(48, 19));
  settingsPanel.add(daysField, new PositionedConstraints(this, 2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
  daysLabel.setText(guiStrings.getString("DaysLabel"));
  settingsPanel.add(daysLabel, new PositionedConstraints(this, 3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 4), 0, 0));
  highScoreLabel.setText(guiStrings.getString("HighScoreLabel"));
  highScoreLabel.setHorizontalAlignment(SwingConstants.TRAILING);
  settingsPanel.add(highScoreLabel, new PositionedConstraints(this, 0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 4, 2, 2), 0, 0));
  highScoreField.setText(new Integer(context.highScore).toString());
  highScoreField.setPreferredSize(new Dimension(48, 19));
  settingsPanel.add(highScoreField, new PositionedConstraints(this, 2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
  verifyLabel.setText(guiStrings.getString("VerifyLabel"));
  settingsPanel.add(verifyLabel, new PositionedConstraints(this, 0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 4, 2, 2), 0, 0));
  verifyField.setText(new Integer(context.verifyScore).toString());
  verifyField.setPreferredSize(new Dimension(48, 19));
  settingsPanel.add(verifyField, new PositionedConstraints(this, 2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
  // A report count above zero is what the check box shows as checked; zero means reporting is off.
  reportCheckBox.setSelected(context.report > 0);
  reportCheckBox.setText(guiStrings.getString("ReportLabel"));
  settingsPanel.add(reportCheckBox, new PositionedConstraints(this, 0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 4), 0, 0));
  reportField.setText(new Integer(context.report).toString());
  reportField.setPreferredSize(new Dimension(48, 19));
  settingsPanel.add(reportField, new PositionedConstraints(this, 2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
  reportMessagesLabel.setText(guiStrings.getString("Messages"));
  settingsPanel.add(reportMessagesLabel, new PositionedConstraints(this, 3, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 4), 0, 0));
  filtersPanel.setLayout(new GridLayout(2,1));
  settingsTabPane.addTab(guiStrings.getString("FiltersTab"), filtersPanel);
  ruleSetPanel.setLayout(new BorderLayout(0,0));
  filtersPanel.add(ruleSetPanel);
  ruleSetPanel.setBorder(new TitledBorder(guiStrings.getString("RuleSets")));
  ruleSetDetailPanel.setLayout(new GridBagLayout());
  ruleSetPanel.add(ruleSetDetailPanel, BorderLayout.EAST);
  ruleSetScrollPane.setPreferredSize(new Dimension(400, 128));
  ruleSetScrollPane.setMinimumSize(new Dimension(320, 64));
  ruleSetTable.setModel(ruleSetModel);
  ruleSetTable.setFont(new Font("SansSerif", Font.PLAIN, 12));
  // Column 1 of the rule-set table holds the relation, edited through the Or, And, Sum combo.
  TableColumn relationColumn = ruleSetTable.getColumnModel().getColumn(1);
  relationColumn.setCellEditor(new DefaultCellEditor(relationPopUp));
  ruleSetTable.addMouseListener(new SymMouse());
  ruleSetScrollPane.setViewportView(ruleSetTable);
  ruleSetPanel.add(ruleSetScrollPane, BorderLayout.CENTER);
  newSetButton.setText(guiStrings.getString("NewButton"));
  ruleSetDetailPanel.add(newSetButton, new PositionedConstraints(this, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
  removeSetButton.setText(guiStrings.getString("RemoveButton"));
  removeSetButton.setEnabled(false);
  ruleSetDetailPanel.add(removeSetButton, new PositionedConstraints(this, GridBagConstraints.RELATIVE, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
  rulePanel.setLayout(new BorderLayout(0,0));
  filtersPanel.add(rulePanel);
  rulePanel.setBorder(new TitledBorder(guiStrings.getString("Rules")));
  ruleDetailPanel.setLayout(new GridBagLayout());
  rulePanel.add(ruleDetailPanel, BorderLayout.EAST);
  ruleScrollPane.setPreferredSize(new Dimension(400, 128));
  ruleScrollPane.setMinimumSize(new Dimension(320, 64));
  ruleTable.setModel(ruleModel);
  ruleTable.setFont(new Font("SansSerif", Font.PLAIN, 12));
  // Stays disabled until a rule set is selected, since the rule model has no rules to show before
  // then.
  ruleTable.setEnabled(false);
  // Columns 0 and 1 of the rule table are edited through the header and match combos.
  TableColumn headerColumn = ruleTable.getColumnModel().getColumn(0);
  TableColumn matchColumn = ruleTable.getColumnModel().getColumn(1);
  headerColumn.setCellEditor(new DefaultCellEditor(headerPopUp));
  matchColumn.setCellEditor(new DefaultCellEditor(matchPopUp));
  ruleTable.addMouseListener(new SymMouse());
  ruleScrollPane.setViewportView(ruleTable);
  rulePanel.add(ruleScrollPane, BorderLayout.CENTER);
  newRuleButton.setText(guiStrings.getString("NewButton"));
  // A new rule needs a rule set to go into, so this is only enabled once a rule-set row is
  // selected.
  newRuleButton.setEnabled(false);
  ruleDetailPanel.add(newRuleButton, new PositionedConstraints(this, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
  removeRuleButton.setText(guiStrings.getString("RemoveButton"));
  removeRuleButton.setEnabled(false);
  ruleDetailPanel.add(removeRuleButton, new PositionedConstraints(this, GridBagConstraints.RELATIVE, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
  helpFiltersLabel.setToolTipText(guiStrings.getString("ShowHelp"));
  helpFiltersLabel.setIcon(new ImageIcon(SettingsGUI.class.getResource("images/HelpIcon.gif")));
  rulePanel.add(helpFiltersLabel, BorderLayout.SOUTH);
  helpFiltersLabel.addMouseListener(new java.awt.event.MouseAdapter() {
    @Override
	public void mouseClicked(MouseEvent e) {
      helpFiltersLabel_mouseClicked(e);
    }
  });
  //}}

  //{{REGISTER_LISTENERS
  SymAction lSymAction = new SymAction();
  addAddressButton.addActionListener(lSymAction);
  changeAddressButton.addActionListener(lSymAction);
  removeAddressButton.addActionListener(lSymAction);
  addBlockButton.addActionListener(lSymAction);
  changeBlockButton.addActionListener(lSymAction);
  removeBlockButton.addActionListener(lSymAction);
  reportCheckBox.addActionListener(lSymAction);
  reportField.addActionListener(lSymAction);
  verifyField.addActionListener(lSymAction);
  highScoreField.addActionListener(lSymAction);
  daysField.addActionListener(lSymAction);
  thresholdField.addActionListener(lSymAction);
  removeSetButton.addActionListener(lSymAction);
  newSetButton.addActionListener(lSymAction);
  newRuleButton.addActionListener(lSymAction);
  removeRuleButton.addActionListener(lSymAction);
  //}}

  // restore the saved window position and size the window
  setLocation(new Point(context.locX, context.locY));
  pack();
  }
//------------------------------------------------------------------------------
//  private void checkEditingCells
//------------------------------------------------------------------------------
private
void checkEditingCells(JTable editingTable, AbstractTableModel editingModel) {
  // if the cell has recently been edited
  if (editingTable.isEditing()) {
    // get the editing row and column
    int row = editingTable.getEditingRow();
    int col = editingTable.getEditingColumn();
    // get the cell editor, and stop editing
    TableCellEditor tce = editingTable.getCellEditor(row, col);
    // Editing must stop before reading the value, so the editor's value reflects the final text.
    tce.stopCellEditing();
    // if the editor was canceled, then the value will be null and we
    // should make no change. If the value is non-null, then save it.
    Object val;
    if ((val = tce.getCellEditorValue()) != null)
      // edit the table
      editingModel.setValueAt(val, row, col);
    }
  }

//------------------------------------------------------------------------------
//  private void checkEditedFields
//------------------------------------------------------------------------------
private
void checkEditedFields() {
  // deal with the report check box
  context.report = Math.abs(Integer.parseInt(reportField.getText()));
  if (context.report > 0)
    reportCheckBox.setSelected(true);
  else
    reportCheckBox.setSelected(false);
  // now update other fields
  context.verifyScore = Integer.parseInt(verifyField.getText());
  // Negative entries become positive here too, for example -10 becomes 10.
  context.highScore = Math.abs(Integer.parseInt(highScoreField.getText()));
  context.deleteDays = Math.abs(Integer.parseInt(daysField.getText()));
  context.threshold = Math.abs(Integer.parseInt(thresholdField.getText()));
  }

//------------------------------------------------------------------------------
//  final void reportCheckBoxActionPerformed
//------------------------------------------------------------------------------
final
void reportCheckBoxActionPerformed(ActionEvent evt) {
  // set or clear the report field
  context.report = reportCheckBox.isSelected() ? 1 : 0;
  reportField.setText(new Integer(context.report).toString());
  }

//------------------------------------------------------------------------------
//  final void reportFieldActionPerformed
//------------------------------------------------------------------------------
final
void reportFieldActionPerformed(ActionEvent evt) {
  // verify the report value and update the checkbox
  context.report = Math.abs(Integer.parseInt(reportField.getText()));
  if (context.report > 0)
    reportCheckBox.setSelected(true);
  else
    reportCheckBox.setSelected(false);
  }

//------------------------------------------------------------------------------
//  final void verifyFieldActionPerformed
//------------------------------------------------------------------------------
final
void verifyFieldActionPerformed(ActionEvent evt) {
  // validate the verification field
  context.verifyScore = Integer.parseInt(verifyField.getText());
  }

//------------------------------------------------------------------------------
//  final void highScoreFieldActionPerformed
//------------------------------------------------------------------------------
final
void highScoreFieldActionPerformed(ActionEvent evt) {
  // validate the high-score field
  context.highScore = Math.abs(Integer.parseInt(highScoreField.getText()));
  }

//------------------------------------------------------------------------------
//  final void daysFieldActionPerformed
//------------------------------------------------------------------------------
final
void daysFieldActionPerformed(ActionEvent evt) {
  // validate the delete-days field
  context.deleteDays = Math.abs(Integer.parseInt(daysField.getText()));
  }

//------------------------------------------------------------------------------
//  final void thresholdFieldActionPerformed
//------------------------------------------------------------------------------
final
void thresholdFieldActionPerformed(ActionEvent evt) {
  // validate the threshold field
  context.threshold = Math.abs(Integer.parseInt(thresholdField.getText()));
  }

//------------------------------------------------------------------------------
//  final void removeAddressButtonActionPerformed
//------------------------------------------------------------------------------
final
void removeAddressButtonActionPerformed(ActionEvent evt) {
  // get the index of the selected entry
  int index = addressList.getSelectedIndex();
  // if there is a selected entry
  if (index >= 0) {
    // prompt the user to confirm this action
    int status = JOptionPane.showConfirmDialog(this,
        guiStrings.getString("SureDelAddress"),
        guiStrings.getString("RemoveButton"),
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.WARNING_MESSAGE);
    // if the user declined to do this, just return
    if (status != JOptionPane.OK_OPTION)
      return;
    // remove the element
    ((DefaultComboBoxModel)addressList.getModel()).removeElementAt(index);
    // clear the text in the field
    addressField.setText("");
    // disable the change button
    changeAddressButton.setEnabled(false);
    // disable the remove button
    removeAddressButton.setEnabled(false);
    // redraw the list
    addressList.repaint();
    }
  }

//------------------------------------------------------------------------------
//  final void changeAddressButtonActionPerformed
//------------------------------------------------------------------------------
final
void changeAddressButtonActionPerformed(ActionEvent evt) {
  // get the index of the selected entry and the text in the field
  int index = addressList.getSelectedIndex();
  // Text is taken as is, so surrounding spaces are kept; only an empty field is refused.
  String name = addressField.getText();
  // if there is a selected entry, and a name
  if (index >= 0 && !name.equals("")) {
    // update the name in the list
    context.addressBook.setElementAt(name, index);
    // redraw the list
    addressList.repaint();
    }
  }

//------------------------------------------------------------------------------
//  final void addAddressButtonActionPerformed
//------------------------------------------------------------------------------
final
void addAddressButtonActionPerformed(ActionEvent evt) {
  // get the text in the field
  String name = addressField.getText();
  // if there is a name
  if (!name.equals("")) {
    // if the name is not already in the list
    if (!context.addressBook.contains(name))
      // add the name to the list
      ((DefaultComboBoxModel)addressList.getModel()).addElement(name);
    // redraw the list
    addressList.repaint();
    }
  }

//------------------------------------------------------------------------------
//  final void addressListMouseReleased
//------------------------------------------------------------------------------
final
void addressListMouseReleased(MouseEvent evt) {
  // get the index of the selected entry
  int index = addressList.getSelectedIndex();
  // if there is no selected entry
  if (index < 0) {
    // just clear the text in the field
    addressField.setText("");
    // disable change and delete buttons
    changeAddressButton.setEnabled(false);
    // Both buttons act on the selected index, so they stay off while nothing is selected.
    removeAddressButton.setEnabled(false);
    }
  // if there is a selected entry
  else {
    // get the entry
    String name = (String)context.addressBook.elementAt(index);
    // set the address field
    addressField.setText(name);
    // enable the buttons
    changeAddressButton.setEnabled(true);
    // Enabled together with the field filled, so a change replaces exactly the entry shown.
    removeAddressButton.setEnabled(true);
    }
  }

//------------------------------------------------------------------------------
//  final void removeBlockButtonActionPerformed
//------------------------------------------------------------------------------
final
void removeBlockButtonActionPerformed(ActionEvent evt) {
  // get the index of the selected entry
  int index = blockList.getSelectedIndex();
  // if there is a selected entry
  if (index >= 0) {
    // prompt the user to confirm this action
    int status = JOptionPane.showConfirmDialog(this,
        guiStrings.getString("SureDelAddress"),
        guiStrings.getString("RemoveButton"),
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.WARNING_MESSAGE);
    // if the user declined to do this, just return
    if (status != JOptionPane.OK_OPTION)
      return;
    // remove the element
    ((DefaultComboBoxModel)blockList.getModel()).removeElementAt(index);
    // clear the text in the field
    blockField.setText("");
    // disable the change button
    changeBlockButton.setEnabled(false);
    // disable the remove button
    removeBlockButton.setEnabled(false);
    }
  }

//------------------------------------------------------------------------------
//  final void changeBlockButtonActionPerformed
//------------------------------------------------------------------------------
final
void changeBlockButtonActionPerformed(ActionEvent evt) {
  // get the index of the selected entry and the text in the field
  int index = blockList.getSelectedIndex();
  // Only a non-empty name replaces the selected blocked address.
  String name = blockField.getText();
  // if there is a selected entry, and a name
  if (index >= 0 && !name.equals("")) {
    // update the name in the list
    context.blackBook.setElementAt(name, index);
    // redraw the list
    blockList.repaint();
    }
  }

//------------------------------------------------------------------------------
//  final void addBlockButtonActionPerformed
//------------------------------------------------------------------------------
final
void addBlockButtonActionPerformed(ActionEvent evt) {
  // get the text in the field
  String name = blockField.getText();
  // if there is a name and the name is not already in the list
  if (!name.equals("") && !context.blackBook.contains(name))
    // add the address
    ((DefaultComboBoxModel)blockList.getModel()).addElement(name);
  }

//------------------------------------------------------------------------------
//  final void blockListMouseReleased
//------------------------------------------------------------------------------
final
void blockListMouseReleased(MouseEvent evt) {
  // get the index of the selected entry
  int index = blockList.getSelectedIndex();
  // if there is no selected entry
  if (index < 0) {
    // just clear the text in the field
    blockField.setText("");
    // disable change and delete buttons
    changeBlockButton.setEnabled(false);
    // The buttons act on the selected index, so they stay off while nothing is selected.
    removeBlockButton.setEnabled(false);
    }
  // if there is a selected entry
  else {
    // get the entry
    String name = (String)context.blackBook.elementAt(index);
    // set the address field
    blockField.setText(name);
    // enable the buttons
    changeBlockButton.setEnabled(true);
    // Enabled together with the field filled, so a change replaces exactly the entry shown.
    removeBlockButton.setEnabled(true);
    }
  }

//------------------------------------------------------------------------------
//  final void removeSetButtonActionPerformed
//------------------------------------------------------------------------------
final
void removeSetButtonActionPerformed(ActionEvent evt) {
  // get the index of the selected rule-set
  int index = ruleSetTable.getSelectedRow();
  // if there was a selected rule set
  if (index >= 0) {
    // prompt the user to confirm this action
    int status = JOptionPane.showConfirmDialog(this,
        guiStrings.getString("SureDelSet"),
        guiStrings.getString("RemoveButton"),
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.WARNING_MESSAGE);
    // if the user declined to do this, just return
    if (status != JOptionPane.OK_OPTION)
      return;
    // remove this rule set
    context.filter.ruleSets.removeElementAt(index);
    // deselect this rule set
    ruleSetTable.clearSelection();
    // disable the remove rule set button
    removeSetButton.setEnabled(false);
    // no rule set is selected to add a rule to
    newRuleButton.setEnabled(false);
    // update the table
    ruleSetModel.fireTableDataChanged();
    // disable the remove rule button
    removeRuleButton.setEnabled(false);
    // clear any selected rule
    ruleTable.clearSelection();
    // set the rules table model to null so that no rules show
    ruleModel.setRules(null);
    // disable the rules table
    ruleTable.setEnabled(false);
    }
  }

//------------------------------------------------------------------------------
//  final void newSetButtonActionPerformed
//------------------------------------------------------------------------------
final
void newSetButtonActionPerformed(ActionEvent evt) {
  // check rule and rule-set tables for editing cells
  checkEditingCells(ruleTable, ruleModel);
  // Both tables are committed before the row count changes, so a pending edit is not lost when the
  // table data is reloaded.
  checkEditingCells(ruleSetTable, ruleSetModel);
  // create a new rule set
  RuleSet newRuleSet = new RuleSet();
  // add the rule set to the list
  context.filter.ruleSets.addElement(newRuleSet);
  // update the table
  ruleSetModel.fireTableDataChanged();
  }

//------------------------------------------------------------------------------
//  final void ruleSetTableMouseReleased
//------------------------------------------------------------------------------
final
void ruleSetTableMouseReleased(MouseEvent evt) {
  // get the selected row
  int row = ruleSetTable.getSelectedRow();
  // check the rule table for editing cells
  checkEditingCells(ruleTable, ruleModel);
  // if there is no row selected
  if (row < 0) {
    // disable the remove rule set button
    removeSetButton.setEnabled(false);
    // disable the new rule button
    newRuleButton.setEnabled(false);
    // disable the remove rule button
    removeRuleButton.setEnabled(false);
    // clear any selected rule
    ruleTable.clearSelection();
    // set the rules table model to null so that no rules show
    ruleModel.setRules(null);
    // disable the rules table
    ruleTable.setEnabled(false);
    }
  else {
    // enable the remove rule set button
    removeSetButton.setEnabled(true);
    // enable the new rule button
    newRuleButton.setEnabled(true);
    // disable the remove rule button
    removeRuleButton.setEnabled(false);
    // clear any selected rule
    ruleTable.clearSelection();
    // set the table model to the rule set selected
    ruleModel.setRules(((RuleSet)context.filter.ruleSets.elementAt(row)).rules);
    // enable the rules table
    ruleTable.setEnabled(true);
    }
  }

//------------------------------------------------------------------------------
//  final void removeRuleButtonActionPerformed
//------------------------------------------------------------------------------
final
void removeRuleButtonActionPerformed(ActionEvent evt) {
  // get the row of the selected rule
  int row = ruleTable.getSelectedRow();
  // A row of -1 means no rule is selected and nothing is removed.
  if (row >= 0) {
    // prompt the user to confirm this action
    int status = JOptionPane.showConfirmDialog(this,
        guiStrings.getString("SureDelRule"),
        guiStrings.getString("RemoveButton"),
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.WARNING_MESSAGE);
    // if the user declined to do this, just return
    if (status != JOptionPane.OK_OPTION)
      return;
    // remove this rule
    ruleModel.rules.removeElementAt(row);
    // deselect any selected rule
    ruleTable.clearSelection();
    // disable the remove rule button
    removeRuleButton.setEnabled(false);
    // update the rule table data
    ruleModel.fireTableDataChanged();
    }
  }

//------------------------------------------------------------------------------
//  final void newRuleButtonActionPerformed
//------------------------------------------------------------------------------
final
void newRuleButtonActionPerformed(ActionEvent evt) {
  // check the rules table for editing cells
  checkEditingCells(ruleTable, ruleModel);
  // create the new rule
  Rule newRule = new Rule();
  // add this rule to the model
  ruleModel.rules.addElement(newRule);
  // update the rules table data
  ruleModel.fireTableDataChanged();
  }

//------------------------------------------------------------------------------
//  final void ruleTableMouseReleased
//------------------------------------------------------------------------------
final
void ruleTableMouseReleased(MouseEvent evt) {
  // get the selected row
  int row = ruleTable.getSelectedRow();
  // check the rule-set table for editing cells
  checkEditingCells(ruleSetTable, ruleSetModel);
  // if there is a row selected
  if (row >= 0) {
    // enable the remove rule button
    removeRuleButton.setEnabled(true);
    }
  else {
    // disable the remove rule button
    removeRuleButton.setEnabled(false);
    }
  }

//------------------------------------------------------------------------------
//  final void helpOptionsLabel_mouseClicked
//------------------------------------------------------------------------------
final
void helpOptionsLabel_mouseClicked(MouseEvent e) {
  // show options help
  HelpDialog.showDialog(this, guiStrings.getString("HelpOptions"));
  }

//------------------------------------------------------------------------------
//  final void helpFiltersLabel_mouseClicked
//------------------------------------------------------------------------------
final
void helpFiltersLabel_mouseClicked(MouseEvent e) {
  // show filter help
  HelpDialog.showDialog(this, guiStrings.getString("HelpFilters"));
  }

//------------------------------------------------------------------------------
//  final void closeWindow
//------------------------------------------------------------------------------
final
void closeWindow(WindowEvent e) {
  // check rule and rule-set tables for editing cells
  checkEditingCells(ruleTable, ruleModel);
  // Both tables must be committed before the save below.
  checkEditingCells(ruleSetTable, ruleSetModel);
  // check fields that have been edited; from the first one that is not an integer on, the stored
  // values stay and the window still closes
  try {checkEditedFields();} catch (NumberFormatException ex) {}
  // save the settings
  try {context.save();} catch (IOException ex) {}
  // hide the window
  setVisible(false);
  }

//------------------------------------------------------------------------------
//  private void setupTables
//------------------------------------------------------------------------------
private
void setupTables() {
  // sets up rule set table; set to single line selection
  ruleSetTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  // get the column model
  TableColumnModel model = ruleSetTable.getColumnModel();
  // for each column
  for (int ii=0; ii<model.getColumnCount(); ii++) {
    // switch on the column index
    switch (ii) {
      // The rule-set name column gets most of the width.
      case 0:
        // set the preferred width to 272 for column 0
        model.getColumn(ii).setPreferredWidth(272);
        break;
      case 1:
        // set the minimum with to 64 and preferred width to 80 for column 1
        model.getColumn(ii).setMinWidth(64);
        model.getColumn(ii).setPreferredWidth(80);
        break;
      // Width is held between 48 and 64 pixels.
      case 2:
        // set the minimum width to 48, preferred width to 56, and maximum 
        // width to 64 for column 2
        model.getColumn(ii).setMinWidth(48);
        model.getColumn(ii).setPreferredWidth(56);
        model.getColumn(ii).setMaxWidth(64);
        break;
      // Equal minimum and maximum pin the column at 56 pixels.
      case 3:
        // set both the minimum and maximum width to 56 for column 3
        model.getColumn(ii).setMinWidth(56);
        model.getColumn(ii).setMaxWidth(56);
        break;
      }
    }
  // force column width to fit the table better
  ruleSetTable.sizeColumnsToFit(-1);
  
  // set the rule table to single selection
  ruleTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  // get the column model
  model = ruleTable.getColumnModel();
  // for each column
  for (int ii=0; ii<model.getColumnCount(); ii++) {
    // switch on the column index
    switch (ii) {
      // Minimum width keeps the header combo readable.
      case 0:
        // set the minimum width to 88, and preferred width to 96 for 
        // column 0
        model.getColumn(ii).setMinWidth(88);
        model.getColumn(ii).setPreferredWidth(96);
        break;
      // Minimum width keeps the match combo readable.
      case 1:
        // set the minimum width to 104 and preferred width to 112 for 
        // column 1
        model.getColumn(ii).setMinWidth(104);
        model.getColumn(ii).setPreferredWidth(112);
        break;
      case 2:
        // set the preferred width to 210 for column 2
        model.getColumn(ii).setPreferredWidth(210);
        break;
      // Pinned at 32 pixels.
      case 3:
        // set the minimum, preferred, and maximum width to 32 for column 3
        model.getColumn(ii).setMinWidth(32);
        model.getColumn(ii).setPreferredWidth(32);
        model.getColumn(ii).setMaxWidth(32);
        break;
      }
    }
  // force column width to fit the table better
  ruleTable.sizeColumnsToFit(-1);
  }

//------------------------------------------------------------------------------
//  show()
//------------------------------------------------------------------------------
public void show() {
  // update the list contents
  addressList.setModel(new DefaultComboBoxModel<>(context.addressBook));
  // The new model again stores the context's vector, keeping edits through the list tied to it.
  blockList.setModel(new DefaultComboBoxModel<>(context.blackBook));
  // show the window
  super.show();
  }

/**
 * One listener shared by both lists and both tables; dispatches on the event source.
 */
private class SymMouse extends java.awt.event.MouseAdapter {
  @Override
public void mouseReleased(java.awt.event.MouseEvent event) {
    Object object = event.getSource();
    if (object == addressList)
      addressListMouseReleased(event);
    else if (object == blockList)
      blockListMouseReleased(event);
    else if (object == ruleSetTable)
      ruleSetTableMouseReleased(event);
    else if (object == ruleTable)
      ruleTableMouseReleased(event);
    }
  }

/**
 * Saving happens on closing, so the settings are written even though the window is only hidden.
 */
class SymWindow extends java.awt.event.WindowAdapter {
  @Override
public void windowClosing(java.awt.event.WindowEvent event) {
    Object object = event.getSource();
    if (object == SettingsGUI.this)
      closeWindow(event);
    }
  }

/**
 * One action listener for all buttons, fields and the check box; a control added without a branch
 * here gets no handler.
 */
class SymAction implements java.awt.event.ActionListener {
  @Override
  public void actionPerformed(java.awt.event.ActionEvent event) {
    Object object = event.getSource();
    if (object == addAddressButton)
      addAddressButtonActionPerformed(event);
    else if (object == changeAddressButton)
      changeAddressButtonActionPerformed(event);
    else if (object == removeAddressButton)
      removeAddressButtonActionPerformed(event);
    else if (object == addBlockButton)
      addBlockButtonActionPerformed(event);
    else if (object == changeBlockButton)
      changeBlockButtonActionPerformed(event);
    else if (object == removeBlockButton)
      removeBlockButtonActionPerformed(event);
    else if (object == reportCheckBox)
      reportCheckBoxActionPerformed(event);
    else if (object == reportField)
      reportFieldActionPerformed(event);
    else if (object == verifyField)
      verifyFieldActionPerformed(event);
    else if (object == highScoreField)
      highScoreFieldActionPerformed(event);
    else if (object == daysField)
      daysFieldActionPerformed(event);
    else if (object == thresholdField)
      thresholdFieldActionPerformed(event);
    else if (object == removeSetButton)
      removeSetButtonActionPerformed(event);
    else if (object == newSetButton)
      newSetButtonActionPerformed(event);
    else if (object == newRuleButton)
      newRuleButtonActionPerformed(event);
    else if (object == removeRuleButton)
      removeRuleButtonActionPerformed(event);
    }
  }

/**
 * Each move stores the new position in the context and saves at once; a failed save is dropped
 * silently.
 */
class SymComponent extends java.awt.event.ComponentAdapter {
  @Override
public void componentMoved(java.awt.event.ComponentEvent event) {
    Object object = event.getSource();
    if (object == SettingsGUI.this) {
      // remember the window position and save it
      Point pt = getLocation();
      context.locX = pt.x;
      context.locY = pt.y;
      try {context.save();} catch (IOException ioe) {}
      }
    }
  }

/**
 * GridBagConstraints filled in one call, in the order of the GridBagConstraints fields.
 */
private static
class PositionedConstraints extends GridBagConstraints {

  private final SettingsGUI owner;

  public PositionedConstraints(SettingsGUI owner,
      int _gridx,
      int _gridy,
      int _gridwidth,
      int _gridheight,
      double _weightx,
      double _weighty,
      int _anchor,
      int _fill,
      Insets _insets,
      int _ipadx,
      int _ipady) {
    this.owner = owner;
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

	} // end GUI class
