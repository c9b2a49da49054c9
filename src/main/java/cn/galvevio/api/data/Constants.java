package cn.galvevio.api.data;

/**
 * Constants shared by the graph services.
 */
public class Constants {

    /**
     * The next cursor of the last page: there is no record after it.
     */
    public static final int CURSOR_NO_RECORD = 0;

    /**
     * The most uids a cached followers list holds.
     */
    public static final int MAX_FRIEND_CACHE_SIZE = 5000;

    /**
     * Milliseconds a social-graph read may take: the wait on its future, and the slow-call mark.
     */
    public static final int OP_SOCIAL_GRAPH = 500;

    /**
     * Milliseconds above which a feed-path read is logged as slow.
     */
    public static final int FEED_TIMEOUT = 200;
}
