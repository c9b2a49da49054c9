// Stand-in for the maker's cn.galvevio.api.commons.util.SystemTimer: the current time.
package cn.galvevio.api.commons.util;

public final class SystemTimer {

    private SystemTimer() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
