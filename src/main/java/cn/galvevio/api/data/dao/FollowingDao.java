package cn.galvevio.api.data.dao;

import cn.galvevio.api.user.UserFriendShipCarrier;

import java.util.Map;

import org.springframework.dao.DataAccessException;

/**
 * Follow relations in SQL, kept with the follower (fromUid): one row per followed uid with the
 * source app, the ip and the add time. Add times are taken in milliseconds and given back in
 * seconds. Failures reach the caller as DataAccessException.
 */
public interface FollowingDao {

    /**
     * @return false when the relation was there already
     */
    boolean addAttention(long fromUid, long toUid, int appId, String ip, long addTime) throws DataAccessException;

    /**
     * @return the number of relations added
     */
    int addAttentions(long fromUid, long[] toUids, int appId, String ip, long addTime) throws DataAccessException;

    /**
     * Every fromUid follows toUid; the rows go to each follower's shard, and each shard's write is
     * carried through even when the thread is interrupted.
     *
     * @return the number of relations added
     */
    int addAttentionsUninterruptibly(long[] fromUids, long toUid, int appId, String ip, long addTime) throws DataAccessException;

    boolean delAttention(long fromUid, long toUid) throws DataAccessException;

    int delAttentions(long fromUid, long[] toUids) throws DataAccessException;

    /**
     * Every fromUid stops following toUid.
     */
    int delAttentionsUninterruptibly(long[] fromUids, long toUid) throws DataAccessException;

    /**
     * @return followed uid to add time (seconds)
     */
    Map<Long, Long> getAttentions(long fromUid) throws DataAccessException;

    int getAttentionsCount(long fromUid) throws DataAccessException;

    /**
     * @return whether fromUid follows toUid
     */
    Boolean checkFriend(long fromUid, long toUid) throws DataAccessException;

    /**
     * The relations of fromUid with those of toUids it follows, in the order of toUids.
     */
    UserFriendShipCarrier getFollowings(long fromUid, long[] toUids) throws DataAccessException;

    /**
     * The relations of fromUid with those of toUids it follows, by add time (newest first when
     * desc).
     */
    UserFriendShipCarrier getFollowingsOrderByTime(long fromUid, long[] toUids, boolean desc) throws DataAccessException;

    /**
     * All relations of fromUid, newest first.
     */
    UserFriendShipCarrier getFriendsAttributes(long fromUid) throws DataAccessException;
}
