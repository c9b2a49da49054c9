// Stand-in for the maker's com.weibo.platform.commons.switcher.SwitcherManagerFactoryLoader: loads
// the one switcher manager factory of the process.
package com.weibo.platform.commons.switcher;

public final class SwitcherManagerFactoryLoader {

    private static final SwitcherManagerFactory FACTORY = new SwitcherManagerFactory();

    private SwitcherManagerFactoryLoader() {
    }

    public static SwitcherManagerFactory getSwitcherManagerFactory() {
        return FACTORY;
    }
}
