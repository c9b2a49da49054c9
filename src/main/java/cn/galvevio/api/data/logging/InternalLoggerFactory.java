package cn.galvevio.api.data.logging;

/**
 * Gives the {@link InternalLogger}s of the data layer. The default factory is
 * {@link Log4JLoggerFactory} when log4j is on the class path, else {@link JdkLoggerFactory}.
 */
public abstract class InternalLoggerFactory {

    private static final InternalLoggerFactory defaultFactory = newDefaultFactory();

    private static InternalLoggerFactory newDefaultFactory() {
        try {
            Class.forName("org.apache.log4j.Logger");
            return new Log4JLoggerFactory();
        } catch (ClassNotFoundException e) {
            return new JdkLoggerFactory();
        }
    }

    /**
     * A logger named after the class's fully qualified name.
     */
    public static InternalLogger getInstance(Class<?> clazz) {
        return getInstance(clazz.getName());
    }

    public static InternalLogger getInstance(String name) {
        return defaultFactory.newInstance(name);
    }

    public abstract InternalLogger newInstance(String name);
}
