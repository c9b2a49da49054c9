/*
 * Creates internal loggers that wrap a java.util.logging Logger fetched under the requested name.
 */
package cn.galvevio.api.data.logging;

import java.util.logging.Logger;

public class JdkLoggerFactory extends InternalLoggerFactory {
    @Override
    public InternalLogger newInstance(String name) {
        return new JdkLogger(Logger.getLogger(name));
    }
}
