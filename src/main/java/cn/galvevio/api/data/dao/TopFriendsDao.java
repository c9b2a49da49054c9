package cn.galvevio.api.data.dao;

import java.util.Map;

import org.springframework.dao.DataAccessException;

/**
 * Special follows ("top friends") in SQL, kept with the user who marks them.
 */
public interface TopFriendsDao {

    /**
     * @param addTime milliseconds
     * @return false when toUid was marked already
     */
    boolean addTopAttention(long fromUid, long toUid, int appId, String ip, long addTime) throws DataAccessException;

    boolean delTopAttention(long fromUid, long toUid) throws DataAccessException;

    /**
     * @return marked uid to add time (seconds)
     */
    Map<Long, Long> getTopAttentions(long fromUid) throws DataAccessException;
}
