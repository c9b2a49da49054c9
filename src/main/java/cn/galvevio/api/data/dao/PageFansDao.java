package cn.galvevio.api.data.dao;

import org.springframework.dao.DataAccessException;

/**
 * The fans of a page, kept with the page: one row per fan with the source app, the ip, the add
 * time (taken in milliseconds) and the page type. Failures reach the caller as
 * DataAccessException.
 */
public interface PageFansDao {

    /**
     * @return false when fanUid was a fan already
     */
    boolean addFollower(long pageId, long fanUid, int appId, String ip, long addTime, int type) throws DataAccessException;

    /**
     * fanUid becomes a fan of every page; pageIds[i] is of type types[i].
     *
     * @return the number of fan rows added
     */
    int addFollowers(long[] pageIds, long fanUid, int appId, String ip, long addTime, int[] types) throws DataAccessException;

    /**
     * @return the number of fan rows added
     */
    int addFollowers(long pageId, long[] fanUids, int appId, String ip, long addTime, int type) throws DataAccessException;

    boolean delFollower(long pageId, long fanUid) throws DataAccessException;

    /**
     * fanUid stops being a fan of every page.
     */
    int delFollowers(long[] pageIds, long fanUid) throws DataAccessException;

    int delFollowers(long pageId, long[] fanUids) throws DataAccessException;

    /**
     * @return at most count fans of the page from the cursor (an offset), newest first
     */
    long[] getFollowers(long pageId, int cursor, int count) throws DataAccessException;
}
