package cn.galvevio.api.data.dao;

import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.user.UserFriendShipCarrier;

import java.util.Map;

/**
 * Reads of a user's fans (followers) in SQL, kept with the followed user, newest first. Relation
 * attributes carry add times in seconds; the UserAttentions reads, like the fan rows of the
 * key-list store, give milliseconds.
 */
public interface FansDao {

    /**
     * @return whether fromUid follows toUid
     */
    boolean checkFan(long fromUid, long toUid);

    /**
     * @return follower to add time (seconds)
     */
    Map<Long, Long> getFollowers(long id);

    long[] getFollowers(long id, int startAt, int count);

    UserFriendShipCarrier getFans(long id, int startAt, int fetchCount);

    /**
     * The count earliest followers, earliest first.
     */
    long[] getFollowersForeMost(long id, int count);

    UserFriendShipCarrier getFansAttributes(long id);

    int getFollowersCount(long id);

    /**
     * The followers the user had at the time (milliseconds).
     */
    int queryFollowersCountAtGivenTimestamp(long user, long millisecondsTimestamp);

    /**
     * The relations of those of followers that follow id.
     */
    UserFriendShipCarrier getFollowers(long id, long[] followers);

    /**
     * The followers after the one at (cursor, userForFiltering): who followed before the time
     * cursor (milliseconds; null for now), or at it with a larger uid. lastAddtime is the add time
     * of the last one given, the cursor of the next page.
     */
    UserAttentions getFollowersByCursor(long user, Long cursor, int fetchCount, Long userForFiltering);

    /**
     * As getFollowersByCursor, with the cursor and lastAddtime in seconds.
     */
    UserAttentions getFollowersByPage(long uid, long cursor, int count, long filterUid);

    /**
     * At most count followers who followed after the time (milliseconds).
     */
    UserAttentions getFollowersByAddtime(long uid, long timestamp, int count);

    /**
     * The followers who followed from startTime to endTime (milliseconds), at most 5000.
     */
    UserAttentions getFollowersByTimes(long uid, long startTime, long endTime);

    UserAttentions getTheFirstFollowerst(long id);

    /**
     * @return the add time (milliseconds) of the limit-th follower, newest first; 0 when there is
     *         none
     */
    long getLimitFollowAddtime(long uid, int limit);
}
