package cn.galvevio.api.data.dao.impl;

import static cn.galvevio.api.data.dao.helper.AsyncDAOOperationHelper.createValuesPlaceHolders;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.IpConvert;
import cn.galvevio.api.data.dao.FollowingDao;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Follow rows (fromuid follows touid, with appid, ip and addtime) in the table family the strategy
 * routes by fromuid. Writes for many followers go to their shards in parallel on the task pool.
 */
public class FollowingDaoImpl implements FollowingDao {

    private static final String SQL_ADD = "INSERT IGNORE INTO {TABLENAME} (`fromuid`, `touid`, `appid`, `ip`, `addtime`) VALUES ";
    private static final String SQL_DEL = "DELETE FROM {TABLENAME} WHERE `fromuid` = ? AND `touid` IN ";
    private static final String SQL_DEL_FOLLOWERS = "DELETE FROM {TABLENAME} WHERE `touid` = ? AND `fromuid` IN ";
    private static final String SQL_QUERY_LIST = "SELECT `touid`, `addtime` FROM {TABLENAME} WHERE `fromuid` = ? ORDER BY `addtime` DESC";
    private static final String SQL_QUERY_COUNT = "SELECT COUNT(*) FROM {TABLENAME} WHERE `fromuid` = ?";
    private static final String SQL_QUERY_ATTRIBUTES = "SELECT `touid`, `appid`, `addtime` FROM {TABLENAME} WHERE `fromuid` = ? ORDER BY `addtime` DESC";
    private static final String SQL_QUERY_FOLLOWINGS = "SELECT `touid`, `appid`, `addtime` FROM {TABLENAME} WHERE `fromuid` = ? AND `touid` IN ";

    private final DaoStrategy<Long, Channel> daoStrategy;
    private final ThreadPoolExecutor taskPool;

    public static class Builder implements cn.galvevio.api.data.dao.helper.Builder<FollowingDaoImpl> {

        private final DaoStrategy<Long, Channel> daoStrategy;
        private final ThreadPoolExecutor taskPool;

        public Builder(DaoStrategy<Long, Channel> daoStrategy, ThreadPoolExecutor taskPool) {
            this.daoStrategy = GenericUtil.checkNotNull(daoStrategy, "DAO strategy");
            this.taskPool = GenericUtil.checkNotNull(taskPool, "task pool");
        }

        @Override
        public FollowingDaoImpl build() {
            return new FollowingDaoImpl(this);
        }
    }

    private FollowingDaoImpl(Builder builder) {
        this.daoStrategy = builder.daoStrategy;
        this.taskPool = builder.taskPool;
    }

    @Override
    public boolean addAttention(long fromUid, long toUid, int appId, String ip, long addTime) {
        return addAttentions(fromUid, new long[] { toUid }, appId, ip, addTime) > 0;
    }

    @Override
    public int addAttentions(final long fromUid, final long[] toUids, final int appId, String ip, final long addTime) {
        if (toUids.length == 0) {
            return 0;
        }
        final long ipValue = IpConvert.ipToLong(ip);
        Channel channel = daoStrategy.cope(fromUid);
        String sql = createValuesPlaceHolders(daoStrategy.replaceSQLBasedOnSplit(SQL_ADD, channel), toUids.length, 5, false);
        try {
            return channel.channel.update(sql, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps) throws SQLException {
                    int k = 1;
                    for (long toUid : toUids) {
                        k = bindRow(ps, k, fromUid, toUid, appId, ipValue, addTime);
                    }
                }
            });
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.ADD, "add followings", fromUid, e);
            throw e;
        }
    }

    @Override
    public int addAttentionsUninterruptibly(long[] fromUids, final long toUid, final int appId, String ip, final long addTime) {
        final long ipValue = IpConvert.ipToLong(ip);
        return runOnShards(fromUids, new PageDaoShards.PieceOperation() {
            @Override
            public int run(Channel channel, final List<Long> followers) {
                String sql = createValuesPlaceHolders(daoStrategy.replaceSQLBasedOnSplit(SQL_ADD, channel), followers.size(), 5, false);
                return channel.channel.update(sql, new PreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement ps) throws SQLException {
                        int k = 1;
                        for (long fromUid : followers) {
                            k = bindRow(ps, k, fromUid, toUid, appId, ipValue, addTime);
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean delAttention(long fromUid, long toUid) {
        return delAttentions(fromUid, new long[] { toUid }) > 0;
    }

    @Override
    public int delAttentions(final long fromUid, final long[] toUids) {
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
            logError(FriendshipHallMark.DEL, "delete followings", fromUid, e);
            throw e;
        }
    }

    @Override
    public int delAttentionsUninterruptibly(long[] fromUids, final long toUid) {
        return runOnShards(fromUids, new PageDaoShards.PieceOperation() {
            @Override
            public int run(Channel channel, final List<Long> followers) {
                String sql = createValuesPlaceHolders(daoStrategy.replaceSQLBasedOnSplit(SQL_DEL_FOLLOWERS, channel), 1,
                        followers.size(), false);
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
    }

    @Override
    public Map<Long, Long> getAttentions(long fromUid) {
        final Map<Long, Long> attentions = new LinkedHashMap<Long, Long>();
        Channel channel = daoStrategy.cope(fromUid);
        try {
            channel.channel.query(daoStrategy.replaceSQLBasedOnSplit(SQL_QUERY_LIST, channel), new Object[] { fromUid },
                    new RowCallbackHandler() {
                        @Override
                        public void processRow(ResultSet rs) throws SQLException {
                            attentions.put(rs.getLong("touid"), rs.getTimestamp("addtime").getTime() / 1000);
                        }
                    });
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.QUERY, "query followings", fromUid, e);
            throw e;
        }
        return attentions;
    }

    @Override
    public int getAttentionsCount(long fromUid) {
        Channel channel = daoStrategy.cope(fromUid);
        try {
            return channel.channel.queryForObject(daoStrategy.replaceSQLBasedOnSplit(SQL_QUERY_COUNT, channel),
                    Integer.class, fromUid);
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.QUERY, "count followings", fromUid, e);
            throw e;
        }
    }

    @Override
    public Boolean checkFriend(long fromUid, long toUid) {
        return getFollowings(fromUid, new long[] { toUid }).getCount() > 0;
    }

    @Override
    public UserFriendShipCarrier getFollowings(long fromUid, long[] toUids) {
        Map<Long, UserFriendShipAttributes> found = new HashMap<Long, UserFriendShipAttributes>();
        for (UserFriendShipAttributes attributes : queryFollowings(fromUid, toUids, "").getToUidsAttributes()) {
            found.put(attributes.getUid(), attributes);
        }
        List<UserFriendShipAttributes> ordered = new ArrayList<UserFriendShipAttributes>(found.size());
        for (long toUid : toUids) {
            if (found.containsKey(toUid)) {
                ordered.add(found.get(toUid));
            }
        }
        return carrier(fromUid, ordered);
    }

    @Override
    public UserFriendShipCarrier getFollowingsOrderByTime(long fromUid, long[] toUids, boolean desc) {
        return queryFollowings(fromUid, toUids, desc ? " ORDER BY `addtime` DESC" : " ORDER BY `addtime` ASC");
    }

    @Override
    public UserFriendShipCarrier getFriendsAttributes(long fromUid) {
        Channel channel = daoStrategy.cope(fromUid);
        return queryAttributes(fromUid, channel, daoStrategy.replaceSQLBasedOnSplit(SQL_QUERY_ATTRIBUTES, channel),
                new Object[] { fromUid });
    }

    private UserFriendShipCarrier queryFollowings(long fromUid, long[] toUids, String order) {
        if (toUids.length == 0) {
            return carrier(fromUid, new ArrayList<UserFriendShipAttributes>(0));
        }
        Channel channel = daoStrategy.cope(fromUid);
        String sql = createValuesPlaceHolders(daoStrategy.replaceSQLBasedOnSplit(SQL_QUERY_FOLLOWINGS, channel), 1,
                toUids.length, false) + order;
        Object[] args = new Object[toUids.length + 1];
        args[0] = fromUid;
        System.arraycopy(ArrayUtils.toObject(toUids), 0, args, 1, toUids.length);
        return queryAttributes(fromUid, channel, sql, args);
    }

    /**
     * Add times in seconds, in the order the SQL gives the rows.
     */
    private UserFriendShipCarrier queryAttributes(long fromUid, Channel channel, String sql, Object[] args) {
        final List<UserFriendShipAttributes> rows = new ArrayList<UserFriendShipAttributes>();
        try {
            channel.channel.query(sql, args, new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    rows.add(new UserFriendShipAttributes(rs.getLong("touid"), rs.getInt("appid"),
                            rs.getTimestamp("addtime").getTime() / 1000));
                }
            });
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.QUERY, "query following attributes", fromUid, e);
            throw e;
        }
        return carrier(fromUid, rows);
    }

    private static UserFriendShipCarrier carrier(long fromUid, List<UserFriendShipAttributes> rows) {
        UserFriendShipCarrier carrier = new UserFriendShipCarrier(fromUid, UserFriendShipCarrier.CarrierType.following);
        carrier.setToUidsAttributes(rows.toArray(new UserFriendShipAttributes[0]));
        carrier.setCount(rows.size());
        return carrier;
    }

    private static int bindRow(PreparedStatement ps, int k, long fromUid, long toUid, int appId, long ip, long addTime)
            throws SQLException {
        ps.setLong(k++, fromUid);
        ps.setLong(k++, toUid);
        ps.setInt(k++, appId);
        ps.setLong(k++, ip);
        ps.setTimestamp(k++, new Timestamp(addTime));
        return k;
    }

    /**
     * Runs the operation once per shard the uids route to (PageDaoShards.runOnShards), and logs a
     * failure.
     *
     * @return the rows the pieces changed
     */
    private int runOnShards(long[] uids, PageDaoShards.PieceOperation operation) {
        try {
            return PageDaoShards.runOnShards(daoStrategy, taskPool, uids, operation);
        } catch (RuntimeException e) {
            logError(FriendshipHallMark.UPDATE, "write followers of many shards", uids.length > 0 ? uids[0] : 0, e);
            throw e;
        }
    }

    private static void logError(FriendshipHallMark hallMark, String behaviour, long fromUid, Exception e) {
        ApiLogger.error(FriendshipStatLogUtil.catenateStatRecord(FriendshipStatModule.DAO, behaviour, hallMark,
                "DataAccess Exception", Pair.of("fromUid", fromUid), e));
    }
}
