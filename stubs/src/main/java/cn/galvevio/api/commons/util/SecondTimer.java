// Stand-in for the maker's cn.galvevio.api.commons.util.SecondTimer: the current time.
package cn.galvevio.api.commons.util;

public final class SecondTimer {

    private SecondTimer() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static int currentTimeSeconds() {
        return (int) (System.currentTimeMillis() / 1000L);
    }
}
