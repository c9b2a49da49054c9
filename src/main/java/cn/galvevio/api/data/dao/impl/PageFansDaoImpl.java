/*
 * Stores and reads the fans of pages. Single-fan add and delete calls wrap their argument in a
 * one-element array and pass through the batch methods, which delegate to the inherited addRows
 * and delRows. The fan list is read directly on the channel the strategy picks for the page id,
 * and a data access error there is logged through logError and then rethrown.
 */
package cn.galvevio.api.data.dao.impl;

import cn.galvevio.api.data.dao.PageFansDao;
import cn.galvevio.api.data.dao.helper.DaoStrategy;
import cn.galvevio.api.data.model.Channel;
import cn.galvevio.api.util.FriendshipStatLogUtil.FriendshipHallMark;

import com.weibo.graph.util.GenericUtil;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.dao.DataAccessException;

/**
 * Page fan rows (fanuid follows the page pageid of a type, with appid, ip and addtime) in the
 * table family the strategy routes by pageid (FollowRowsDaoSupport). Writes for many pages go to their
 * shards in parallel on the task pool.
 */
public class PageFansDaoImpl extends FollowRowsDaoSupport implements PageFansDao {

    /**
     * The insert, the delete of many fans of one page and the delete of one fan from many pages go
     * to the parent constructor in that order.
     */
    private static final String SQL_ADD = "INSERT IGNORE INTO {TABLENAME} (`pageid`, `fanuid`, `appid`, `ip`, `addtime`, `type`) VALUES ";
    private static final String SQL_DEL = "DELETE FROM {TABLENAME} WHERE `pageid` = ? AND `fanuid` IN ";
    private static final String SQL_DEL_PAGES = "DELETE FROM {TABLENAME} WHERE `fanuid` = ? AND `pageid` IN ";
    /**
     * LIMIT takes the offset first and the count second, so cursor is a row offset, not an id:
     * cursor 20 with count 10 returns the 21st to 30th newest fans.
     */
    private static final String SQL_QUERY_FANS = "SELECT `fanuid` FROM {TABLENAME} WHERE `pageid` = ? ORDER BY `addtime` DESC LIMIT ?, ?";

    public static class Builder implements cn.galvevio.api.data.dao.helper.Builder<PageFansDaoImpl> {

        private final DaoStrategy<Long, Channel> daoStrategy;
        private final ThreadPoolExecutor taskPool;

        public Builder(DaoStrategy<Long, Channel> daoStrategy, ThreadPoolExecutor taskPool) {
            this.daoStrategy = GenericUtil.checkNotNull(daoStrategy, "DAO strategy");
            this.taskPool = GenericUtil.checkNotNull(taskPool, "task pool");
        }

        @Override
        public PageFansDaoImpl build() {
            return new PageFansDaoImpl(this);
        }
    }

    private PageFansDaoImpl(Builder builder) {
        super(builder.daoStrategy, builder.taskPool, SQL_ADD, SQL_DEL, SQL_DEL_PAGES);
    }

    @Override
    public boolean addFollower(long pageId, long fanUid, int appId, String ip, long addTime, int type) {
        // True exactly when the count returned by the batch add is positive.
        return addFollowers(pageId, new long[] { fanUid }, appId, ip, addTime, type) > 0;
    }

    @Override
    public int addFollowers(long[] pageIds, long fanUid, int appId, String ip, long addTime, int[] types) {
        return addRows("add a fan to many pages", pageIds, fanUid, appId, ip, addTime, types);
    }

    @Override
    public int addFollowers(long pageId, long[] fanUids, int appId, String ip, long addTime, int type) {
        // sameType repeats the one type once per fan, so the types line up with fanUids index by
        // index.
        return addRows("add page fans", pageId, fanUids, appId, ip, addTime, sameType(type, fanUids.length));
    }

    @Override
    public boolean delFollower(long pageId, long fanUid) {
        // True exactly when the count returned by the batch delete is positive.
        return delFollowers(pageId, new long[] { fanUid }) > 0;
    }

    @Override
    public int delFollowers(long[] pageIds, long fanUid) {
        return delRows("delete a fan of many pages", pageIds, fanUid);
    }

    @Override
    public int delFollowers(long pageId, long[] fanUids) {
        return delRows("delete page fans", pageId, fanUids);
    }

    @Override
    public long[] getFollowers(long pageId, int cursor, int count) {
        Channel channel = daoStrategy.cope(pageId);
        try {
            List<Long> fans = channel.channel.queryForList(daoStrategy.replaceSQLBasedOnSplit(SQL_QUERY_FANS, channel),
                    Long.class, pageId, cursor, count);
            // An empty result gives an empty array, not null.
            return ArrayUtils.toPrimitive(fans.toArray(new Long[0]));
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.QUERY, "query page fans", pageId, e);
            // Rethrown after logging, so callers still see the failure.
            throw e;
        }
    }
}
