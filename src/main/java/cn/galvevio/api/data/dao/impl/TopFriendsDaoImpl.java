/*
 * Adds, removes and lists a user's special follows, one row per follower–target pair. Each method
 * asks the strategy for the channel of fromUid, swaps in the table of that channel, and runs a
 * single statement. On a data access error it writes a stat record through logError and rethrows.
 * Routing every call by fromUid keeps a user's inserts, deletes and list on the same shard.
 */
package cn.galvevio.api.data.dao.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.IpConvert;
import cn.galvevio.api.data.dao.TopFriendsDao;
import cn.galvevio.api.data.dao.helper.DaoStrategy;
import cn.galvevio.api.data.model.Channel;
import cn.galvevio.api.data.model.Pair;
import cn.galvevio.api.util.FriendshipStatLogUtil;
import cn.galvevio.api.util.FriendshipStatLogUtil.FriendshipHallMark;
import cn.galvevio.api.util.FriendshipStatLogUtil.FriendshipStatModule;

import com.weibo.graph.util.GenericUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Special-follow rows (fromuid marks touid, with appid, ip and addtime) in the table family the
 * strategy routes by fromuid.
 */
public class TopFriendsDaoImpl implements TopFriendsDao {

    /**
     * With INSERT IGNORE, an existing pair leaves the table unchanged and the update count at 0,
     * so addTopAttention then returns false.
     */
    private static final String SQL_ADD = "INSERT IGNORE INTO {TABLENAME} (`fromuid`, `touid`, `appid`, `ip`, `addtime`) VALUES (?, ?, ?, ?, ?)";
    private static final String SQL_DEL = "DELETE FROM {TABLENAME} WHERE `fromuid` = ? AND `touid` = ?";
    private static final String SQL_QUERY_LIST = "SELECT `touid`, `addtime` FROM {TABLENAME} WHERE `fromuid` = ? ORDER BY `addtime` DESC";

    /**
     * The only state; it is set once from the builder and shared by every call.
     */
    private final DaoStrategy<Long, Channel> daoStrategy;

    public static class Builder implements cn.galvevio.api.data.dao.helper.Builder<TopFriendsDaoImpl> {

        private final DaoStrategy<Long, Channel> daoStrategy;

        /**
         * A null strategy is rejected when the builder is made, before any DAO exists.
         */
        public Builder(DaoStrategy<Long, Channel> daoStrategy) {
            this.daoStrategy = GenericUtil.checkNotNull(daoStrategy, "DAO strategy");
        }

        @Override
        public TopFriendsDaoImpl build() {
            return new TopFriendsDaoImpl(this);
        }
    }

    private TopFriendsDaoImpl(Builder builder) {
        this.daoStrategy = builder.daoStrategy;
    }

    @Override
    public boolean addTopAttention(final long fromUid, final long toUid, final int appId, final String ip, final long addTime) {
        // The channel is resolved before the try, so only errors from the statement itself are
        // logged here.
        Channel channel = daoStrategy.cope(fromUid);
        try {
            return channel.channel.update(daoStrategy.replaceSQLBasedOnSplit(SQL_ADD, channel), new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps) throws SQLException {
                    ps.setLong(1, fromUid);
                    ps.setLong(2, toUid);
                    ps.setInt(3, appId);
                    // The IP is stored as a number produced by IpConvert, and addTime is taken as
                    // epoch milliseconds for the Timestamp.
                    ps.setLong(4, IpConvert.ipToLong(ip));
                    ps.setTimestamp(5, new Timestamp(addTime));
                }
            }) > 0;
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.ADD, "add a special follow", fromUid, e);
            throw e;
        }
    }

    @Override
    public boolean delTopAttention(final long fromUid, final long toUid) {
        Channel channel = daoStrategy.cope(fromUid);
        try {
            // True only when a row was actually deleted; a missing pair gives false with no error.
            return channel.channel.update(daoStrategy.replaceSQLBasedOnSplit(SQL_DEL, channel), new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps) throws SQLException {
                    ps.setLong(1, fromUid);
                    ps.setLong(2, toUid);
                }
            }) > 0;
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.DEL, "delete a special follow", fromUid, e);
            throw e;
        }
    }

    @Override
    public Map<Long, Long> getTopAttentions(long fromUid) {
        // A LinkedHashMap keeps the newest-first order the query returns.
        final Map<Long, Long> topAttentions = new LinkedHashMap<Long, Long>();
        Channel channel = daoStrategy.cope(fromUid);
        try {
            channel.channel.query(daoStrategy.replaceSQLBasedOnSplit(SQL_QUERY_LIST, channel), new Object[] { fromUid },
                    new RowCallbackHandler() {
                        @Override
                        public void processRow(ResultSet rs) throws SQLException {
                            // The add time is stored as milliseconds and reported in seconds,
                            // truncated: 5,999 ms becomes 5.
                            topAttentions.put(rs.getLong("touid"), rs.getTimestamp("addtime").getTime() / 1000);
                        }
                    });
        } catch (DataAccessException e) {
            logError(FriendshipHallMark.QUERY, "query special follows", fromUid, e);
            throw e;
        }
        return topAttentions;
    }

    /**
     * The record carries the DAO module, the behaviour text, the hall mark for the kind of
     * operation, fromUid and the exception.
     */
    private static void logError(FriendshipHallMark hallMark, String behaviour, long fromUid, Exception e) {
        ApiLogger.error(FriendshipStatLogUtil.catenateStatRecord(FriendshipStatModule.DAO, behaviour, hallMark,
                "DataAccess Exception", Pair.of("fromUid", fromUid), e));
    }
}
