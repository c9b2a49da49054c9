/*
 * Decides how InternalSwitch instances are made: every static getInstance overload delegates to
 * whichever factory is the current default. A GraphSwitchFactory is installed during class
 * initialization and stays the default until setDefaultFactory replaces it.
 */
package cn.galvevio.api.data.switching;

import com.weibo.graph.util.GenericUtil;

/**
 * 如果修改可以改变实例生产方式
 * <code>defaultFactory</code>改变后不会影响已经创建的实例
 * 
 */
public abstract class InternalSwitchFactory {

    /**
     * Volatile so that a factory installed by setDefaultFactory on one thread is used by later
     * getInstance calls on other threads.
     */
    private static volatile InternalSwitchFactory defaultFactory = null;

    static {
        final InternalSwitchFactory f = new GraphSwitchFactory(); //default 创建方式
        defaultFactory = f;
    }

    public static InternalSwitchFactory getDefaultFactory() {
        return defaultFactory;
    }

    public static void setDefaultFactory(InternalSwitchFactory defaultFactory) {
        InternalSwitchFactory.defaultFactory = GenericUtil
                .checkNotNull(defaultFactory);
    }

    /**
     * Keys the switch by the class's fully qualified name; for example, String.class is requested
     * as java.lang.String. The overloads without a flag always start the switch disabled.
     */
    public static InternalSwitch getInstance(Class<?> clazz) {
        return getInstance(clazz.getName());
    }

    public static InternalSwitch getInstance(String name) {
        return getDefaultFactory().newInstance(name, false);
    }

    public static InternalSwitch getInstance(Class<?> clazz,
            boolean isDefaultEnabled) {
        return getInstance(clazz.getName(), isDefaultEnabled);
    }

    public static InternalSwitch getInstance(String name, boolean isDefaultEnabled) {
        return getDefaultFactory().newInstance(name, isDefaultEnabled);
    }

    public abstract InternalSwitch newInstance(
        String name, boolean isDefaultEnabled);

}
