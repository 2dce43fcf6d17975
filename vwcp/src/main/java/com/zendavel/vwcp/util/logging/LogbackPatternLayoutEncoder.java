/*
 * Builds a pattern encoder bound to a logger context that writes UTF-8 text and is started on
 * construction, so an appender can use it without further setup.
 */
package com.zendavel.vwcp.util.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;

import java.nio.charset.StandardCharsets;

/**
 * Default settings for log format
 */
public class LogbackPatternLayoutEncoder
        extends PatternLayoutEncoder {

    public LogbackPatternLayoutEncoder(LoggerContext logger_context, String log_pattern) {
        setContext(logger_context);
        setPattern(log_pattern);
        setCharset(StandardCharsets.UTF_8);
        start();
    }

}
