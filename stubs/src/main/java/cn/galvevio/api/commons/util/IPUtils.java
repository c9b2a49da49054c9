// Stand-in for the maker's cn.galvevio.api.commons.util.IPUtils: dotted IPv4 text to an int.
package cn.galvevio.api.commons.util;

public final class IPUtils {

    private IPUtils() {
    }

    /**
     * The 32 bits of "a.b.c.d" as an int (addresses from 128.0.0.0 up are negative).
     */
    public static int ipToInt(String ip) {
        return (int) IpConvert.ipToLong(ip);
    }
}
