// Stand-in for the maker's cn.galvevio.api.commons.util.ApiUtil: table hashing of uids for the
// sharded tables and a sleep that swallows interruption.
package cn.galvevio.api.commons.util;

public final class ApiUtil {

    private ApiUtil() {
    }

    /**
     * Table index 0..tableCount-1 of a uid: the CRC32 of its decimal text, modulo the count.
     */
    public static int getHash4split(long uid, int tableCount) {
        return (int) (Util.crc32(Long.toString(uid).getBytes()) % tableCount);
    }

    /**
     * The same index as {@link #getHash4split(long, int)} in lower-case hex, at least two digits
     * ("00".."7f" for 128 tables), the suffix of the table name.
     */
    public static String getAttentionHash(long uid, int tableCount) {
        String hex = Integer.toHexString(getHash4split(uid, tableCount));
        return hex.length() == 1 ? "0" + hex : hex;
    }

    public static void safeSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
