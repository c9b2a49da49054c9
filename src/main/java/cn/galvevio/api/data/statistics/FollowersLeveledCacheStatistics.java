package cn.galvevio.api.data.statistics;

/**
 * Reads and misses of the followers caches.
 */
public class FollowersLeveledCacheStatistics extends FriendsLeveledCacheStatistics {

    public FollowersLeveledCacheStatistics(String name) {
        super(name);
    }
}
