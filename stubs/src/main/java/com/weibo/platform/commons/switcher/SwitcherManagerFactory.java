// Stand-in for the maker's com.weibo.platform.commons.switcher.SwitcherManagerFactory: gives the
// process's switcher registry.
package com.weibo.platform.commons.switcher;

public class SwitcherManagerFactory {

    private final SwitcherManager switcherManager = new SwitcherManager();

    public SwitcherManager getSwitcherManager() {
        return switcherManager;
    }
}
