/*
 * Sets up java.util.logging handlers for loggers reached through SLF4J's JDK 1.4 binding.
 * configure must run first, because it builds the shared static console and file handlers.
 * addHandlers then attaches those handlers to each logger it is given, and closeHandlers releases
 * them.
 */
package com.zendavel.vwcp.util.logging;

import java.nio.file.Paths;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.SimpleFormatter;

import org.slf4j.Logger;
import org.slf4j.impl.JDK14LoggerAdapter;

/**
 * Helper class used to achieve defining and configuring log level(s). Currently all logs are done in one file. 
 */
public class Slf4jJdk14LogConfiguration {
  private static String logDir;
  private static Level rootLevel;
  private static int handlerSize;
  private static ConsoleHandler consoleHandler;
  private static FileHandler fileHandler;

  /**
   * Reads VCPLUGIN_LOG_LEVEL without regard to case. If the variable is unset or holds an
   * unrecognised value, the level is INFO.
   */
  public static Level getRootLevel() {
	Level rootLevel = Level.INFO;
	if(System.getenv("VCPLUGIN_LOG_LEVEL") != null){
	  switch(System.getenv("VCPLUGIN_LOG_LEVEL").toUpperCase()){
		case "SEVERE": 
			rootLevel = Level.SEVERE; break;
		case "WARNING": 
			rootLevel = Level.WARNING; break;
		case "INFO": 
			rootLevel = Level.INFO; break;
		case "CONFIG":
			rootLevel = Level.CONFIG; break;
		case "FINE":
			rootLevel = Level.FINE; break;
		case "FINER":
			rootLevel = Level.FINER; break;
		case "FINEST":
			rootLevel = Level.FINEST; break;
		case "ALL":
			rootLevel = Level.ALL; break;
		case "OFF":
			rootLevel = Level.OFF; break;
		default:  break;
	  }
	}
	return rootLevel;
  }
	
  public static void configure(String logDir, Level rootLevel, int handlerSize) {
    Slf4jJdk14LogConfiguration.logDir = logDir;
    Slf4jJdk14LogConfiguration.rootLevel = rootLevel;
    Slf4jJdk14LogConfiguration.handlerSize = handlerSize;

    setConsoleHandler(rootLevel);
    setFileHandler(rootLevel, logDir);
  }

  /**
   * The handlers come from the static fields set by configure. If configure has not run, the
   * console handler is still null here.
   */
  public static void addHandlers(Logger facade) {
	if (!(facade instanceof JDK14LoggerAdapter)) {
	  System.err.println("slf4j does not bind to jdk14. No logs will be produced.");
	  return;
	}
		
	// add handlers
	java.util.logging.Logger logger = LogManager.getLogManager().getLogger(facade.getName());
	// This stops records from also passing through the parent loggers' handlers, which would print
	// them twice.
	logger.setUseParentHandlers(false);
    logger.addHandler(getConsoleHandler());
	// When the file handler could not be created, the logger gets console output only.
	if (getFileHandler() != null)
	  logger.addHandler(getFileHandler());
	logger.setLevel(rootLevel);
  }
  
  /**
   * Handlers that were never created are skipped.
   */
  public static void closeHandlers() {
	if(consoleHandler != null) {
	  consoleHandler.close();
	}

	if(fileHandler != null) {
	  fileHandler.close();
	}
  }
  
  private static void setConsoleHandler(Level level) {
    consoleHandler = new ConsoleHandler();
    consoleHandler.setLevel(level);
  }

  private static void setFileHandler(Level level, String logDir) {
    String fileName = Paths.get(logDir, "QVCP" + ".log").toString();
	try {
	  // Writes to QVCP.log in logDir, in append mode, rotating across two files of up to 52428800
	  // bytes (50 MiB) each.
	  fileHandler = new FileHandler(fileName, 52428800, 2, true);
	  fileHandler.setLevel(level);
	  fileHandler.setFormatter(new SimpleFormatter());
	} catch(Exception e) {
	  // If creation fails, the error is only printed and fileHandler keeps its previous value.
	  e.printStackTrace();
	}
  }
  
  private static ConsoleHandler getConsoleHandler() {
	return consoleHandler;
  }

  private static FileHandler getFileHandler() {
    return fileHandler;
  }
}
