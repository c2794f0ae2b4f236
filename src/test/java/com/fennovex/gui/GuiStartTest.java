/*
 * Starts the program with one IMAP account on port 143 and checks that the main window lists,
 * selects and shows it. It then accepts the change dialog untouched and checks that type and port
 * survive.
 */
package com.fennovex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fennovex.Account;
import com.fennovex.Fakes;

import org.junit.Test;

/** The GUI start: the main window opens with the account of its settings. */
public class GuiStartTest {
  @Test
  public void mainWindowListsTheAccount() throws Exception {
    ArmorGUI gui = Gui.start(Fakes.conf("threshold=\"10\"", Fakes.account("joe", "IMAP", 143), "", "joe").getPath());
    assertEquals(1, gui.accountList.getItemCount());
    assertEquals("joe", gui.accountList.getSelectedItem());
    assertEquals("joe", gui.accountNameField.getText());
    assertTrue(gui.viewButton.isEnabled());

    // Option 0 with no typed text accepts the dialog as it was filled from the account.
    Gui.Answer change = new Gui.Answer(0);
    Gui.run(() -> gui.changeButtonActionPerformed(null));
    change.done();
    Account acct = (Account) gui.accounts.get("joe");
    assertEquals("IMAP 143", acct.type + " " + acct.port);
  }
}
