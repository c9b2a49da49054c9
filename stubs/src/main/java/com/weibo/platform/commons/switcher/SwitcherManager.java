// Stand-in for the maker's com.weibo.platform.commons.switcher.SwitcherManager: an in-memory
// registry of switchers by name.
package com.weibo.platform.commons.switcher;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SwitcherManager {

    private final ConcurrentMap<String, Switcher> switchers = new ConcurrentHashMap<String, Switcher>();

    /**
     * Registers a switcher in the given state; a name registered before keeps its switcher.
     */
    public Switcher registerSwitcher(String name, boolean open) {
        return switchers.computeIfAbsent(name, key -> new Switcher(open));
    }
}
