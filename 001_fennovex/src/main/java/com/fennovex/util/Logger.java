package com.fennovex.util;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/** Log information to a variety of sources.
 */
public class Logger {
  // Log levels
  public static final int NO_LOG  = 0;
  public static final int FATAL   = 1;
  public static final int ERROR   = 2;
  public static final int WARN    = 3;
  public static final int INFO    = 4;
  public static final int DEBUG   = 5;

  // Debug mode, for exception printing
  private static boolean debugging = false;
  
  // GUI for alerts, errors, fatal, etc
  private static boolean useGUI = false;
  
  // Current log level
  private static int logLevel = ERROR;

  // Level descriptions
  static final String[] levelDesc = {
    "-| ",
    "F| ",
    "E| ",
    "W| ",
    "I| ",
    "D| " };
  
  // Date format
  private static SimpleDateFormat dateFormat =
    new SimpleDateFormat("| dd/MM/yy HH:mm:ss.SSS |");

  // The console output, never closed so that standard output stays open
  private static final PrintWriter console = new PrintWriter(System.out);

  // The logging text output file
  private static PrintWriter logFile = console;

  // The text area for log output
  private static TextArea logText = null;

  // The window for text output
  private static Frame logWindow = null;

  // New line separator
  private static String separator = System.getProperty("line.separator");

  /** Set a new file for output
   */
  public static final void setLogFile(String fileName) {
    // Release the old log file, unless it is the console
    if (logFile != null && logFile != console)
      logFile.close();
    // A null name disables file output entirely, while an empty name sends output to the console.
    if (fileName == null) {
      logFile = null;
      return;
    }
    try {
      if (fileName.length() != 0)
        logFile = new PrintWriter(new FileWriter(fileName));
      else
        logFile = console;
    }
    catch (IOException e) {
      // Fall back to the console first so the error below has somewhere to go.
      logFile = console;
      error("Cannot open "+fileName+" to log to: default to console");
    }
  }

  /** Set a new window for text output
   */
  public static final void setWindowLogging(boolean flag, String title) {
    // Only closes an existing window; asking to close when none is open does nothing.
    if (!flag && (logWindow != null)) {
      logWindow.setVisible(false);
      logWindow.dispose();
      logWindow = null;
      logText = null;
    }
    // Only opens when no window exists, so a second call with a different title keeps the old
    // window and title.
    if (flag && (logWindow == null)) {
      // Open a text window
      try {
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        logWindow = new Frame();
        logWindow.setTitle("-= "+title+" =-");
        logWindow.addWindowListener(
          new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
              Frame f = (Frame) evt.getSource();
              f.setVisible(false);
              f.dispose();
              // Clearing both fields makes outputLog skip the window; the file or console still
              // receives output.
              logWindow = null;
              logText = null;
              info("Reset logging to console");
            }
          }
        );
        logText = new TextArea();
        logText.setFont(new Font("Monospaced",Font.PLAIN,10));
        logWindow.add(logText,"Center");
        logWindow.pack();
        // Spans the screen width less 256 pixels, 128 high; on a 1280x1024 screen that is 1024
        // wide, placed at x=128 and y=1024-128-32=864.
        logWindow.setSize(d.width-256,128);
        logWindow.setLocation(
          (d.width-logWindow.getSize().width)/2,
          d.height-logWindow.getSize().height-32);
        logWindow.setVisible(true);
      }
      catch (Exception e) {
        // Any failure, such as a headless environment, leaves window logging off.
        logWindow = null;
        logText = null;
        error("Cannot open window "+title+" to log to: default to console");
      }
    }
  }

  /** Output to file and text window
   */
  private static final void outputLog(String message) {
    // Each sink is checked separately, so a message can go to the window, the file, both, or
    // neither.
    if (logText != null) {
      logText.append(message+separator);
      logText.repaint();
    }
    if (logFile != null) {
      logFile.println(message);
      // Flushing every line keeps the log complete if the process dies.
      logFile.flush();
    }
  }

  /** Output a log message with a date and level header.
   */
  private static final synchronized void
      outputDatedLog(int level, String message) {
    // levelDesc is indexed by level, so level must be 0..5; a level outside that throws
    // ArrayIndexOutOfBoundsException. Synchronized because SimpleDateFormat is not thread-safe and
    // this keeps each dated line whole.
    String logLine = dateFormat.format(new Date())+levelDesc[level]+message;
    outputLog(logLine);
  }

  /** Output a level dependent alert
   */
  public static final void showLogAlert (int level, String message) {
    String title = null;
    // A level other than FATAL, ERROR or WARN shows a dialog with a null title and type 0, which
    // is ERROR_MESSAGE.
    int type = 0;
    switch (level) {
      case FATAL:
        title = "Fatal";
        type = JOptionPane.ERROR_MESSAGE;
        break;
      case ERROR:
        title = "Error";
        type = JOptionPane.WARNING_MESSAGE;
        break;
      case WARN:
        title = "Warning";
        type = JOptionPane.INFORMATION_MESSAGE;
        break;
    }
    // With a null parent the dialog is centred on screen and blocks the caller until dismissed.
    JOptionPane.showMessageDialog(null, message, title, type);
  }

  /** Output a log message.
   * Put a fixed date header onto the message.
   */
  private final static void log(int level, String message) {
    // Lower numbers are more severe, so a message passes when its level is at or below the current
    // level; NO_LOG (0) passes nothing from FATAL up.
    if (level <= logLevel) {
      if (level <= WARN && useGUI)
        showLogAlert(level, message);
      outputDatedLog(level, message);
    }
  }

  /** Print a message without date or level
   */
  public static final void println(String message) {
    outputLog(message);
  }

  /** Format the stack trace of a Throwable and output it
   */
  private static final void stackTrace(Throwable t, String desc, int level) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    // The header is logged at the given level without checking logLevel, as are the trace lines.
    outputDatedLog(level, desc);
    t.printStackTrace(pw);
    pw.flush();
    // Splitting on the separator with returnDelims false drops empty lines, and every character of
    // the separator counts as a delimiter.
    StringTokenizer st =
      new StringTokenizer(sw.toString(), separator, false);
    while (st.hasMoreTokens())
      outputDatedLog(level, st.nextToken());
  }  
  
  /** Output an exception to the log.
   * Only done if debugging is set.
   */
  public static final void println(Exception e) {
    // Exceptions are logged only in debugging mode, and then at INFO whatever the current log
    // level.
    if (!debugging)
      return;
    stackTrace(e, "Exception: "+e.getMessage(), INFO);
  }  

  /** Dump the stack to the log as DEBUG
   */
  public static final void dumpStack() {
    // A fresh Throwable captures the current call stack without anything being thrown.
    Throwable t = new Throwable();
    stackTrace(t, "Stack dump:", DEBUG);
  }  

  /** Log a fatal message.
   */
  public static final void fatal(String message) {
    int level = FATAL;
    String text = message;
    if (logLevel >= level) {
      if (useGUI)
        showLogAlert(level, message);
      outputDatedLog(level, message);
    }
  }

  /** Log an error message.
   */
  public static final void error(String message) {
    int level = ERROR;
    String text = message;
    if (logLevel >= level) {
      if (useGUI)
        showLogAlert(level, message);
      outputDatedLog(level, message);
    }
  }

  /** Log a warning message.
   */
  public static final void warn(String message) {
    int level = WARN;
    String text = message;
    if (logLevel >= level) {
      if (useGUI)
        showLogAlert(level, message);
      outputDatedLog(level, message);
    }
  }

  /** Log an informational message.
   */
  public static final void info(String message) {
    int level = INFO;
    String text = message;
    if (logLevel >= level) {
      outputDatedLog(level, message);
    }
  }

  /** Log a debug message.
   */
  public static final void debug(String message) {
    int level = DEBUG;
    String text = message;
    if (logLevel >= level) {
      outputDatedLog(level, message);
    }
  }

  /** Check a proposition.
   * Log an error if not true.
   * Provides the checked proposition as result.
   */
  public static final boolean check (boolean condition, String message) {
    if (!condition) {
      int level = ERROR;
      String text = message;
      if (logLevel >= level) {
        if (useGUI)
          showLogAlert(level, message);
        outputDatedLog(level, message);
      }
    }
    // Returning the condition lets callers write if (!check(x, msg)) to log and branch at once.
    return condition;
  }

  /** Set the debugging state
   */
  public static final void setDebugging(boolean aFlag) {
    debugging = aFlag;
  }

  /** Get the debugging state
   */
  public static final boolean getDebugging() {
    return debugging;
  }

  /** Set the detail in which to log
   */
  public static final void setLogLevel(int level) {
    // Any value outside FATAL..DEBUG, including NO_LOG itself, turns logging off rather than
    // clamping.
    if ((level >= FATAL) && (level <= DEBUG))
      logLevel = level;
    else
      logLevel = NO_LOG;
  }

  /** Get the logging level
   */
  public static final int getLogLevel() {
    return logLevel;
  }

  /** Set whether alerts show up in a dialog window
   */
  public static final void setUseGUI(boolean flag) {
    useGUI = flag;
  }

  /** Get whether alerts show up in a dialog window
   */
  public static final boolean getUseGUI() {
    return useGUI;
  }
}
