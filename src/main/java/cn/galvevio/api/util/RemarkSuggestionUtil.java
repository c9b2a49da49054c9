package cn.galvevio.api.util;

/**
 * Cache keys of the remark suggestions.
 */
public class RemarkSuggestionUtil {

    /**
     * The keys uid + suffix, in the order of uids; null for a null or empty uids.
     */
    public static String[] getCacheMultiKey(long[] uids, String suffix) {
        return FriendAttentionUtil.getCacheMultiKey(uids, suffix);
    }
}
