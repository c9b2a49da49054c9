package cn.galvevio.api.data.service;

import cn.galvevio.api.data.model.AttentionResult;
import cn.galvevio.api.user.UserAttentions;

import java.util.Set;

/**
 * A user's follow graph: followings, followers, mutual follows, mutes, secret follows and remarks.
 */
public interface FriendService {

    /**
     * @return the uids fromuid follows, with fromuid appended last when includeFrom is set.
     */
    long[] getFriendUids(long fromuid, boolean includeFrom);

    /**
     * @return the uids of touids that fromuid follows.
     */
    Set<Long> checkFriends(long fromuid, Set<Long> touids);

    /**
     * @return a page of the followings merged with the page follows, newest first.
     */
    AttentionResult<long[]> getFriendsWithPage(long uid, int cursor, int count);

    /**
     * @return the time fromUid began to follow toUid, 0 when it does not.
     */
    long getAddFriendTime(long fromUid, long toUid);

    /**
     * @return the uids that follow uid and that uid follows.
     */
    long[] getBothFriendUids(long uid);

    UserAttentions getBothFriends(long uid);

    /**
     * @return up to 5000 uids that follow uid.
     */
    long[] getFollowerUids(long uid);

    String getRemark(long fromUid, long toUid);

    /**
     * @param flag the unique id of a {@link com.weibo.graph.model.Mute.Scope}.
     * @return the uids uid mutes in that scope, with their times in seconds.
     */
    UserAttentions getFilteredIds(long uid, int flag);

    boolean checkSecretAttention(long fromUid, long toUid);

    /**
     * @return the uids of toUids that follow fromUid; null when fromUid is not valid.
     */
    Set<Long> checkFollowerBatch(long fromUid, long[] toUids);
}
