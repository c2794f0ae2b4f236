/*
 * Starts an unregistered copy whose settings hold two accounts and checks that only one is loaded.
 * Adding another must be refused with the UnregisteredCopy message, and two wrong keys must leave
 * the title unregistered. Saving and reloading must still give one account with its filter and
 * message list.
 */
package com.fennovex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fennovex.ArmorConsole;
import com.fennovex.Context;
import com.fennovex.Fakes;

import java.io.File;

import org.junit.Test;

/** Registration: an unregistered copy keeps to one account, and wrong keys are refused. */
public class LicenseTest {
  @Test
  public void unregisteredCopyKeepsToOneAccountAndRefusesWrongKeys() throws Exception {
    File dir = Fakes.conf("threshold=\"10\"", Fakes.account("joe", "POP", 110) + Fakes.account("ann", "POP", 110), "",
        "joe", "ann");
    final ArmorGUI gui = Gui.start(dir.getPath());
    assertEquals(1, gui.accounts.size());
    assertEquals("FennoVex - Unregistered", gui.getTitle());

    Gui.Answer refused = new Gui.Answer(0);
    Gui.run(new Runnable() {
      public void run() {
        gui.addButtonActionPerformed(null);
      }
    });
    assertEquals(ArmorGUI.guiStrings.getString("UnregisteredCopy"), refused.done().messages.get(0));
    assertEquals(1, gui.accounts.size());

    for (String key : new String[] {"abc", "QUJDREVGR0hJSktMTU5PUFFSU1RVVldYWVo="}) {
      // The key is typed into the first dialog and confirmed. The second dialog carries the
      // WrongKey message and is dismissed, hence messages.get(1).
      Gui.Answer wrong = new Gui.Answer(key, 0, 0);
      Gui.run(new Runnable() {
        public void run() {
          gui.registerButtonActionPerformed(null);
        }
      });
      assertEquals(ArmorGUI.guiStrings.getString("WrongKey"), wrong.done().messages.get(1));
      assertEquals("FennoVex - Unregistered", gui.getTitle());
    }
    ArmorConsole.globalContext.save();
    Context again = new Context(new File(dir, "default.xml").getPath());
    assertEquals(1, again.accounts.size());
    assertTrue(again.filter != null && again.messages != null);
  }
}
