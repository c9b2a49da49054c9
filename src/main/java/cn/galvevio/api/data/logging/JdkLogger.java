/*
 * Backs InternalLogger with a java.util.logging Logger, mapping each level through toLevel for
 * both the enabled check and the write.
 */
package cn.galvevio.api.data.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link InternalLogger} over java.util.logging: TRACE is FINEST, DEBUG is FINE, WARN is WARNING and
 * ERROR is SEVERE.
 */
public class JdkLogger extends AbstractInternalLogger {

    private final Logger logger;

    public JdkLogger(Logger logger) {
        this.logger = logger;
    }

    private static Level toLevel(InternalLogLevel level) {
        switch (level) {
        case TRACE:
            return Level.FINEST;
        case DEBUG:
            return Level.FINE;
        case INFO:
            return Level.INFO;
        case WARN:
            return Level.WARNING;
        // ERROR and any level not listed above fall here, so they log at SEVERE.
        default:
            return Level.SEVERE;
        }
    }

    @Override
    protected boolean isEnabled(InternalLogLevel level) {
        return this.logger.isLoggable(toLevel(level));
    }

    @Override
    public void log(InternalLogLevel level, String msg, Throwable t) {
        // No level check happens here; java.util.logging itself drops the record when the logger
        // is not loggable at the mapped level.
        this.logger.log(toLevel(level), msg, t);
    }
}
