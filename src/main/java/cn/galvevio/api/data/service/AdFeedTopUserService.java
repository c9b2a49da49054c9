package cn.galvevio.api.data.service;

import cn.galvevio.api.data.model.AttentionResult;

import java.util.List;

/**
 * The ad-feed top users: one list of uids, and checks of who follows or is one of them.
 */
public interface AdFeedTopUserService {

    /**
     * @return the list, or null when it is empty
     */
    long[] getAdFeedTopUser();

    AttentionResult<long[]> getAdFeedTopUser(int cursor, int count);

    /**
     * Replaces the list with the first 2000 of users.
     */
    boolean setAdFeedTopUser(long[] users);

    /**
     * Puts users before the present list.
     */
    boolean addAdFeedTopUser(long[] users);

    boolean delAdFeedTopUser(long[] users);

    boolean resetAdFeedTopUser();

    /**
     * @param action "add", "delete" or "reset"
     */
    void updateAdFeedTopMC(List<Long> uids, String action);

    /**
     * @return whether uid follows one of the top users
     */
    boolean isAttented2AdFeedTopUser(long uid);

    /**
     * @return whether one of users is a top user
     */
    boolean isAttented2AdFeedTopUser(long[] users);

    /**
     * @return those of users that are top users
     */
    List<Long> getAttented2AdFeedTopUser(long[] users);
}
