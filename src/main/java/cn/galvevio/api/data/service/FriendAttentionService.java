package cn.galvevio.api.data.service;

import cn.galvevio.api.user.UserAttentions;

import java.util.Set;

/**
 * A user's followings behind their caches (memcached list, Redis set) and the database.
 */
public interface FriendAttentionService {

    /**
     * The followings, newest first with add times in seconds; the invalid marker for uid &lt;= 0.
     */
    UserAttentions getFriends(long uid);

    /**
     * The followings read from the database only; null when the read fails.
     */
    UserAttentions doGetFriendAttentionFromStroage(long uid);

    int getFriendAttentionsCount(long uid);

    /**
     * @return those of touids that fromuid follows
     */
    Set<Long> checkFriends(long fromuid, long... touids);

    /**
     * @return those of touids that follow fromuid
     */
    Set<Long> checkFollowers(long fromuid, long... touids);

    /**
     * Drops the user's cached followings.
     */
    boolean clearCache(long uid);

    /**
     * Adds or removes toUids in the user's Redis set of followings.
     */
    boolean updateAttentionRedisCache(long fromUid, boolean isAdd, long addtime, long[] toUids);

    /**
     * Adds (at addtime, seconds) or removes toUids in the user's cached list of followings.
     */
    boolean updateAttentionMCCache(long fromUid, boolean isAdd, long addtime, long[] toUids);
}
