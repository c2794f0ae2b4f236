package com.fennovex.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Test helpers for the windows: start the program, and answer its dialogs as a user would. */
public class Gui {
  /** Starts the program as main does and waits for its main window. */
  public static ArmorGUI start(String confDir) throws Exception {
    // A just-closed port is very likely free for the program's -pop listener.
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    ArmorGUI.main(new String[] {"-conf", confDir, "-dns", "127.0.0.1", "-pop", "" + port});
    // Waits up to 200 × 50 ms = 10 s for the main window.
    for (int i = 0; i < 200; i++) {
      for (Frame f : Frame.getFrames())
        if (f instanceof ArmorGUI && f.isShowing()) return (ArmorGUI) f;
      Thread.sleep(50);
    }
    throw new AssertionError("no main window");
  }

  /** Runs a window action on the event thread and waits for it to end. */
  public static void run(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  /** A private part of a window, as the test needs to reach it. */
  public static Object field(Object o, String name) {
    try {
      java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Walks the component tree depth first and gathers every component of the type.
   */
  static <T> void collect(Component c, Class<T> type, List<T> into) {
    if (type.isInstance(c)) into.add(type.cast(c));
    if (c instanceof Container)
      for (Component k : ((Container) c).getComponents()) collect(k, type, into);
  }

  /**
   * Answers the dialogs to come, in turn: each String is typed into the next editable text field
   * of the dialog, each Integer picks that option (its index, or OK_OPTION/CANCEL_OPTION) and
   * closes it. The titles and messages seen are kept.
   */
  public static class Answer extends Thread {
    final Object[] steps;
    public final List<String> titles = new ArrayList<String>();
    public final List<Object> messages = new ArrayList<Object>();

    public Answer(Object... steps) {
      this.steps = steps;
      setDaemon(true);
      start();
    }

    public void run() {
      int at = 0;
      JOptionPane last = null;
      try {
        // Gives up after 600 × 50 ms = 30 s, the same time that done waits.
        for (int tries = 0; at < steps.length && tries < 600; tries++) {
          Thread.sleep(50);
          for (Window w : Window.getWindows()) {
            List<JOptionPane> panes = new ArrayList<JOptionPane>();
            collect(w, JOptionPane.class, panes);
            // Skips windows that are not dialogs, not showing or hold no option pane. It also
            // skips the pane just answered while its dialog is still closing, so no step is spent
            // twice.
            if (!(w instanceof JDialog) || !w.isShowing() || panes.isEmpty() || panes.get(0) == last) continue;
            final JOptionPane pane = last = panes.get(0);
            final JDialog dialog = (JDialog) w;
            final List<String> texts = new ArrayList<String>();
            while (steps[at] instanceof String) texts.add((String) steps[at++]);
            final int option = (Integer) steps[at++];
            // Swing components are read and set only on the event thread.
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                titles.add(dialog.getTitle());
                messages.add(pane.getMessage());
                List<JTextComponent> fields = new ArrayList<JTextComponent>();
                collect(pane, JTextComponent.class, fields);
                int f = 0;
                // Texts go into editable, enabled fields in component order, and extra fields stay
                // as they are.
                for (JTextComponent c : fields)
                  if (c.isEditable() && c.isEnabled() && f < texts.size())
                    c.setText(texts.get(f++));
                Object[] options = pane.getOptions();
                // A pane with its own options gets the option at that index. Otherwise the integer
                // itself is used, as with OK_OPTION.
                pane.setValue(options != null ? options[option] : (Object) Integer.valueOf(option));
              }
            });
            // Answers at most one dialog per poll.
            break;
          }
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /** Waits until every dialog is answered. */
    public Answer done() throws InterruptedException {
      join(30000);
      if (isAlive()) throw new AssertionError("dialogs left unanswered: " + titles);
      return this;
    }
  }
}
