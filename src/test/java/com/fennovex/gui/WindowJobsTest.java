/*
 * Exercises the mailbox, settings, help and About windows of a program started once for the whole
 * class, so the tests share its settings folder, main window and mailbox window. Actions run
 * through Gui.run on the event thread, and dialogs are answered by Gui.Answer. Effects are checked
 * by loading a fresh Context from the saved file, and private widgets are reached by field name
 * through Gui.field.
 */
package com.fennovex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennovex.Context;
import com.fennovex.Fakes;
import com.fennovex.Message;
import com.fennovex.Rule;
import com.fennovex.RuleSet;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The mailbox, settings, help and About windows of a started program. */
public class WindowJobsTest {
  static File dir;
  static ArmorGUI gui;
  static MailboxGUI box;

  @BeforeClass
  public static void start() throws Exception {
    dir = Fakes.conf("threshold=\"10\" highscore=\"99\"", Fakes.account("joe", "POP", 110), "");
    StringBuilder msgs = new StringBuilder();
    for (int i = 1; i <= 4; i++)
      msgs.append("<msg uid=\"m" + i + "\" date=\"2026-12-0" + i + " 10:00\" score=\"5\" from=\"Sender " + i + " &lt;a" + i
          + "@example.org&gt;\" subject=\"s" + i + "\" reported=\"YES\"/>");
    msgs.append("<msg uid=\"m5\" date=\"2026-12-05 10:00\" score=\"5\" subject=\"no sender\" reported=\"YES\"/>");
    Fakes.write(new File(dir, "joe.xml"), "<fennovex name=\"joe\"><options threshold=\"10\" highscore=\"99\"/>"
        + "<addressbook/><blackbook/><messages>" + msgs + "</messages><filters/></fennovex>");
    gui = Gui.start(dir.getPath());
    box = (MailboxGUI) gui.accountFrames.get("joe");
  }

  /**
   * Searches rows from 0 upward with no bound of its own, so the uid must be in the model.
   */
  static int row(String uid) {
    for (int r = 0;; r++)
      if (box.messageModel.getMessageAtRow(r).uniqueId.equals(uid)) return r;
  }

  /**
   * Selection and action run in one event-thread task, so the action always sees the row just
   * selected.
   */
  static void onRow(String uid, Runnable action) throws Exception {
    JTable table = (JTable) Gui.field(box, "messageTable");
    Gui.run(() -> {
      table.setRowSelectionInterval(row(uid), row(uid));
      action.run();
    });
  }

  @Test
  public void mailboxActionsChangeTheSavedContext() throws Exception {
    Gui.run(() -> gui.viewButtonActionPerformed(null));
    assertTrue(box.isShowing());
    onRow("m1", () -> box.markDeleteButtonActionPerformed(null));
    onRow("m2", () -> box.markRetrieveButtonActionPerformed(null));
    onRow("m3", () -> box.addAddressButtonActionPerformed(null));
    onRow("m4", () -> box.addBlockButtonActionPerformed(null));
    onRow("m5", () -> box.addBlockButtonActionPerformed(null));
    // Each action must already be saved to joe.xml by the time it returns.
    Context saved = new Context(new File(dir, "joe.xml").getPath());
    int[] scores = new int[4];
    for (int i = 0; i < 4; i++) scores[i] = ((Message) saved.messages.get("m" + (i + 1))).score;
    // Delete and block set the score to 100; retrieve and adding the sender to the address book
    // set it to -1.
    assertEquals("[100, -1, -1, 100]", Arrays.toString(scores));
    assertTrue(saved.addressBook.contains("a3@example.org") && saved.blackBook.contains("a4@example.org"));
    // Blocking m5, which has no sender, must not add an empty entry.
    assertFalse(saved.blackBook.contains(""));

    Gui.Answer details = new Gui.Answer(0);
    Gui.run(() -> box.showMessageDetails(row("m4")));
    assertEquals(ArmorGUI.guiStrings.getString("MessageDetails"), details.done().titles.get(0));
  }

  @Test
  public void settingsWindowsEditAndSaveTheirContext() throws Exception {
    // The same steps run for the global settings window and for the account's own settings window.
    for (SettingsGUI s : new SettingsGUI[] {(SettingsGUI) Gui.field(gui, "globalSettings"), box.accountSettings}) {
      Context ctx = s.context;
      Gui.run(() -> {
        if (s == box.accountSettings) box.accountPrefsButtonActionPerformed(null);
        else gui.globalPrefsButtonActionPerformed(null);
      });
      // Opening a settings window locks its context until the window closes.
      assertTrue(s.isShowing() && ctx.locked);
      for (String list : new String[] {"address", "block"}) {
        JTextField field = (JTextField) Gui.field(s, list + "Field");
        JList shown = (JList) Gui.field(s, list + "List");
        Gui.Answer sure = new Gui.Answer(0);
        Gui.run(() -> {
          for (String a : new String[] {"x@example.org", "y@example.org"}) {
            field.setText(a);
            if (list.equals("address")) s.addAddressButtonActionPerformed(null);
            else s.addBlockButtonActionPerformed(null);
          }
          shown.setSelectedValue("x@example.org", false);
          if (list.equals("address")) s.removeAddressButtonActionPerformed(null);
          else s.removeBlockButtonActionPerformed(null);
        });
        sure.done();
      }
      Gui.run(() -> {
        ((JTextField) Gui.field(s, "thresholdField")).setText("15");
        s.newSetButtonActionPerformed(null);
        // The new rule set is the last one; its row gets name Casino, relation And, weight 30, and
        // is disabled.
        int set = ctx.filter.ruleSets.size() - 1;
        s.ruleSetModel.setValueAt("Casino", set, 0);
        s.ruleSetModel.setValueAt(ArmorGUI.guiStrings.getString("And"), set, 1);
        s.ruleSetModel.setValueAt("30", set, 2);
        s.ruleSetModel.setValueAt(Boolean.FALSE, set, 3);
        ((JTable) Gui.field(s, "ruleSetTable")).setRowSelectionInterval(set, set);
        // Selecting its row and the mouse release make it the set that the new rule is added to.
        s.ruleSetTableMouseReleased(null);
        s.newRuleButtonActionPerformed(null);
        s.ruleModel.setValueAt("Subject", 0, 0);
        s.ruleModel.setValueAt(ArmorGUI.guiStrings.getString("StartsWith"), 0, 1);
        s.ruleModel.setValueAt(" casino ", 0, 2);
        // Closing saves the context and unlocks it; the reload below checks threshold, books and
        // rule.
        s.closeWindow(null);
      });
      assertFalse(s.isShowing() || ctx.locked);
      Context saved = new Context(ctx.fileName);
      assertEquals(15, saved.threshold);
      for (java.util.Vector book : new java.util.Vector[] {saved.addressBook, saved.blackBook})
        assertTrue(book.contains("y@example.org") && !book.contains("x@example.org"));
      RuleSet set = (RuleSet) saved.filter.ruleSets.lastElement();
      Rule rule = (Rule) set.rules.get(0);
      // And is stored as relation 1, StartsWith as match type 4, and the padded " casino " as
      // casino.
      assertEquals("Casino 1 30 false", set.setName + " " + set.relation + " " + set.weight + " " + set.enabled);
      assertEquals("Subject 4 casino", rule.headerName + " " + rule.matchType + " " + rule.matchStr);
    }
  }

  @Test
  public void bounceAndReportLeaveTheWindowFree() throws Exception {
    // A name server that never answers holds each bounce and report for its 10 second timeout
    DatagramSocket silent = new DatagramSocket(53, InetAddress.getLoopbackAddress());
    try {
      // Both actions must hand their lookups off the event thread, so together they return well
      // within one 10 second timeout.
      long start = System.currentTimeMillis();
      onRow("m1", () -> box.bounceButtonActionPerformed(null));
      onRow("m2", () -> box.spamCopButtonActionPerformed(null));
      assertTrue(System.currentTimeMillis() - start < 5000);
    } finally {
      silent.close();
    }
  }

  @Test
  public void settingsWindowClosesOnABadNumberOrAFailedSave() throws Exception {
    SettingsGUI s = (SettingsGUI) Gui.field(gui, "globalSettings");
    Context ctx = s.context;
    String fileName = ctx.fileName;
    Gui.Answer sure = new Gui.Answer(0);
    Gui.run(() -> {
      s.show();
      ((JTextField) Gui.field(s, "verifyField")).setText("x");
      s.newSetButtonActionPerformed(null);
      int set = ctx.filter.ruleSets.size() - 1;
      ((JTable) Gui.field(s, "ruleSetTable")).setRowSelectionInterval(set, set);
      s.ruleSetTableMouseReleased(null);
      s.removeSetButtonActionPerformed(null);
    });
    sure.done();
    // With its rule set removed, there is nothing left to add a rule to.
    assertFalse(((JButton) Gui.field(s, "newRuleButton")).isEnabled());
    Gui.run(() -> s.closeWindow(null));
    assertFalse(s.isShowing() || ctx.locked);

    Gui.Answer error = new Gui.Answer(0);
    Gui.run(() -> {
      s.show();
      ((JTextField) Gui.field(s, "verifyField")).setText("0");
      // A directory as file name makes the save fail, which must show an Error dialog and still
      // close the window. The name is restored before the asserts.
      ctx.fileName = dir.getPath();
    });
    Gui.run(() -> s.closeWindow(null));
    ctx.fileName = fileName;
    assertEquals("Error", error.done().titles.get(0));
    assertFalse(s.isShowing() || ctx.locked);
  }

  @Test
  public void helpPagesAndAboutOpen() throws Exception {
    String[] pages = {"HelpMain", "HelpMailbox", "HelpOptions", "HelpFilters"};
    // Five dialogs, four help pages and then About, each dismissed with option 0.
    Gui.Answer help = new Gui.Answer(0, 0, 0, 0, 0);
    Gui.run(() -> {
      for (String page : pages) HelpDialog.showDialog(gui, ArmorGUI.guiStrings.getString(page));
      gui.handleAbout();
    });
    assertEquals(Arrays.asList("Help", "Help", "Help", "Help", "FennoVex"), help.done().titles);
  }
}
