package cn.galvevio.api.data.service;

import java.util.Set;

/**
 * The follows a user added, and the ones it ended, since a time (seconds, or milliseconds above
 * 9999999999).
 */
public interface FriendRecService {

    /**
     * @return the uids uid began to follow at or after timestamp
     */
    Set<Long> getAddedUsers(long uid, long timestamp);

    /**
     * @return the uids uid stopped following at or after timestamp, within the last 7 days; null
     *         when that is not known
     */
    Set<Long> getDeletedUsers(long uid, long timestamp);

    /**
     * Records that uid stopped following touids now.
     */
    boolean recDeletedAttentions(long uid, long[] touids);
}
