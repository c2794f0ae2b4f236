package com.fennovex;

import com.fennovex.net.POP3Proxy;
import com.fennovex.util.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Command-line only interface, for completely silent operation
 *
 */

public class ArmorConsole {
  /** Default port where the POP3 proxy listens */
  public static int proxyPort = 8110;
  
  /** Default port where the admin server listens */  
  public static int adminPort = 8109;

 /** Directory separator of the operating system - used to build pathnames */
  public static String slash = System.getProperty("file.separator");

  /** Directory containing configuration files */
  public static String confDir = "." + slash + "filters";
  
  /** Our configuration, read in from XML file */
  public static Context globalContext = null;
  
  /** Name resolver to black list servers */
  public static String dnsResolver = null;

  
  /**
   * Creates the FennoVex instance: reads configuration and opens the proxy
   * 
   * @param args Command line arguments entered by user
   */ 
  public ArmorConsole(String[] args) {
    // Window logging and the base level come from system properties: INFO with
    // com.fennovex.log=true, otherwise ERROR.
    String wLog = System.getProperty("com.fennovex.windowlog");
    if((wLog != null) && (wLog.equals("true")))
      Logger.setWindowLogging(true,"FennoVex");
    wLog = System.getProperty("com.fennovex.log");
    if((wLog != null) && (wLog.equals("true")))
      Logger.setLogLevel(Logger.INFO);
    else
      Logger.setLogLevel(Logger.ERROR);

    // Parsed after the properties so that the DEBUG level set by -debug overrides them, and before
    // readConf so that -conf and -dns take effect.
    parseCommandLine(args);
    // The banner checks the log level, so it appears only at INFO or above.
    showBanner();

    try {
      readConf();
      new POP3Proxy(globalContext);
    } catch(Exception exc) {
      Logger.error("Error starting up");
      Logger.println(exc);
    }
  } // ArmorConsole()

  /**
   * Parses command line and sets default values as necessary
   * 
   * @param args Command line arguments entered by user
   */
  private void parseCommandLine(String args[]) {
    if(args.length < 1)
      return;
    // -help is recognised only as the first argument, and it exits with status 1.
    if(args[0].equalsIgnoreCase("-help")) {
      showHelp();
      System.exit(1);
    }

    for(int ii = 0; ii < args.length; ii++) {
      // A switch that needs a value is ignored when it is the last argument; unknown arguments are
      // skipped silently.
      if(args[ii].equalsIgnoreCase("-pop") && (ii < (args.length -1))) {
        ii++;
        // A non-numeric port throws NumberFormatException here, outside the startup try block.
        proxyPort = Integer.parseInt(args[ii]);
      } else if(args[ii].equalsIgnoreCase("-admin") && (ii < (args.length -1))) {
        ii++;
        adminPort = Integer.parseInt(args[ii]);
      } else if(args[ii].equalsIgnoreCase("-conf") && (ii < (args.length -1))) {
        ii++;
        confDir = args[ii];
      } else if(args[ii].equalsIgnoreCase("-dns") && (ii < (args.length -1))) {
        ii++;
        dnsResolver = args[ii];
      } else if(args[ii].equalsIgnoreCase("-debug")) {
        Logger.setDebugging(true);
        Logger.setLogLevel(Logger.DEBUG);
      }
    } // for
  } //parseCommandLine()

  
  /**
   * Emits a fancy "Hello" message on startup
   */
  private void showBanner() {
    if(Logger.getLogLevel() >= Logger.INFO) {
      Logger.println("");
      Logger.println("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
      Logger.println("   *** FennoVex - version 1.3.1 - Copyright(c) J.Sample 2002 ***");
      Logger.println("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
      Logger.println("Portions are:");
      Logger.println("Copyright (c) 2000-2002 Alex Example (NanoXML-Lite)");
      Logger.println("Copyright (c) 1999 The Apache Software Foundation (Jakarta-RegExp)");
      Logger.println("Copyright (c) 1999 Chris Placeholder (FindServer class - modified)");    
      Logger.println("Copyright (c) 1998 Dana Specimen (POP3Client - modified)");    
      Logger.println("Copyright (c) Robin Testperson (MD5 class)");    
      Logger.println("");
    }
  } // showBanner()

  /**
   * Prints a summary of command line switches
   */
  private void showHelp() {
    Logger.println("Usage: java -cp FennoVex.jar com.fennovex.ArmorConsole [-pop portNo]");
    Logger.println("       [-admin portNo] [-conf conf-dir] [-debug]");
    Logger.println("");
    Logger.println("-pop    - Opens the POP3 proxy server at port portNo (default is 8110)");
    Logger.println("-admin  - Opens the admin server at port portNo (default is 8109)");
    Logger.println("-conf   - Sets the directory where configuration files are (default is './filters')");
    Logger.println("-dns    - Sets the name resolver for external verification (default is automatic)");
    Logger.println("-debug  - Activates extended logging");
  } // showHelp()

  
  /**
   * Reads global configuration from XML file
   * 
   * @throws FileNotFoundException Raised only if file can't be found at all
   * @throws IOException Raised in every other reading error
   */
  public final void readConf() throws FileNotFoundException, IOException {
      // confDir must be settled before this point; Account and BlackListCache also build their
      // paths from it.
      globalContext = new Context(confDir + slash + "default.xml");
      // A resolver given with -dns wins over the one in default.xml.
      if(dnsResolver == null)
        dnsResolver = globalContext.dns;
  } //readConf()

  /**
   * Main program entry point - just creates new instance
   * 
   * @param args As arguments from command line
   */ 
  public static void main(String[] args) {
      new ArmorConsole(args);
  } // main()
  
} // ArmorConsole
