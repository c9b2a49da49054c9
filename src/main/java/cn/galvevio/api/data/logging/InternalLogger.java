package cn.galvevio.api.data.logging;

/**
 * The logging facade of the data layer. A format holds <code>{}</code> anchors, filled by the
 * arguments in order; a {@link Throwable} as the last argument is logged as the cause.
 */
public interface InternalLogger {

    boolean isInfoEnabled();

    void warn(String format, Object... arguments);

    void error(String format, Object... arguments);

    /**
     * The cause may be null.
     */
    void log(InternalLogLevel level, String msg, Throwable t);

    void log(InternalLogLevel level, String format, Object... arguments);
}
