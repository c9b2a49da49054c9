package cn.galvevio.api.data.dao.impl;

import static cn.galvevio.api.data.dao.helper.AsyncDAOOperationHelper.createValuesPlaceHolders;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.IpConvert;
import cn.galvevio.api.data.dao.PageFollowingDao;
import cn.galvevio.api.data.dao.helper.DaoStrategy;
import cn.galvevio.api.data.model.Channel;
import cn.galvevio.api.data.model.Pair;
import cn.galvevio.api.user.UserFriendShipAttributes;
import cn.galvevio.api.user.UserFriendShipCarrier;
import cn.galvevio.api.util.FriendshipStatLogUtil;
import cn.galvevio.api.util.FriendshipStatLogUtil.FriendshipHallMark;
import cn.galvevio.api.util.FriendshipStatLogUtil.FriendshipStatModule;

import com.weibo.graph.util.GenericUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Page follow rows (fromuid follows the page touid of a type, with appid, ip and addtime) in the
 * table family the strategy routes by fromuid. Writes for many followers go to their shards in
 * parallel on the task pool.
 */
public class PageFollowingDaoImpl implements PageFollowingDao {

    private static final String SQL_ADD = "INSERT IGNORE INTO {TABLENAME} (`fromuid`, `touid`, `appid`, `ip`, `addtime`, `type`) VALUES ";
    private static final String SQL_DEL = "DELETE FROM {TABLENAME} WHERE `fromuid` = ? AND `touid` IN ";
    private static final String SQL_DEL_FOLLOWERS = "DELETE FROM {TABLENAME} WHERE `touid` = ? AND `fromuid` IN ";
    private static final String SQL_QUERY_LIST = "SELECT `touid`, `type`, `addtime` FROM {TABLENAME} WHERE `fromuid` = ?";
    private static final String SQL_OF_TYPE = " AND `type` = ?";
    private static final String SQL_NEWEST_FIRST = " ORDER BY `addtime` DESC";
    private static final String SQL_QUERY_TYPE = "SELECT `type` FROM {TABLENAME} WHERE `fromuid` = ? AND `touid` = ?";
    private static final String SQL_QUERY_ATTRIBUTES = "SELECT `touid`, `appid`, `addtime` FROM {TABLENAME} WHERE `fromuid` = ? ORDER BY `addtime` DESC";
    private static final String SQL_UPDATE_TYPE = "UPDATE {TABLENAME} SET `type` = ? WHERE `fromuid` = ? AND `touid` = ?";

    private final DaoStrategy<Long, Channel> daoStrategy;
    private final ThreadPoolExecutor taskPool;

    public static class Builder implements cn.galvevio.api.data.dao.helper.Builder<PageFollowingDaoImpl> {

        private final DaoStrategy<Long, Channel> daoStrategy;
        private final ThreadPoolExecutor taskPool;

        public Builder(DaoStrategy<Long, Channel> daoStrategy, ThreadPoolExecutor taskPool) {
            this.daoStrategy = GenericUtil.checkNotNull(daoStrategy, "DAO strategy");
            this.taskPool = GenericUtil.checkNotNull(taskPool, "task pool");
        }

        @Override
        public PageFollowingDaoImpl build() {
            return new PageFollowingDaoImpl(this);
        }
    }

    private PageFollowingDaoImpl(Builder builder) {
        this.daoStrategy = builder.daoStrategy;
        this.taskPool = builder.taskPool;
    }

    @Override
    public Map<Long, List<Long>> getAttentions(long fromUid, int type) {
        final Map<Long, List<Long>> attentions = new LinkedHashMap<Long, List<Long>>();
        Channel channel = daoStrategy.cope(fromUid);
        String sql = daoStrategy.replaceSQLBasedOnSplit(SQL_QUERY_LIST, channel);
        Object[] args = new Object[] { fromUid };
        if (type != 0) {
            sql += SQL_OF_TYPE;
            args = new Object[] { fromUid, type };
        }
        try {
            channel.channel.query(sql + SQL_NEWEST_FIRST, args, new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    attentions.put(rs.getLong("touid"), Arrays.asList((long) rs.getInt("type"),
                            rs.getTimestamp("addtime").getTime() / 1000));
                }
            });
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.QUERY, "query page followings", fromUid, e);
            throw e;
        }
        return attentions;
    }

    @Override
    public boolean addAttention(long fromUid, long toUid, int appId, String ip, long addTime, int type) {
        return addAttention(fromUid, new long[] { toUid }, appId, ip, addTime, new int[] { type }) > 0;
    }

    @Override
    public int addAttention(final long fromUid, final long[] toUids, final int appId, String ip, final long addTime,
            final int[] types) {
        if (toUids.length == 0) {
            return 0;
        }
        final long ipValue = IpConvert.ipToLong(ip);
        Channel channel = daoStrategy.cope(fromUid);
        String sql = createValuesPlaceHolders(daoStrategy.replaceSQLBasedOnSplit(SQL_ADD, channel), toUids.length, 6, false);
        try {
            return channel.channel.update(sql, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps) throws SQLException {
                    int k = 1;
                    for (int i = 0; i < toUids.length; i++) {
                        k = bindRow(ps, k, fromUid, toUids[i], appId, ipValue, addTime, types[i]);
                    }
                }
            });
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.ADD, "add page followings", fromUid, e);
            throw e;
        }
    }

    @Override
    public int addAttentions(long[] fromUids, final long toUid, final int appId, String ip, final long addTime,
            final int type) {
        final long ipValue = IpConvert.ipToLong(ip);
        try {
            return PageDaoShards.runOnShards(daoStrategy, taskPool, fromUids, new PageDaoShards.PieceOperation() {
                @Override
                public int run(Channel channel, final List<Long> followers) {
                    String sql = createValuesPlaceHolders(daoStrategy.replaceSQLBasedOnSplit(SQL_ADD, channel),
                            followers.size(), 6, false);
                    return channel.channel.update(sql, new PreparedStatementSetter() {
                        @Override
                        public void setValues(PreparedStatement ps) throws SQLException {
                            int k = 1;
                            for (long fromUid : followers) {
                                k = bindRow(ps, k, fromUid, toUid, appId, ipValue, addTime, type);
                            }
                        }
                    });
                }
            });
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.ADD, "add page followers of many shards", toUid, e);
            throw e;
        }
    }

    @Override
    public int getPageType(long fromUid, long toUid) {
        Channel channel = daoStrategy.cope(fromUid);
        try {
            List<Integer> types = channel.channel.queryForList(daoStrategy.replaceSQLBasedOnSplit(SQL_QUERY_TYPE, channel),
                    Integer.class, fromUid, toUid);
            return types.isEmpty() ? 0 : types.get(0);
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.QUERY, "query page type", fromUid, e);
            throw e;
        }
    }

    @Override
    public boolean delAttention(long fromUid, long toUid) {
        return delAttention(fromUid, new long[] { toUid }) > 0;
    }

    @Override
    public int delAttention(final long fromUid, final long[] toUids) {
        if (toUids.length == 0) {
            return 0;
        }
        Channel channel = daoStrategy.cope(fromUid);
        String sql = createValuesPlaceHolders(daoStrategy.replaceSQLBasedOnSplit(SQL_DEL, channel), 1, toUids.length, false);
        try {
            return channel.channel.update(sql, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps) throws SQLException {
                    int k = 1;
                    ps.setLong(k++, fromUid);
                    for (long toUid : toUids) {
                        ps.setLong(k++, toUid);
                    }
                }
            });
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.DEL, "delete page followings", fromUid, e);
            throw e;
        }
    }

    @Override
    public int delAttention(long[] fromUids, final long toUid) {
        try {
            return PageDaoShards.runOnShards(daoStrategy, taskPool, fromUids, new PageDaoShards.PieceOperation() {
                @Override
                public int run(Channel channel, final List<Long> followers) {
                    String sql = createValuesPlaceHolders(daoStrategy.replaceSQLBasedOnSplit(SQL_DEL_FOLLOWERS, channel),
                            1, followers.size(), false);
                    return channel.channel.update(sql, new PreparedStatementSetter() {
                        @Override
                        public void setValues(PreparedStatement ps) throws SQLException {
                            int k = 1;
                            ps.setLong(k++, toUid);
                            for (long fromUid : followers) {
                                ps.setLong(k++, fromUid);
                            }
                        }
                    });
                }
            });
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.DEL, "delete page followers of many shards", toUid, e);
            throw e;
        }
    }

    @Override
    public Map<Long, Integer> getFriends(long fromUid, int type) {
        Map<Long, Integer> friends = new LinkedHashMap<Long, Integer>();
        for (Map.Entry<Long, List<Long>> attention : getAttentions(fromUid, type).entrySet()) {
            friends.put(attention.getKey(), attention.getValue().get(0).intValue());
        }
        return friends;
    }

    @Override
    public UserFriendShipCarrier getFriendsPageAttributes(long fromUid) {
        final List<UserFriendShipAttributes> rows = new ArrayList<UserFriendShipAttributes>();
        Channel channel = daoStrategy.cope(fromUid);
        try {
            channel.channel.query(daoStrategy.replaceSQLBasedOnSplit(SQL_QUERY_ATTRIBUTES, channel),
                    new Object[] { fromUid }, new RowCallbackHandler() {
                        @Override
                        public void processRow(ResultSet rs) throws SQLException {
                            rows.add(new UserFriendShipAttributes(rs.getLong("touid"), rs.getInt("appid"),
                                    rs.getTimestamp("addtime").getTime() / 1000));
                        }
                    });
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.QUERY, "query page following attributes", fromUid, e);
            throw e;
        }
        UserFriendShipCarrier carrier = new UserFriendShipCarrier(fromUid, UserFriendShipCarrier.CarrierType.following);
        carrier.setToUidsAttributes(rows.toArray(new UserFriendShipAttributes[0]));
        carrier.setCount(rows.size());
        return carrier;
    }

    @Override
    public int[] updateAttentions(final long fromUid, final List<Long> toUids, final List<Integer> types) {
        Channel channel = daoStrategy.cope(fromUid);
        try {
            return channel.channel.batchUpdate(daoStrategy.replaceSQLBasedOnSplit(SQL_UPDATE_TYPE, channel),
                    new BatchPreparedStatementSetter() {
                        @Override
                        public void setValues(PreparedStatement ps, int i) throws SQLException {
                            ps.setInt(1, types.get(i));
                            ps.setLong(2, fromUid);
                            ps.setLong(3, toUids.get(i));
                        }

                        @Override
                        public int getBatchSize() {
                            return toUids.size();
                        }
                    });
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.UPDATE, "update page types", fromUid, e);
            throw e;
        }
    }

    private static int bindRow(PreparedStatement ps, int k, long fromUid, long toUid, int appId, long ip, long addTime,
            int type) throws SQLException {
        ps.setLong(k++, fromUid);
        ps.setLong(k++, toUid);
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
