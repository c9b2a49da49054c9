package cn.galvevio.api.data.dao;

import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.user.UserFriendShipCarrier;

import java.util.Map;

/**
 * The reads of {@link FansDao} offered to commerce callers, with no writes.
 */
public interface CommerceDao {

    boolean checkFan(long fromUid, long toUid);

    Map<Long, Long> getFollowers(long id);

    long[] getFollowers(long id, int startAt, int count);

    UserFriendShipCarrier getFans(long id, int startAt, int fetchCount);

    long[] getFollowersForeMost(long id, int count);

    UserFriendShipCarrier getFansAttributes(long id);

    int getFollowersCount(long id);

    int queryFollowersCountAtGivenTimestamp(long user, long millisecondsTimestamp);

    UserFriendShipCarrier getFollowers(long id, long[] followers);

    UserAttentions getFollowersByCursor(long user, Long cursor, int fetchCount, Long userForFiltering);

    UserAttentions getFollowersByPage(long uid, long cursor, int count, long filterUid);

    UserAttentions getFollowersByAddtime(long uid, long timestamp, int count);

    UserAttentions getFollowersByTimes(long uid, long startTime, long endTime);

    UserAttentions getTheFirstFollowerst(long id);

    long getLimitFollowAddtime(long uid, int limit);
}
