// Stand-in for the maker's com.weibo.platform.commons.switcher.Switcher: a named on/off switch.
package com.weibo.platform.commons.switcher;

import java.util.concurrent.atomic.AtomicBoolean;

public class Switcher {

    private final AtomicBoolean open;

    Switcher(boolean open) {
        this.open = new AtomicBoolean(open);
    }

    public boolean isOpen() {
        return open.get();
    }

    public boolean isClose() {
        return !open.get();
    }
}
