/*
 * Walks one account through the main window against a fresh settings folder: added by the
 * assistant, removed, added by hand, then changed. After each step both the window's account map
 * and the files in the folder are checked. Each Gui.Answer is started before the action that opens
 * its dialogs, because Gui.run waits on the event thread while a modal dialog is open.
 */
package com.fennovex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennovex.Account;
import com.fennovex.Fakes;

import java.io.File;

import org.junit.Test;

/** Accounts in the main window: add by assistant and by hand, change, remove. */
public class AccountsTest {
  @Test
  public void addChangeAndRemoveAccounts() throws Exception {
    File dir = Fakes.conf("threshold=\"10\"", "", "");
    File settings = new File(dir, "default.xml");
    ArmorGUI gui = Gui.start(dir.getPath());

    // Answers six assistant dialogs in turn. The mixed-case server and address come back
    // lowercased, and the space in the name becomes an underscore in the key Box_One.
    Gui.Answer assistant = new Gui.Answer("Box One", 0, "joe", 0, "Mail.Example.org", 0, 0, "Joe@Example.org", 0,
        "spam@spamcop.example", 0);
    Gui.run(() -> gui.addButtonActionPerformed(null));
    assertEquals(6, assistant.done().titles.size());
    Account acct = (Account) gui.accounts.get("Box_One");
    assertEquals("mail.example.org joe@example.org POP 110", acct.server + " " + acct.address + " " + acct.type + " " + acct.port);
    assertTrue(new File(dir, "Box_One.xml").exists());
    assertTrue(Fakes.read(settings).indexOf("proxyuser=\"Box_One\"") > 0);

    Gui.Answer sure = new Gui.Answer(0);
    Gui.run(() -> gui.removeButtonActionPerformed(null));
    sure.done();
    assertTrue(gui.accounts.isEmpty());
    assertFalse(new File(dir, "Box_One.xml").exists());
    assertTrue(Fakes.read(settings).indexOf("Box_One") < 0);

    Gui.run(() -> gui.serverTypePopUp.setSelectedItem("IMAP"));
    assertEquals("143", gui.serverPortField.getText());
    Gui.run(() -> gui.serverTypePopUp.setSelectedItem("APOP"));
    assertEquals("110", gui.serverPortField.getText());
    // Option 1 of the first dialog leads to manual entry. No type is typed, so the account gets
    // the APOP just picked in the popup.
    Gui.Answer manual = new Gui.Answer(1, "box", "joe", "127.0.0.1", "joe@example.org", "", "1110", "0", 0);
    Gui.run(() -> gui.addButtonActionPerformed(null));
    manual.done();
    acct = (Account) gui.accounts.get("box");
    assertEquals("127.0.0.1 APOP 1110", acct.server + " " + acct.type + " " + acct.port);
    assertTrue(new File(dir, "box.xml").exists());

    Gui.Answer change = new Gui.Answer("ann", "mail.example.org", "ann@example.org", "", "995", "0", 0);
    Gui.run(() -> gui.changeButtonActionPerformed(null));
    change.done();
    // acct is the object fetched before the change, so this shows the change edits it in place.
    assertEquals("ann mail.example.org 995", acct.user + " " + acct.server + " " + acct.port);
    assertTrue(Fakes.read(settings).indexOf("server=\"mail.example.org\"") > 0);
  }
}
