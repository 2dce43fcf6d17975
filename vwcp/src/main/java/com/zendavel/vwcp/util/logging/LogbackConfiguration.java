package com.zendavel.vwcp.util.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configure logback by wrapping it in classes of our own
 */
public class LogbackConfiguration {

    /**
     * Configure logging in default way.
     *
     * @param log_dir where logs should be recorded
     * @param log_level lowest level of logs to report
     */
    public static void configure(String log_dir, Level log_level) {
        Logger slf4j_root = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // The root logger is a logback Logger only when slf4j is bound to logback. Otherwise
        // nothing is configured here and the only output is one line on stderr.
        if (slf4j_root instanceof ch.qos.logback.classic.Logger) {
            ch.qos.logback.classic.Logger logback_root = (ch.qos.logback.classic.Logger) slf4j_root;
            LoggerContext logback_context = logback_root.getLoggerContext();

            Appender<ILoggingEvent> console_appender = new LogbackConsoleAppender(logback_context);
            logback_root.addAppender(console_appender);

            Appender<ILoggingEvent> file_appender = new LogbackRollingFileAppender(logback_context, log_dir);
            logback_root.addAppender(file_appender);

            // The level is set after both appenders are attached, so the debug line below reaches
            // the console and the file when log_level allows debug.
            logback_root.setLevel(log_level);
            logback_root.debug("Log directroy='{}'; level='{}'", log_dir, log_level);

            // set specific log level for third-party libraries
            ch.qos.logback.classic.Logger grpc_logger = logback_context.getLogger("io.grpc");
            // io.grpc and io.netty report only WARN and above, whatever the root level is.
            grpc_logger.setLevel(Level.WARN);
            ch.qos.logback.classic.Logger netty_logger = logback_context.getLogger("io.netty");
            netty_logger.setLevel(Level.WARN);
        } else {
            System.err.println("slf4j does not bind to logback. No logs will be produced.");
        }
    }

}
