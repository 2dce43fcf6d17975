/*
 * Builds a console appender that is configured and started on construction, so it can be attached
 * to a logger right away.
 */
package com.zendavel.vwcp.util.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;

/**
 * Default settings to output logs to console
 */
public class LogbackConsoleAppender
        extends ConsoleAppender<ILoggingEvent> {

    public LogbackConsoleAppender(LoggerContext logger_context) {
        // The default pattern prints only the bracketed level and the message, e.g. "[INFO] ready"
        // followed by a newline.
        this(logger_context, "[%level] %msg%n");
    }

    public LogbackConsoleAppender(LoggerContext logger_context, String log_pattern) {
        setContext(logger_context);
        setEncoder(new LogbackPatternLayoutEncoder(logger_context, log_pattern));
        setName("console");
        start();
    }

}
