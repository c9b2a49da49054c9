package cn.galvevio.api.data.service;

import java.util.Map;

/**
 * Counters of the graph: users' followers, pages' followings and fans, groups' likes and members,
 * and the reverse group memberships of users.
 */
public interface CounterService {

    /**
     * @return the user's follower count, 0 when never counted
     */
    int getApiFollowersCounter(long uid);

    /**
     * @return the number of pages the user follows; null when never counted
     */
    Integer getPageAttentionCount(long uid);

    boolean setPageAttentionCount(long uid, int count);

    boolean delPageAttentionCounter(long uid);

    /**
     * @return the counts that exist, keyed by StorageAble.getCacheKey(uid, counter_page_att)
     */
    Map<String, Integer> getMultiPageAttentionCount(long[] uids);

    long incrPageAttentionCounter(long uid);

    long decrPageAttentionCounter(long uid);

    /**
     * @return the page's fan count; null when never counted
     */
    Integer getPageFansCount(long pageId);

    boolean setPageFansCount(long pageId, int count);

    boolean delPageFansCounter(long pageId);

    /**
     * @return the counts that exist, keyed by StorageAble.getCacheKey(pageId, counter_page_fans)
     */
    Map<String, Integer> getMultiPageFansCount(long[] pageIds);

    long incrPageFansCounter(long pageId);

    long decrPageFansCounter(long pageId);

    int incrGroupLikeCounter(long groupId);

    /**
     * @return the group's likes, 0 when never liked
     */
    Integer getGroupLikeCounter(long groupId);

    Map<Long, Integer> getGroupLikeCounters(long[] groupIds);

    /**
     * @return the group's members, 0 when never counted
     */
    Integer getGroupMemberCounter(long groupId);

    Map<Long, Integer> getGroupMemberCounters(long[] groupIds);

    boolean setGroupMemberCounter(long groupId, int count);

    /**
     * Counts the groups (of the given flag) toUid is put into.
     */
    long incrGroupMemberReverseCounter(long toUid, int flag);

    long decrGroupMemberReverseCounter(long toUid, int flag);

    int getGroupMemberReverseCounter(long toUid, int flag);
}
