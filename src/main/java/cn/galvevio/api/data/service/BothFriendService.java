package cn.galvevio.api.data.service;

import cn.galvevio.api.user.UserAttentions;

import java.util.Set;

/**
 * Mutual follows: each user's list of the uids it follows that follow it back, in the database and
 * its cache.
 */
public interface BothFriendService {

    /**
     * The list, newest first, add times in seconds; null when it cannot be read.
     */
    UserAttentions getBothFriendList(long uid);

    int getBothFriendCount(long uid);

    boolean checkBothFriend(long uidA, long uidB);

    boolean checkBothFriendFromDB(long fromUid, long toUid);

    Set<Long> checkBothFriendsFromDB(long fromUid, long[] toUids);

    /**
     * Makes fromUid and each of toUids mutual friends, in both users' lists.
     *
     * @param addTime milliseconds
     */
    int addBothFriendList(long fromUid, long[] toUids, long addTime);

    /**
     * Ends the mutual follow of fromUid and each of toUids, in both users' lists.
     */
    int delBothFriendList(long fromUid, long[] toUids);

    /**
     * Adds toUids to fromUid's list only.
     *
     * @param addTime milliseconds
     */
    int addBothFriendListSingle(long fromUid, long[] toUids, long addTime);

    /**
     * Removes toUids from fromUid's list only.
     */
    int delBothFriendListSingle(long fromUid, long[] toUids);

    /**
     * Adds (at addtime, seconds) or removes uids in the cached list of uid.
     */
    boolean updateMC(long uid, long[] uids, long addtime, boolean isAdd);

    String getBothFriendRelation(long fromUid, long toUid);

    boolean updateBothFriendRelation(long fromUid, long toUid, String relation);

    boolean deleteBothFriendRelationCache(long fromUid, long toUid);
}
