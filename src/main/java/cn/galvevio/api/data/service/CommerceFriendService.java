package cn.galvevio.api.data.service;

import cn.galvevio.api.data.model.AttentionResult;
import cn.galvevio.api.user.UserAttentions;

/**
 * Reads of a user's followers for commerce callers: totals from the counter service, lists from
 * memcache or the fan rows of the key-list store, follow times in milliseconds.
 */
public interface CommerceFriendService {

    /**
     * A page of count followers from position cursor, newest first.
     */
    AttentionResult<long[]> getFollowers(long uid, int cursor, int count);

    /**
     * As getAllFollowersByCursor, with the cursor and lastAddtime in seconds.
     */
    @Deprecated
    UserAttentions getAllFollowersByPage(long uid, long cursor, int count, long filterUid);

    /**
     * The followers after the one at (cursor, userForFiltering): who followed before the time
     * cursor (null for now), or at it with a larger uid. lastAddtime is the cursor of the next page.
     */
    UserAttentions getAllFollowersByCursor(long user, Long cursor, int fetchCount, Long userForFiltering);

    /**
     * @return the follower count, 0 if unknown, or -1 if the counter could not be read
     */
    int getFollowersCount(long uid);

    /**
     * @return the follow time of the limit-th follower, newest first; 0 when there is none
     */
    long getLimitFollowAddtime(long uid, int limit);

    UserAttentions getFollowersByTimes(long id, long startTime, long endTime);

    /**
     * The follow time of the earliest follower, as the only add time.
     */
    UserAttentions getFirstFollower(long id);

    /**
     * At most count (up to 10000) followers who followed after oldTime and up to newTime.
     */
    UserAttentions getFollowBetweenAddtimes(long uid, long newTime, long oldTime, int count);
}
