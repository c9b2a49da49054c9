// Stand-in for the maker's cn.galvevio.api.commons.util.IpConvert: dotted IPv4 text to a number.
package cn.galvevio.api.commons.util;

public final class IpConvert {

    private IpConvert() {
    }

    /**
     * "a.b.c.d" as the unsigned 32-bit number; null, empty or malformed text gives 0.
     */
    public static long ipToLong(String ip) {
        if (ip == null) {
            return 0L;
        }
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            return 0L;
        }
        long result = 0L;
        try {
            for (String part : parts) {
                int octet = Integer.parseInt(part);
                if (octet < 0 || octet > 255) {
                    return 0L;
                }
                result = (result << 8) | octet;
            }
        } catch (NumberFormatException e) {
            return 0L;
        }
        return result;
    }
}
