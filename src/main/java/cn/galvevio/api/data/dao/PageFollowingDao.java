package cn.galvevio.api.data.dao;

import cn.galvevio.api.user.UserFriendShipCarrier;

import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;

/**
 * The pages a user follows, kept with the user (fromUid): one row per followed page with the
 * source app, the ip, the add time and the page type. Add times are taken in milliseconds and
 * given back in seconds. Failures reach the caller as DataAccessException.
 */
public interface PageFollowingDao {

    /**
     * @param type a page type, or 0 for every type
     * @return followed page to [type, add time (seconds)]
     */
    Map<Long, List<Long>> getAttentions(long fromUid, int type) throws DataAccessException;

    /**
     * @return false when the relation was there already
     */
    boolean addAttention(long fromUid, long toUid, int appId, String ip, long addTime, int type) throws DataAccessException;

    /**
     * toUids[i] is of type types[i].
     *
     * @return the number of relations added
     */
    int addAttention(long fromUid, long[] toUids, int appId, String ip, long addTime, int[] types) throws DataAccessException;

    /**
     * Every fromUid follows toUid; the rows go to each follower's shard.
     *
     * @return the number of relations added
     */
    int addAttentions(long[] fromUids, long toUid, int appId, String ip, long addTime, int type) throws DataAccessException;

    /**
     * @return the type of the followed page, or 0 when fromUid does not follow it
     */
    int getPageType(long fromUid, long toUid) throws DataAccessException;

    boolean delAttention(long fromUid, long toUid) throws DataAccessException;

    int delAttention(long fromUid, long[] toUids) throws DataAccessException;

    /**
     * Every fromUid stops following toUid.
     */
    int delAttention(long[] fromUids, long toUid) throws DataAccessException;

    /**
     * @return followed page of the type to its type
     */
    Map<Long, Integer> getFriends(long fromUid, int type) throws DataAccessException;

    /**
     * @return the followed pages with their source app and add time (seconds), newest first
     */
    UserFriendShipCarrier getFriendsPageAttributes(long fromUid) throws DataAccessException;

    /**
     * Sets the type of each followed page toUids[i] to types[i].
     *
     * @return the rows each change touched
     */
    int[] updateAttentions(long fromUid, List<Long> toUids, List<Integer> types) throws DataAccessException;
}
