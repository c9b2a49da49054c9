/*
 * Creates internal loggers that wrap an org.apache.log4j Logger fetched under the requested name.
 */
package cn.galvevio.api.data.logging;

import org.apache.log4j.Logger;

public class Log4JLoggerFactory extends InternalLoggerFactory {
    @Override
    public InternalLogger newInstance(String name) {
        return new Log4JLogger(Logger.getLogger(name));
    }
}
