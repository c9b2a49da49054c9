package cn.galvevio.api.data.dao;

import cn.galvevio.api.user.UserAttentions;

import org.springframework.dao.DataAccessException;

/**
 * Filtered (muted) and secret relation rows of users, told apart by a flag. Times are seconds.
 */
public interface FeedFilteredDao {

    /**
     * The ids the user filtered with the flag, newest first; null when the database failed.
     */
    UserAttentions getFilteredIds(long uid, int flag);

    /**
     * The user's secret follows, newest first.
     */
    UserAttentions getSecretAttention(long uid) throws DataAccessException;

    boolean addFiltered(long fromUid, long toUid, long addTime, int flag);

    boolean addFilteredBatch(long fromUid, long[] toUids, long addTime, int flag);

    boolean delFiltered(long fromUid, long toUid, int flag);

    /**
     * Removes the filtered rows (flag filtered) of the ids.
     */
    boolean delFilteredBatch(long fromUid, long[] toUids);

    boolean addSecretAttention(long fromUid, long toUid, long addTime) throws DataAccessException;

    boolean addSecretAttentionBatch(long fromUid, long[] toUids, long addTime) throws DataAccessException;

    boolean delSecretAttention(long fromUid, long toUid) throws DataAccessException;

    boolean delSecretAttentionBatch(long fromUid, long[] toUids);
}
