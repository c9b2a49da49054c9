/*
 * Backs InternalLogger with a log4j Logger; toLevel maps each level to its log4j namesake for both
 * the enabled check and the write.
 */
package cn.galvevio.api.data.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * {@link InternalLogger} over log4j 1.2, level for level.
 */
public class Log4JLogger extends AbstractInternalLogger {

    private final Logger logger;

    public Log4JLogger(Logger logger) {
        this.logger = logger;
    }

    private static Level toLevel(InternalLogLevel level) {
        switch (level) {
        case TRACE:
            return Level.TRACE;
        case DEBUG:
            return Level.DEBUG;
        case INFO:
            return Level.INFO;
        case WARN:
            return Level.WARN;
        // ERROR and any level not listed above fall here.
        default:
            return Level.ERROR;
        }
    }

    @Override
    protected boolean isEnabled(InternalLogLevel level) {
        // isEnabledFor asks log4j whether the mapped level passes the logger's effective
        // threshold.
        return this.logger.isEnabledFor(toLevel(level));
    }

    @Override
    public void log(InternalLogLevel level, String msg, Throwable t) {
        this.logger.log(toLevel(level), msg, t);
    }
}
