/*
 * Walks the user through six modal option dialogs that collect account settings into the caller's
 * data array, one slot per step. runAssistant works as a state machine: each step method shows its
 * dialog and returns either the STEP constant of the step to show next or a JOptionPane code, and
 * the loop keeps dispatching while the value is a STEP constant. Next stores the step's trimmed
 * input, Previous returns the prior step, and Cancel or closing the window ends the run. Steps one
 * to six write data[0] to data[5] in order, so the array must hold at least six elements.
 */
package com.fennovex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Account assistant to make it easier to create accounts in FennoVex.
 */
public class AccountAssistantGUI {
	/**
	 * Step codes start at 1001 so they stay above the JOptionPane codes the steps also return
	 * (OK_OPTION 0, CANCEL_OPTION 2), which lets runAssistant separate "show another step" from
	 * "stop" with a single >= STEP1 test.
	 */
	public static final int STEP1 = 1001;
	public static final int STEP2 = 1002;
	public static final int STEP3 = 1003;
	public static final int STEP4 = 1004;
	public static final int STEP5 = 1005;
	public static final int STEP6 = 1006;

	/**
	 * Loaded once for the class; supplies button labels, dialog titles and, through the AcctStep
	 * keys, the resource names of the HTML pages shown above each input.
	 */
	private static ResourceBundle guiStrings = ResourceBundle.getBundle("com/fennovex/gui/GuiStrings");

	/** Parent component to direct dialogs from. */
	Component parent;
	/** Data they will create. */
	public String[] data;


	///////////////// Constructor
	public AccountAssistantGUI(Component root, String[] dataToCollect) {
		// The steps write straight into the array the caller passed, so values from steps finished
		// before a cancel stay in it.
		parent = root;
		data = dataToCollect;
	}


	///////////////// entry point
	/**
	 * Run the account creation Assistant.
	 * Return value indicates if there was a cancel or a finish.
	 */
	public int runAssistant() {
		// The first step runs before the loop; if it already returns CANCEL_OPTION the loop body
		// never runs.
		int result = step1();
		// If there was no cancel or finish, go to the next step
		while (result >= STEP1) {
			// Example: Next on step one with "bob" yields 1002, Previous on step two yields 1001
			// again, and Cancel on step one yields 2, which ends the loop.
			switch (result) {
			case STEP1:
				result = step1();
				break;
			case STEP2:
				result = step2();
				break;
			case STEP3:
				result = step3();
				break;
			case STEP4:
				result = step4();
				break;
			case STEP5:
				result = step5();
				break;
			case STEP6:
				result = step6();
				break;
			}
		}
		// OK_OPTION only when step six was finished; CANCEL_OPTION for Cancel, a closed window or
		// a page that failed to load.
		return result;
	}

	private void alertUser(String title, String message) {
		// Shown modally before the failing step is returned again, so the user reads the error and
		// then gets the same dialog back.
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * The only step without a Previous button, so button index 1 means Cancel here while it means
	 * Previous in the later steps.
	 */
	private int step1() {
		int result = 0;
		String buttonTxt[] = new String[2];
		// no previous button, it's the first step

		JComponent[] inputField = new JComponent[2];
		try {
			// The page is an HTML resource named by the bundle and resolved relative to this
			// class; an IOException ends the whole assistant as a cancel.
			inputField[0] = new JEditorPane(this.getClass().getResource(guiStrings.getString("AcctStep1")));
		} catch (IOException e) {
			return JOptionPane.CANCEL_OPTION;
		}
		inputField[0].setMinimumSize(new Dimension(320, 160));
		inputField[0].setPreferredSize(new Dimension(480, 320));
		((JEditorPane)inputField[0]).setEditable(false);
		// Unlike steps two, three and five this field starts blank, even when the user comes back
		// from step two.
		inputField[1] = new JTextField();
		buttonTxt[0] = guiStrings.getString("AssistantNext");
		buttonTxt[1] = guiStrings.getString("Cancel");

		// Show the dialog
		result = JOptionPane.showOptionDialog(parent, inputField,
			guiStrings.getString("ProxyUser"), JOptionPane.DEFAULT_OPTION,
			JOptionPane.PLAIN_MESSAGE,
			new ImageIcon(getClass().getResource("images/FennoVexIcon.gif")),
			buttonTxt, buttonTxt[0]);

		// Handle response
		switch (result) {
		// Index 0 is the first button, Next; an entry that is empty after trimming keeps the user
		// on step one by returning STEP1.
		case 0: // next
			data[0] = ((JTextField)inputField[1]).getText().trim();
			if (data[0].equals("")) {
				alertUser(guiStrings.getString("ProxyUser"), guiStrings.getString("InsertValue")); // insert a value, etc.
				result = STEP1;
			} else
				result = STEP2;
			break;
		// Covers Cancel at index 1 and a closed dialog, which returns CLOSED_OPTION (-1).
		default: // Cancel
			result = JOptionPane.CANCEL_OPTION;
		}
		return result;
	}


	private int step2() {
		int result = 0;
		String buttonTxt[] = new String[3];

		JComponent[] inputField = new JComponent[2];
		try {
			inputField[0] = new JEditorPane(getClass().getResource(guiStrings.getString("AcctStep2")));
		} catch (IOException e) {
			return JOptionPane.CANCEL_OPTION;
		}
		inputField[0].setMinimumSize(new Dimension(320, 160));
		inputField[0].setPreferredSize(new Dimension(480, 320));
		((JEditorPane)inputField[0]).setEditable(false);
		// Prefilled from data[1] so that coming back through Previous shows what was typed before;
		// a null slot gives an empty field.
		inputField[1] = new JTextField(data[1]); // prefill value
		buttonTxt[0] = guiStrings.getString("AssistantNext");
		buttonTxt[1] = guiStrings.getString("AssistantPrevious");
		buttonTxt[2] = guiStrings.getString("Cancel");

		// Show the dialog
		result = JOptionPane.showOptionDialog(parent, inputField,
			guiStrings.getString("MailUser"), JOptionPane.DEFAULT_OPTION,
			JOptionPane.PLAIN_MESSAGE,
			new ImageIcon(getClass().getResource("images/FennoVexIcon.gif")),
			buttonTxt, buttonTxt[0]);

		// Handle response
		switch (result) {
		case 0: // next
			data[1] = ((JTextField)inputField[1]).getText().trim();
			if (data[1].equals("")) {
				alertUser(guiStrings.getString("MailUser"), guiStrings.getString("InsertValue")); // insert a value, etc.
				result = STEP2;
			} else
				result = STEP3;
			break;
		case 1: // prev
			result = STEP1;
			break;
		// Covers Cancel at index 2 and a closed dialog.
		default: // Cancel
			result = JOptionPane.CANCEL_OPTION;
		}
		return result;
	}


	/**
	 * Same flow as step two, storing the mail server in data[2]; Previous leads back to step two.
	 */
	private int step3() {
		int result = 0;
		String buttonTxt[] = new String[3];

		JComponent[] inputField = new JComponent[2];
		try {
			inputField[0] = new JEditorPane(getClass().getResource(guiStrings.getString("AcctStep3")));
		} catch (IOException e) {
			return JOptionPane.CANCEL_OPTION;
		}
		inputField[0].setMinimumSize(new Dimension(320, 160));
		inputField[0].setPreferredSize(new Dimension(480, 320));
		((JEditorPane)inputField[0]).setEditable(false);
		// Prefilled from data[2] for the same reason as in step two.
		inputField[1] = new JTextField(data[2]); // prefill value
		buttonTxt[0] = guiStrings.getString("AssistantNext");
		buttonTxt[1] = guiStrings.getString("AssistantPrevious");
		buttonTxt[2] = guiStrings.getString("Cancel");

		// Show the dialog
		result = JOptionPane.showOptionDialog(parent, inputField,
			guiStrings.getString("MailServer"), JOptionPane.DEFAULT_OPTION,
			JOptionPane.PLAIN_MESSAGE,
			new ImageIcon(getClass().getResource("images/FennoVexIcon.gif")),
			buttonTxt, buttonTxt[0]);

		// Handle response
		switch (result) {
		case 0: // next
			data[2] = ((JTextField)inputField[1]).getText().trim();
			if (data[2].equals("")) {
				alertUser(guiStrings.getString("MailServer"), guiStrings.getString("InsertValue")); // insert a value, etc.
				result = STEP3;
			} else
				result = STEP4;
			break;
		case 1: // prev
			result = STEP2;
			break;
		default: // Cancel
			result = JOptionPane.CANCEL_OPTION;
		}
		return result;
	}


	private int step4() {
		int result = 0;
		String buttonTxt[] = new String[3];

		JComponent[] inputField = new JComponent[2];
		try {
			inputField[0] = new JEditorPane(getClass().getResource(guiStrings.getString("AcctStep4")));
		} catch (IOException e) {
			return JOptionPane.CANCEL_OPTION;
		}
		inputField[0].setMinimumSize(new Dimension(320, 160));
		inputField[0].setPreferredSize(new Dimension(480, 320));
		((JEditorPane)inputField[0]).setEditable(false);
		// The combo box starts on its first entry, POP, not on data[3], so returning to this step
		// resets the choice; Next always stores one of these three strings.
		DefaultComboBoxModel model = new DefaultComboBoxModel(new String[] { "POP", "APOP", "IMAP" });
		inputField[1] = new JComboBox(model);
		buttonTxt[0] = guiStrings.getString("AssistantNext");
		buttonTxt[1] = guiStrings.getString("AssistantPrevious");
		buttonTxt[2] = guiStrings.getString("Cancel");

		// Show the dialog
		result = JOptionPane.showOptionDialog(parent, inputField,
			guiStrings.getString("MailServer"), JOptionPane.DEFAULT_OPTION,
			JOptionPane.PLAIN_MESSAGE,
			new ImageIcon(getClass().getResource("images/FennoVexIcon.gif")),
			buttonTxt, buttonTxt[0]);

		// Handle response
		switch (result) {
		case 0: // next
			// No empty check is needed because a non-editable combo box with items always has a
			// selection.
			data[3] = (String)((JComboBox)inputField[1]).getSelectedItem();
			result = STEP5;
			break;
		case 1: // prev
			result = STEP3;
			break;
		default: // Cancel
			result = JOptionPane.CANCEL_OPTION;
		}
		return result;
	}


	/**
	 * Collects the mail address into data[4], with the same empty-value check and Previous leading
	 * back to step four.
	 */
	private int step5() {
		int result = 0;
		String buttonTxt[] = new String[3];

		JComponent[] inputField = new JComponent[2];
		try {
			inputField[0] = new JEditorPane(getClass().getResource(guiStrings.getString("AcctStep5")));
		} catch (IOException e) {
			return JOptionPane.CANCEL_OPTION;
		}
		inputField[0].setMinimumSize(new Dimension(320, 160));
		inputField[0].setPreferredSize(new Dimension(480, 320));
		((JEditorPane)inputField[0]).setEditable(false);
		// Prefilled from data[4] so the earlier entry survives a trip back from step six.
		inputField[1] = new JTextField(data[4]); // prefill value
		buttonTxt[0] = guiStrings.getString("AssistantNext");
		buttonTxt[1] = guiStrings.getString("AssistantPrevious");
		buttonTxt[2] = guiStrings.getString("Cancel");

		// Show the dialog
		result = JOptionPane.showOptionDialog(parent, inputField,
			guiStrings.getString("MailAddress"), JOptionPane.DEFAULT_OPTION,
			JOptionPane.PLAIN_MESSAGE,
			new ImageIcon(getClass().getResource("images/FennoVexIcon.gif")),
			buttonTxt, buttonTxt[0]);

		// Handle response
		switch (result) {
		case 0: // next
			data[4] = ((JTextField)inputField[1]).getText().trim();
			if (data[4].equals("")) {
				alertUser(guiStrings.getString("MailAddress"), guiStrings.getString("InsertValue")); // insert a value, etc.
				result = STEP5;
			} else
				result = STEP6;
			break;
		case 1: // prev
			result = STEP4;
			break;
		default: // Cancel
			result = JOptionPane.CANCEL_OPTION;
		}
		return result;
	}


	/**
	 * Final step: the first button reads Finish instead of Next, and the field always starts
	 * blank.
	 */
	private int step6() {
		int result = 0;
		String buttonTxt[] = new String[3];

		JComponent[] inputField = new JComponent[2];
		try {
			inputField[0] = new JEditorPane(getClass().getResource(guiStrings.getString("AcctStep6")));
		} catch (IOException e) {
			return JOptionPane.CANCEL_OPTION;
		}
		inputField[0].setMinimumSize(new Dimension(320, 160));
		inputField[0].setPreferredSize(new Dimension(480, 320));
		((JEditorPane)inputField[0]).setEditable(false);
		inputField[1] = new JTextField();
		buttonTxt[0] = guiStrings.getString("AssistantFinish");
		buttonTxt[1] = guiStrings.getString("AssistantPrevious");
		buttonTxt[2] = guiStrings.getString("Cancel");

		// Show the dialog
		result = JOptionPane.showOptionDialog(parent, inputField,
			guiStrings.getString("SpamCopAddress"), JOptionPane.DEFAULT_OPTION,
			JOptionPane.PLAIN_MESSAGE,
			new ImageIcon(getClass().getResource("images/FennoVexIcon.gif")),
			buttonTxt, buttonTxt[0]);

		// Handle response
		switch (result) {
		case 0: // finish; a blank value is allowed here
			data[5] = ((JTextField)inputField[1]).getText().trim();
			// The only first-button result that is a JOptionPane code instead of a STEP constant,
			// which drops runAssistant out of its loop.
			result = JOptionPane.OK_OPTION;
			break;
		case 1: // prev
			result = STEP5;
			break;
		default: // Cancel
			result = JOptionPane.CANCEL_OPTION;
		}
		return result;
	}

}
