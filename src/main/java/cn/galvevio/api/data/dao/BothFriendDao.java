package cn.galvevio.api.data.dao;

import cn.galvevio.api.user.UserAttentions;

import java.util.Set;

/**
 * Mutual follows in SQL: the rows of one uid are the uids it follows that follow it back.
 */
public interface BothFriendDao {

    /**
     * Newest first, add times in seconds.
     */
    UserAttentions getBothFriends(long fromUid);

    /**
     * @param addTime milliseconds; 0 for now
     */
    int addBothFriends(long fromUid, long[] toUids, long addTime);

    /**
     * @param addTimes per uid, in seconds or milliseconds; 0 for now
     */
    int addBothFriendsWithTime(long fromUid, long[] toUids, long[] addTimes);

    int delBothFriends(long fromUid, long[] toUids);

    String getBothFriendRelation(long fromUid, long toUid);

    boolean updateBothFriendRelation(long fromUid, long toUid, String relation);

    Set<Long> checkBothFriendsInDB(long fromUid, long[] toUids);
}
