package cn.galvevio.api.data.dao.impl;

import static cn.galvevio.api.data.dao.helper.AsyncDAOOperationHelper.createValuesPlaceHolders;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.IpConvert;
import cn.galvevio.api.data.dao.PageFansDao;
import cn.galvevio.api.data.dao.helper.DaoStrategy;
import cn.galvevio.api.data.model.Channel;
import cn.galvevio.api.data.model.Pair;
import cn.galvevio.api.util.FriendshipStatLogUtil;
import cn.galvevio.api.util.FriendshipStatLogUtil.FriendshipHallMark;
import cn.galvevio.api.util.FriendshipStatLogUtil.FriendshipStatModule;

import com.weibo.graph.util.GenericUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;

/**
 * Page fan rows (fanuid follows the page pageid of a type, with appid, ip and addtime) in the
 * table family the strategy routes by pageid. Writes for many pages go to their shards in
 * parallel on the task pool.
 */
public class PageFansDaoImpl implements PageFansDao {

    private static final String SQL_ADD = "INSERT IGNORE INTO {TABLENAME} (`pageid`, `fanuid`, `appid`, `ip`, `addtime`, `type`) VALUES ";
    private static final String SQL_DEL = "DELETE FROM {TABLENAME} WHERE `pageid` = ? AND `fanuid` IN ";
    private static final String SQL_DEL_PAGES = "DELETE FROM {TABLENAME} WHERE `fanuid` = ? AND `pageid` IN ";
    private static final String SQL_QUERY_FANS = "SELECT `fanuid` FROM {TABLENAME} WHERE `pageid` = ? ORDER BY `addtime` DESC LIMIT ?, ?";

    private final DaoStrategy<Long, Channel> daoStrategy;
    private final ThreadPoolExecutor taskPool;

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
        this.daoStrategy = builder.daoStrategy;
        this.taskPool = builder.taskPool;
    }

    @Override
    public boolean addFollower(long pageId, long fanUid, int appId, String ip, long addTime, int type) {
        return addFollowers(pageId, new long[] { fanUid }, appId, ip, addTime, type) > 0;
    }

    @Override
    public int addFollowers(long[] pageIds, final long fanUid, final int appId, String ip, final long addTime,
            int[] types) {
        final long ipValue = IpConvert.ipToLong(ip);
        final Map<Long, Integer> typeOfPage = new HashMap<Long, Integer>(pageIds.length);
        for (int i = 0; i < pageIds.length; i++) {
            typeOfPage.put(pageIds[i], types[i]);
        }
        try {
            return PageDaoShards.runOnShards(daoStrategy, taskPool, pageIds, new PageDaoShards.PieceOperation() {
                @Override
                public int run(Channel channel, final List<Long> pages) {
                    String sql = createValuesPlaceHolders(daoStrategy.replaceSQLBasedOnSplit(SQL_ADD, channel),
                            pages.size(), 6, false);
                    return channel.channel.update(sql, new PreparedStatementSetter() {
                        @Override
                        public void setValues(PreparedStatement ps) throws SQLException {
                            int k = 1;
                            for (long pageId : pages) {
                                k = bindRow(ps, k, pageId, fanUid, appId, ipValue, addTime, typeOfPage.get(pageId));
                            }
                        }
                    });
                }
            });
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.ADD, "add a fan to many pages", fanUid, e);
            throw e;
        }
    }

    @Override
    public int addFollowers(final long pageId, final long[] fanUids, final int appId, String ip, final long addTime,
            final int type) {
        if (fanUids.length == 0) {
            return 0;
        }
        final long ipValue = IpConvert.ipToLong(ip);
        Channel channel = daoStrategy.cope(pageId);
        String sql = createValuesPlaceHolders(daoStrategy.replaceSQLBasedOnSplit(SQL_ADD, channel), fanUids.length, 6, false);
        try {
            return channel.channel.update(sql, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps) throws SQLException {
                    int k = 1;
                    for (long fanUid : fanUids) {
                        k = bindRow(ps, k, pageId, fanUid, appId, ipValue, addTime, type);
                    }
                }
            });
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.ADD, "add page fans", pageId, e);
            throw e;
        }
    }

    @Override
    public boolean delFollower(long pageId, long fanUid) {
        return delFollowers(pageId, new long[] { fanUid }) > 0;
    }

    @Override
    public int delFollowers(long[] pageIds, final long fanUid) {
        try {
            return PageDaoShards.runOnShards(daoStrategy, taskPool, pageIds, new PageDaoShards.PieceOperation() {
                @Override
                public int run(Channel channel, List<Long> pages) {
                    String sql = createValuesPlaceHolders(daoStrategy.replaceSQLBasedOnSplit(SQL_DEL_PAGES, channel), 1,
                            pages.size(), false);
                    return channel.channel.update(sql, keyThenIds(fanUid, pages));
                }
            });
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.DEL, "delete a fan of many pages", fanUid, e);
            throw e;
        }
    }

    @Override
    public int delFollowers(long pageId, long[] fanUids) {
        if (fanUids.length == 0) {
            return 0;
        }
        Channel channel = daoStrategy.cope(pageId);
        String sql = createValuesPlaceHolders(daoStrategy.replaceSQLBasedOnSplit(SQL_DEL, channel), 1, fanUids.length, false);
        try {
            return channel.channel.update(sql, keyThenIds(pageId, Arrays.asList(ArrayUtils.toObject(fanUids))));
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.DEL, "delete page fans", pageId, e);
            throw e;
        }
    }

    @Override
    public long[] getFollowers(long pageId, int cursor, int count) {
        Channel channel = daoStrategy.cope(pageId);
        try {
            List<Long> fans = channel.channel.queryForList(daoStrategy.replaceSQLBasedOnSplit(SQL_QUERY_FANS, channel),
                    Long.class, pageId, cursor, count);
            return ArrayUtils.toPrimitive(fans.toArray(new Long[0]));
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.QUERY, "query page fans", pageId, e);
            throw e;
        }
    }

    private static PreparedStatementSetter keyThenIds(final long key, final List<Long> ids) {
        return new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                int k = 1;
                ps.setLong(k++, key);
                for (long id : ids) {
                    ps.setLong(k++, id);
                }
            }
        };
    }

    private static int bindRow(PreparedStatement ps, int k, long pageId, long fanUid, int appId, long ip, long addTime,
            int type) throws SQLException {
        ps.setLong(k++, pageId);
        ps.setLong(k++, fanUid);
        ps.setInt(k++, appId);
        ps.setLong(k++, ip);
        ps.setTimestamp(k++, new Timestamp(addTime));
        ps.setInt(k++, type);
        return k;
    }

    private static void logError(FriendshipHallMark hallMark, String behaviour, long uid, Exception e) {
        ApiLogger.error(FriendshipStatLogUtil.catenateStatRecord(FriendshipStatModule.DAO, behaviour, hallMark,
                "DataAccess Exception", Pair.of("uid", uid), e));
    }
}
