/*
 * Builds a file appender that writes to a fixed file in the given directory and rolls it daily
 * through a nested time-based policy, with everything configured and started in the constructors.
 */
package com.zendavel.vwcp.util.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import java.nio.file.Paths;

/**
 * Default settings for writing logs to files with rolling
 */
public class LogbackRollingFileAppender
        extends RollingFileAppender<ILoggingEvent> {

    public LogbackRollingFileAppender(LoggerContext logger_context, String log_dir) {
        this(logger_context, log_dir, "%d{HH:mm:ss.SSS} [%level][%thread][%logger{1}] %msg%n");
    }

    public LogbackRollingFileAppender(LoggerContext logger_context, String log_dir, String log_pattern) {
        String log_file = Paths.get(log_dir, "QVCP.log").toString();
        // The %d{yyyyMMdd} token makes the policy roll once per day and name each archive by its
        // eight-digit date in the same directory.
        String log_file_pattern = Paths.get(log_dir, "%d{yyyyMMdd}.log").toString();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(logger_context);
        encoder.setPattern(log_pattern);
        encoder.start();

        setContext(logger_context);
        setName("file");
        setEncoder(new LogbackPatternLayoutEncoder(logger_context, log_pattern));
        setAppend(true);
        setFile(log_file);
        // The policy takes this appender as its parent and is set before start(), so the appender
        // starts with its rolling policy in place.
        setRollingPolicy(new Policy(logger_context, this, log_file_pattern));
        start();
    }

    private static class Policy
            extends TimeBasedRollingPolicy<ILoggingEvent> {

        public Policy(LoggerContext logger_context, FileAppender<?> parent, String file_name_pattern) {
            setContext(logger_context);
            setParent(parent);
            setFileNamePattern(file_name_pattern);
            // keep daily log files for 90 days
            setMaxHistory(90);
            // The policy is started here, before the parent appender's own start().
            start();
        }

    }

}
