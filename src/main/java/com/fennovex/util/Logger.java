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
 * A simple leveled logger writing to the console, a file or a window.
 */
public class Logger {
    /**
     * No logging
     */
    public static final int NO_LOG = 0;
    /**
     * Fatal messages
     */
    public static final int FATAL = 1;
    /**
     * Error messages
     */
    public static final int ERROR = 2;
    /**
     * Warning messages
     */
    public static final int WARN = 3;
    /**
     * Informational messages
     */
    public static final int INFO = 4;
    /**
     * Debugging messages
     */
    public static final int DEBUG = 5;

    // Debugging print
    private static boolean debugging = false;
    // Log to GUI windows
    private static boolean useGUI = false;
    // Default output ERROR
    private static int logLevel = Logger.ERROR;
    //Strings for level descriptions
    static final String[] levelDesc = {
        "-| ",
        "F| ",
        "E| ",
        "W| ",
        "I| ",
        "D| ",
    };

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("| dd/MM/yy HH:mm:ss.SSS |");
    private static String separator = System.getProperty("line.separator");

    // Default Console output, never closed so that standard output stays open
    private static final PrintWriter console = new PrintWriter(System.out);
    protected static PrintWriter logFile = console;
    // Assume no TextArea for logging to
    protected static TextArea logText = null;
    // Assume no Window for logging to
    protected static Frame logWindow = null;

    /**
     * Set the file to log to using a filename.
     *
     * @param fileName the new logging output. If null, no log output is
     * generated; if empty or the log file could not be opened, output goes to console.
     */
    public static final void setLogFile(String fileName) {
        // Closes the previous writer, unless it is the console one.
        if (logFile != null && logFile != console) {
            logFile.close();
        }

        // Null turns off file and console output; a window can still receive messages.
        if (fileName == null) {
            logFile = null;
            return;
        }

        try {
            if (fileName.length() != 0) {
                logFile = new PrintWriter(new
                                          FileWriter(fileName));
            }
            else {
                logFile = console;
            }
        }
        catch (IOException exc) {
            // Returns to the console before logging the failure, so the error message is not lost.
            logFile = console;
            error(new StringBuffer("Cannot open ").append(fileName).append(" to log to: default to console").toString());
        }

    }

    /**
     * Set the output be written to a windows
     *
     * @param flag the new flag indicating if output should be written to a
     *   window UI.
     */
    public static final void setWindowLogging(boolean flag, String title) {
        // Turning logging off disposes the window and clears the text area so outputLog stops
        // writing to it.
        if (!flag && logWindow != null) {
            logWindow.setVisible(false);
            logWindow.dispose();
            logWindow = null;
            logText = null;
        }

        if (flag && logWindow == null) {
            try {
                Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
                logWindow = new Frame();
                logWindow.setTitle(new StringBuffer("-= ").append(title).append(" =-").toString());
                logWindow.addWindowListener(new WindowAdapter() {
                    // Closing the window by hand drops it from logging and leaves the other
                    // outputs as they were.
                    public void windowClosing(java.awt.event.WindowEvent evt) {
                        Frame f = (Frame) evt.getSource();
                        f.setVisible(false);
                        f.dispose();
                        logWindow = null;
                        logText = null;
                        info("Reset logging to console");
                    }
                });
                logText = new TextArea();
                logText.setFont(new Font("Monospaced", Font.PLAIN, 10));
                logWindow.add(logText, BorderLayout.CENTER);
                logWindow.pack();
                // Spans the screen width less 256 pixels, 128 pixels tall, centred and 32 pixels
                // above the bottom edge.
                logWindow.setSize(d.width - 256, 128);
                logWindow.setLocation((d.width - logWindow.getSize().width) / 2, (d.height - logWindow.getSize().height) - 32);
                logWindow.setVisible(true);
            }
            catch (Exception exc) {
                logWindow = null;
                logText = null;
                error(new StringBuffer("Cannot open window ").append(title).append(" to log to: default to console").toString());
            }
        }
    }


    /**
     * Writes to every active output; both may be null, in which case the message is dropped.
     */
    private static final void outputLog(String message) {
        if (logText != null) {
            logText.append(new StringBuffer(String.valueOf(message)).append(separator).toString());
            logText.repaint();
        }
        if (logFile != null) {
            logFile.println(message);
            logFile.flush();
        }
    }

    /**
     * Synchronized so lines from different threads do not interleave; the shared SimpleDateFormat
     * also relies on this.
     */
    private static final synchronized void outputDatedLog(int level, String message) {
        // Level indexes levelDesc, so it must be in 0..5.
        String logLine = new StringBuffer(dateFormat.format(new Date())).append(levelDesc[level]).append(message).toString();
        Logger.outputLog(logLine);
    }

    /**
     * Only FATAL, ERROR and WARN set a title and type; other values show an untitled dialog with
     * OK_OPTION as the type.
     */
    public static final void showLogAlert(int alert, String message) {
        String title = null;
        int type = JOptionPane.OK_OPTION;
        switch (alert) {
        case Logger.FATAL:
            title = "Fatal";
            type = JOptionPane.ERROR_MESSAGE;
            break;
        case Logger.ERROR:
            title = "Error";
            type = JOptionPane.WARNING_MESSAGE;
            break;
        case Logger.WARN:
            title = "Warning";
            type = JOptionPane.INFORMATION_MESSAGE;
            break;
        }
        JOptionPane.showMessageDialog(null, message, title, type);
    }

    private static final void log(int level, String message) {
        // Lower numbers are more severe, so a level passes when it is at or below the threshold;
        // NO_LOG passes nothing above 0.
        if (level <= logLevel) {
            // Dialogs block until dismissed and appear only for WARN or worse with useGUI set.
            if (level <= WARN && useGUI) {
                showLogAlert(level, message);
            }
            outputDatedLog(level, message);
        }
    }


    /**
     * Write an undated line to the log outputs
     */
    public static final void println(String message) {
        outputLog(message);
    }

    private static final void stackTrace(Throwable t, String desc, int level) {
        // Like any other line, a trace is written only when its level passes.
        if (level > logLevel) {
            return;
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        outputDatedLog(level, desc);
        t.printStackTrace(pw);
        pw.flush();
        // Each trace line gets its own date and level prefix; empty lines vanish because the
        // tokenizer skips empty tokens.
        for (StringTokenizer st = new StringTokenizer(sw.toString(), separator, false); st.hasMoreTokens(); ) {
            outputDatedLog(level, st.nextToken());
        }
    }


    /**
     * Do a stack track for an exception, just like e.printStackTrace()
     */
    public static final void println(Exception e) {
        // Stack traces are only logged with debugging on, and then only if INFO passes the level.
        if (!debugging) {
            return;
        }
        stackTrace(e, new StringBuffer("Exception: ").append(e.getMessage()).toString(), INFO);
    }

    /**
     * Log a stack dump of the current call
     */
    public static final void dumpStack() {
        Throwable t = new Throwable();
        stackTrace(t, "Stack dump:", DEBUG);
    }


    public static final void fatal(String message) {
        log(FATAL, message);
    }

    public static final void error(String message) {
        log(ERROR, message);
    }

    public static final void warn(String message) {
        log(WARN, message);
    }

    public static final void info(String message) {
        log(INFO, message);
    }

    public static final void debug(String message) {
        log(DEBUG, message);
    }

    /**
     * Logs at ERROR when the condition is false and returns it unchanged, so it can be used
     * inline.
     */
    public static final boolean check(boolean b, String message) {
        if (b == false) {
            log(ERROR, message);
        }
        return b;
    }

    /**
     * Set the debuging output. If set, more detailed output is generated.
     *
     * @param aFlag the new flag indicating if debugging should occur
     */
    public static final void setDebugging(boolean aFlag) {
        debugging = aFlag;
    }

    /**
     * Get the debugging output flag.
     *
     * @return boolean flag indicating debugging output
     */
    public static final boolean getDebugging() {
        return debugging;
    }
    /**
     * set log level
     * @param level the new log level; out of range values disable logging
     */
    public static final void setLogLevel(int level) {
        if (FATAL <= level && level <= DEBUG) {
            logLevel = level;
        }
        else {
            logLevel = NO_LOG;
        }
    }

    /**
     * get log level
     * @return the current log level
     */
    public static final int getLogLevel() {
        return logLevel;
    }


    /**
     * Set the usage of GUI feedback.
     *
     * @param flag true to enable GUI use
     */
    public static final void setUseGUI(boolean flag) {
        useGUI = flag;
    }

    /**
     * Get the flag for using GUI.
     *
     * @return boolean flag indicating if the GUI is used
     */
    public static final boolean getUseGUI() {
        return useGUI;
    }

}
