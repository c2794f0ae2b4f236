package com.fennovex.util;

import java.awt.BorderLayout;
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

/**
 * Logger class
 *
 * Use setLogFile(String) to set the logfile or pass null to return logging
 * to the standard output.
 *
 * The log methods provide different levels of logging:
 *
 *   Level   Method
 *
 *  0-off               no logging
 *  1-fatal fatal()
 *  2-error error()     the default
 *  3-warn  warn()
 *  4-info  info()      flow-of-execution
 *  5-debug debug()     internals
 *
 *  Setting a level, say warn, will automatically enable all lower levels of
 *  functionality - i.e. in this case we log warnings, errors as well as 
 *  fatal messages.  Setting the level to debug enables all of these log levels.
 *
 */

public class Logger {

  /** Disable logging */
  public static final int NO_LOG = 0;
  /** Fatal messages */
  public static final int FATAL = 1;
  /** Error messages; the default level */
  public static final int ERROR = 2;
  /** Warning messages */
  public static final int WARN = 3;
  /** Informational messages */
  public static final int INFO = 4;
  /** All available logging statements */
  public static final int DEBUG = 5;

  // The debugging on/off switch
  private static boolean debugging = false;

  // Main log_level control, as described by constants 0 - 5
  private static int logLevel = ERROR;
  
  // GUI mode on/off switch
  private static boolean useGUI = false;

  // Short descriptor presented in log lines
  static final String[] levelDesc = {                        "-| ",
                                                             "F| ",
                                                             "E| ",
                                                             "W| ",
                                                             "I| ",
                                                             "D| " };
  // Format used to prepend a date to each new log line                                                             
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("| dd/MM/yy HH:mm:ss.SSS |");
  

  // The console writer, never closed so that standard output stays open
  private static final PrintWriter console = new PrintWriter(System.out);

  // Our current log file - set to System.out by default
  private static PrintWriter logFile = console;
  
  // Our current log window - set to null by default
  private static TextArea logText = null;
  // Frame that hosts the logText
  private static Frame logWindow = null;

  /**
   * This separator is used both for window output and for splitting stack traces into lines.
   */
  private static String separator = System.getProperty("line.separator");


  
 /**
  * Sets the log file or returns logging to console
  *
  * @param filename Name of the file to log to
  */
 public static final void setLogFile(String filename) {
   // A file log replaces any log window, because outputLog prefers the window whenever it exists.
   if (logWindow != null) {
    logWindow.setVisible(false);
    logWindow.dispose();
    logWindow = null;
    logText = null;
  }
  // The writer that wraps System.out is not closed, so standard output stays open.
  if(logFile!=null && logFile!=console) logFile.close();
  try {
   if(filename!=null) {
    logFile = new PrintWriter(new FileWriter(filename));
   } else {
    logFile = console;
   }
   } catch (IOException ioe) {
    // Console output is restored before error() is called, so that error() has a place to write.
    logFile = console;
    error("Cannot open "+filename+" to log to: default to console");
   }
 }

 
 
  /**
   * Enables or disables logging to a window
   *
   * @param enable Whether to enable or disable
   * @param windowTitle Title of logging window
   */
   public static final void setWindowLogging(boolean enable, String windowTitle) {
    // Disabling only closes the window. Later output then goes to the console writer, which
    // outputLog takes up again.
    if (!enable && logWindow != null) {
     logWindow.setVisible(false);
     logWindow.dispose();
     logWindow = null;
     logText = null;
    }
    if (enable && logWindow == null) {
     // The file log is closed, unless it is the console, and set to null. When the window closes,
     // outputLog lazily falls back to the console.
     if (logFile != null)
     {
      if (logFile != console) logFile.close();
      logFile = null;
     }
    try
    {
     Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
     logWindow = new Frame();
     logWindow.setTitle("-= "+windowTitle+" =-");
     logWindow.addWindowListener(new WindowAdapter()
     {
       public void windowClosing(WindowEvent e)
       {
        Frame f = (Frame)e.getSource();
        f.setVisible(false);
        f.dispose();
        // Clearing both fields sends the info line below, and all later output, to the console.
        logWindow = null;
        logText = null; 
        info("Reset logging to console");
       }
      });
      
      logText = new TextArea();
      logText.setFont(new Font("Monospaced", Font.PLAIN, 10));
      logWindow.add(logText, BorderLayout.CENTER);
      logWindow.pack();
      // The window is 256 pixels narrower than the screen and 128 pixels tall. It is centred
      // horizontally and sits 32 pixels above the bottom edge.
      logWindow.setSize(screenDimension.width-256, 128);
      logWindow.setLocation((screenDimension.width-logWindow.getSize().width)/2,
                            (screenDimension.height-logWindow.getSize().height)-32);
      logWindow.setVisible(true);
     }
     catch (Exception e)
     {
      // On any failure, such as a headless environment, the window is dropped. logFile stays null
      // until outputLog takes up the console writer.
      logWindow = null; 
      logText = null;
      error("Cannot open window "+windowTitle+" to log to: default to console");
     }
    }
   }
 
 

 /**
  * outputs a log statement prepended by date and level, c.f. levelDesc
  */
 private static final void outputDatedLog(int level, String line) {
  // level must be 0-5 to index levelDesc. SimpleDateFormat is not thread-safe, and this call is
  // made outside the synchronized section.
  String datedLine = dateFormat.format(new Date())+levelDesc[level]+line;
  outputLog(datedLine);
 }

 
 /**
  * outputs a log statement to the appropriate stream
  */
 private static final synchronized void outputLog(String line) {
  // Synchronization keeps the choice between window and file consistent with the write that
  // follows.
  if (logText != null) {
   logText.append(line+separator);
   logText.repaint();
  } else {
   // logFile can be null after window logging was enabled and then closed.
   if(logFile==null) logFile = console;
   logFile.println(line);
   logFile.flush();
  }
 }
 
 
 /**
  * outputs an alert log statement using GUI alerts
  */
 public static final void showLogAlert(int level, String line) {
  String title = null;
  int messageType = 0;
  // Levels other than FATAL, ERROR and WARN show a dialog with a null title and message type 0,
  // which is JOptionPane.ERROR_MESSAGE.
  switch (level) {
   case FATAL: 
    title = "Fatal"; 
    messageType = JOptionPane.ERROR_MESSAGE;       
    break;
   case ERROR: 
    title = "Error"; 
    messageType = JOptionPane.WARNING_MESSAGE;       
    break;
   case WARN:
    title = "Warning"; 
    messageType = JOptionPane.INFORMATION_MESSAGE;       
    break;
  }
  // The dialog is modal and blocks the calling thread until the user dismisses it.
  JOptionPane.showMessageDialog(null, line, title, messageType);            
 }


 private static final void log(int level, String line) {
  // Messages are logged only up to the current level. NO_LOG (0) still admits a level-0 call.
  if (level <= logLevel) {
   if ((level <= WARN) && useGUI) {
    showLogAlert(level, line);            
   } 
   outputDatedLog(level, line);
  }
 }

 
  /**
   * Logs a line to the current log
   *
   * @param line The line of text to log
   */
 public static final void println(String line) {
  // This writes with no date or level prefix and no level check, so it is always output.
  outputLog(line);
 }
 


  private static final void stackTrace(Throwable t, String ex, int debugLevel) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    // The header is dated first. Each stack trace line then gets its own prefix.
    outputDatedLog(debugLevel, ex);
    t.printStackTrace(pw);
    pw.flush();
    // Splitting on every separator character drops empty lines from the trace.
    StringTokenizer st = new StringTokenizer(sw.toString(), separator, false);
    while (st.hasMoreTokens()) {
    	outputDatedLog(debugLevel, st.nextToken());
    }
  }
  
  
  /**
   * Dumps an exception stack trace to the log at info level.
   *
   * NOTE: we only log when debugging is set to true
   *
   * @param e the exception
   */
  public static final void println(Exception e) {
    //Only output an exception if we are debugging
    if (!debugging) return;
    // Exceptions are logged at INFO, so they need both debugging on and a level of at least INFO.
    stackTrace(e, "Exception: "+e.getMessage(), INFO);
  }
  
  
  /**
   * Dumps a fake stack to debug log.
   */
  public static final void dumpStack() {
   // Generate a fake stack trace
   Throwable t = new Throwable();
   // A new Throwable captures the caller's stack without anything being thrown.
   stackTrace(t, "Stack dump:", DEBUG);
  }
  
  
 /**
  * Logs a fatal message to the current log if logging level is above disable
  *
  * @param message The message to be logged
  */
 public static final void fatal(String message) {
  if (logLevel >= FATAL) {
   if (useGUI) { showLogAlert(FATAL, message); }            
   outputDatedLog(FATAL, message);
  }
 }


 /**   
  * Logs an error message to the current log if the logging level is at least error
  *
  * @param message The message to be logged
  */
 public static final void error(String message) {
  if (logLevel >= ERROR) {
   if (useGUI) { showLogAlert(ERROR, message); }            
   outputDatedLog(ERROR, message);
  }
 }


 /**   
  * Logs a warning message to the current log if the logging level is at least warn
  *
  * @param message The message to be logged
  */
 public static final void warn(String message) {
  if (logLevel >= WARN) {
   if (useGUI) { showLogAlert(WARN, message); }            
   outputDatedLog(WARN, message);
  }
 }

 
 /**   
  * Logs a message to the current log if the logging level is at least info
  * Use for general flow of execution and entry exit points of subroutines
  *
  * @param message The message to be logged
  */
 public static final void info(String message) {
  if (logLevel >= INFO) {
   outputDatedLog(INFO, message);
  }
 }


 /**   
  * Logs an debug message to the current log if the logging level is debug
  *
  * @param message The message to be logged
  */
 public static final void debug(String message) {
  if (logLevel >= DEBUG) {
   outputDatedLog(DEBUG, message);
  }
 }
 



  /**
   * Assert the condition provided - error log the message
   * if it is not met.
   *
   * @param condition A boolean to be evaluated. If this evaluates to false and the
   *                  logging level is at least error, the message will be logged.
   * @param message The error to be logged if the assertation fails and logging is turned on.
   * @return the condition
   */
  public static final boolean assert_(boolean condition, String message) {
    // Test if we have been asked to assert true, then assert it is
    if(condition!=true) {
    	// Condition failed, can we log
    	if (logLevel >= ERROR) {
       // This mirrors error() but still returns the condition, so it can be used inside an
       // expression.
       if (useGUI) { showLogAlert(ERROR, message); }            
       outputDatedLog(ERROR, message);
      }
    }
    return(condition);
  }
 
 /**
  * Turns on or off debugging - controls whether exceptions passed to
  * println(Exception) are logged.
  */
  public static final void setDebugging(boolean aFlag) { debugging = aFlag; }
  
  /** 
   * Returns whether debugging is on
   */
  public static final boolean getDebugging() { return(debugging); }
  
  /** 
   * Sets the log level; values outside FATAL..DEBUG disable logging
   */
  public static final void setLogLevel(int level) { 
    // Out-of-range values, including 0, turn logging off instead of being clamped.
    if(level>=FATAL && level<=DEBUG) {
      logLevel = level; 
    } else {
      logLevel = NO_LOG;
    }
  }

  /** 
   * Returns the log level 
   */
  public static final int getLogLevel() { return(logLevel); }
  
  /** 
   * Sets whether to use logging windows and alerts
   */
  public static final void setUseGUI(boolean enable) { useGUI = enable; }

  /** 
   * Returns whether logging windows and alerts in use 
   */
  public static final boolean getUseGUI() { return(useGUI); }

}
