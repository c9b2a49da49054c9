package cn.galvevio.api.data.dao.impl;

import static cn.galvevio.api.data.dao.helper.AsyncDAOOperationHelper.createValuesPlaceHolders;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.IpConvert;
import cn.galvevio.api.data.dao.helper.DaoStrategy;
import cn.galvevio.api.data.model.Channel;
import cn.galvevio.api.data.model.Pair;
import cn.galvevio.api.user.UserFriendShipAttributes;
import cn.galvevio.api.user.UserFriendShipCarrier;
import cn.galvevio.api.util.FriendshipStatLogUtil;
import cn.galvevio.api.util.FriendshipStatLogUtil.FriendshipHallMark;
import cn.galvevio.api.util.FriendshipStatLogUtil.FriendshipStatModule;

import com.google.common.util.concurrent.Uninterruptibles;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Base of the follow DAOs: rows of (key, other id, appid, ip, addtime, type) in the table family the
 * strategy routes by the key (the follower in FollowingDaoImpl and PageFollowingDaoImpl, the page in
 * PageFansDaoImpl). Rows written with null types have no type column (FollowingDaoImpl). Writes for
 * many keys run one statement per shard, in parallel on the task pool. A database error is logged
 * and rethrown.
 */
abstract class FollowRowsDaoSupport {

    private interface PieceOperation {
        /**
         * @return the rows the statement changed
         */
        int run(Channel channel, List<Long> keys);
    }

    final DaoStrategy<Long, Channel> daoStrategy;
    private final ThreadPoolExecutor taskPool;
    private final String sqlAdd;
    private final String sqlDelOfKey;
    private final String sqlDelOfOther;

    /**
     * @param sqlAdd the insert of (key, other, appid, ip, addtime[, type]) rows, up to "VALUES "
     * @param sqlDelOfKey the delete of the key (first ?) and the other ids "IN "
     * @param sqlDelOfOther the delete of the other id (first ?) and the keys "IN "
     */
    FollowRowsDaoSupport(DaoStrategy<Long, Channel> daoStrategy, ThreadPoolExecutor taskPool, String sqlAdd,
            String sqlDelOfKey, String sqlDelOfOther) {
        this.daoStrategy = daoStrategy;
        this.taskPool = taskPool;
        this.sqlAdd = sqlAdd;
        this.sqlDelOfKey = sqlDelOfKey;
        this.sqlDelOfOther = sqlDelOfOther;
    }

    /**
     * The rows of one key, others[i] of type types[i] (no type column for null types).
     *
     * @return the rows added
     */
    int addRows(String behaviour, final long key, final long[] others, final int appId, String ip, final long addTime,
            final int[] types) {
        if (others.length == 0) {
            return 0;
        }
        final long ipValue = IpConvert.ipToLong(ip);
        Channel channel = daoStrategy.cope(key);
        String sql = createValuesPlaceHolders(daoStrategy.replaceSQLBasedOnSplit(sqlAdd, channel), others.length,
                columns(types), false);
        try {
            return channel.channel.update(sql, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps) throws SQLException {
                    int k = 1;
                    for (int i = 0; i < others.length; i++) {
                        k = bindRow(ps, k, key, others[i], appId, ipValue, addTime, types == null ? null : types[i]);
                    }
                }
            });
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.ADD, behaviour, key, e);
            throw e;
        }
    }

    /**
     * The rows of many keys with one other id, keys[i] of type types[i] (no type column for null
     * types), on the keys' shards.
     *
     * @return the rows added
     */
    int addRows(String behaviour, long[] keys, final long other, final int appId, String ip, final long addTime,
            final int[] types) {
        final long ipValue = IpConvert.ipToLong(ip);
        final Map<Long, Integer> typeOfKey = new HashMap<Long, Integer>(keys.length);
        if (types != null) {
            for (int i = 0; i < keys.length; i++) {
                typeOfKey.put(keys[i], types[i]);
            }
        }
        try {
            return runOnShards(keys, new PieceOperation() {
                @Override
                public int run(Channel channel, final List<Long> piece) {
                    String sql = createValuesPlaceHolders(daoStrategy.replaceSQLBasedOnSplit(sqlAdd, channel),
                            piece.size(), columns(types), false);
                    return channel.channel.update(sql, new PreparedStatementSetter() {
                        @Override
                        public void setValues(PreparedStatement ps) throws SQLException {
                            int k = 1;
                            for (long key : piece) {
                                k = bindRow(ps, k, key, other, appId, ipValue, addTime, typeOfKey.get(key));
                            }
                        }
                    });
                }
            });
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.ADD, behaviour, other, e);
            throw e;
        }
    }

    /**
     * @return the rows of the key with the other ids deleted
     */
    int delRows(String behaviour, long key, long[] others) {
        if (others.length == 0) {
            return 0;
        }
        Channel channel = daoStrategy.cope(key);
        String sql = createValuesPlaceHolders(daoStrategy.replaceSQLBasedOnSplit(sqlDelOfKey, channel), 1, others.length,
                false);
        try {
            return channel.channel.update(sql, firstThenIds(key, Arrays.asList(ArrayUtils.toObject(others))));
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.DEL, behaviour, key, e);
            throw e;
        }
    }

    /**
     * @return the rows of the keys with the other id deleted, on the keys' shards
     */
    int delRows(String behaviour, long[] keys, final long other) {
        try {
            return runOnShards(keys, new PieceOperation() {
                @Override
                public int run(Channel channel, List<Long> piece) {
                    String sql = createValuesPlaceHolders(daoStrategy.replaceSQLBasedOnSplit(sqlDelOfOther, channel), 1,
                            piece.size(), false);
                    return channel.channel.update(sql, firstThenIds(other, piece));
                }
            });
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.DEL, behaviour, other, e);
            throw e;
        }
    }

    /**
     * @return count times the type
     */
    static int[] sameType(int type, int count) {
        int[] types = new int[count];
        Arrays.fill(types, type);
        return types;
    }

    /**
     * The (touid, appid, addtime) rows the SQL selects for the key, in the order it gives them, as
     * a following carrier with add times in seconds.
     */
    UserFriendShipCarrier queryFollowingAttributes(String behaviour, long key, String sql, Object... args) {
        final List<UserFriendShipAttributes> rows = new ArrayList<UserFriendShipAttributes>();
        Channel channel = daoStrategy.cope(key);
        try {
            channel.channel.query(daoStrategy.replaceSQLBasedOnSplit(sql, channel), args, new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    rows.add(new UserFriendShipAttributes(rs.getLong("touid"), rs.getInt("appid"),
                            rs.getTimestamp("addtime").getTime() / 1000));
                }
            });
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.QUERY, behaviour, key, e);
            throw e;
        }
        return followingCarrier(key, rows);
    }

    static UserFriendShipCarrier followingCarrier(long fromUid, List<UserFriendShipAttributes> rows) {
        UserFriendShipCarrier carrier = new UserFriendShipCarrier(fromUid, UserFriendShipCarrier.CarrierType.following);
        carrier.setToUidsAttributes(rows.toArray(new UserFriendShipAttributes[0]));
        carrier.setCount(rows.size());
        return carrier;
    }

    static void logError(FriendshipHallMark hallMark, String behaviour, long uid, Exception e) {
        ApiLogger.error(FriendshipStatLogUtil.catenateStatRecord(FriendshipStatModule.DAO, behaviour, hallMark,
                "DataAccess Exception", Pair.of("uid", uid), e));
    }

    private static PreparedStatementSetter firstThenIds(final long first, final List<Long> ids) {
        return new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                int k = 1;
                ps.setLong(k++, first);
                for (long id : ids) {
                    ps.setLong(k++, id);
                }
            }
        };
    }

    private static int columns(int[] types) {
        return types == null ? 5 : 6;
    }

    private static int bindRow(PreparedStatement ps, int k, long key, long other, int appId, long ip, long addTime,
            Integer type) throws SQLException {
        ps.setLong(k++, key);
        ps.setLong(k++, other);
        ps.setInt(k++, appId);
        ps.setLong(k++, ip);
        ps.setTimestamp(k++, new Timestamp(addTime));
        if (type != null) {
            ps.setInt(k++, type);
        }
        return k;
    }

    /**
     * Runs the operation once per shard the keys route to, on the task pool, and waits for every
     * piece; the first failure is thrown once all are done.
     *
     * @return the rows the pieces changed
     */
    private int runOnShards(long[] keys, final PieceOperation operation) {
        List<Future<Integer>> pieces = new ArrayList<Future<Integer>>();
        for (final List<Long> piece : daoStrategy.splitInPieces(ArrayUtils.toObject(keys))) {
            pieces.add(taskPool.submit(new Callable<Integer>() {
                @Override
                public Integer call() {
                    return operation.run(daoStrategy.cope(piece.get(0)), piece);
                }
            }));
        }
        int affected = 0;
        RuntimeException failure = null;
        for (Future<Integer> piece : pieces) {
            try {
                affected += Uninterruptibles.getUninterruptibly(piece);
            } catch (ExecutionException e) {
                if (failure == null) {
                    failure = e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
        return affected;
    }
}
