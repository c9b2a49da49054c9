/*
 * Gives the level shortcuts of InternalLogger by turning each one into a level check, SLF4J
 * formatting and one call to the subclass's log with a message and a cause.
 */
package cn.galvevio.api.data.logging;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * Fills the formats and routes every level through {@link #log(InternalLogLevel, String, Throwable)},
 * which the backed loggers implement.
 */
public abstract class AbstractInternalLogger implements InternalLogger {

    protected abstract boolean isEnabled(InternalLogLevel level);

    @Override
    public boolean isInfoEnabled() {
        return isEnabled(InternalLogLevel.INFO);
    }

    @Override
    public void warn(String format, Object... arguments) {
        log(InternalLogLevel.WARN, format, arguments);
    }

    @Override
    public void error(String format, Object... arguments) {
        log(InternalLogLevel.ERROR, format, arguments);
    }

    @Override
    public void log(InternalLogLevel level, String format, Object... arguments) {
        // The check comes first so a disabled level costs no formatting. arrayFormat fills each {}
        // in order and takes a trailing Throwable out as the cause.
        if (isEnabled(level)) {
            FormattingTuple tuple = MessageFormatter.arrayFormat(format, arguments);
            log(level, tuple.getMessage(), tuple.getThrowable());
        }
    }
}
