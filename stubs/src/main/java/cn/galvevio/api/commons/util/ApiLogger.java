// Stand-in for the maker's cn.galvevio.api.commons.util.ApiLogger (its static logging facade);
// hands every call on to log4j, logger "api".
package cn.galvevio.api.commons.util;

import org.apache.log4j.Logger;

public final class ApiLogger {

    private static final Logger LOG = Logger.getLogger("api");

    private ApiLogger() {
    }

    public static boolean isDebugEnabled() {
        return LOG.isDebugEnabled();
    }

    public static void debug(Object msg) {
        LOG.debug(msg);
    }

    /**
     * The second argument names where the message comes from.
     */
    public static void debug(Object msg, String origin, Throwable t) {
        LOG.debug(origin + ": " + msg, t);
    }

    public static void info(Object msg) {
        LOG.info(msg);
    }

    public static void warn(Object msg) {
        LOG.warn(msg);
    }

    public static void warn(Object msg, Throwable t) {
        LOG.warn(msg, t);
    }

    public static void error(Object msg) {
        if (msg instanceof Throwable) {
            LOG.error(((Throwable) msg).getMessage(), (Throwable) msg);
        } else {
            LOG.error(msg);
        }
    }

    public static void error(Object msg, Throwable t) {
        LOG.error(msg, t);
    }
}
