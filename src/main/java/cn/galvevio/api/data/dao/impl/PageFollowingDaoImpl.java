/*
 * Stores the pages a user follows, each row with a type, and reads them back. getAttentions is the
 * main read: it returns each page with its type and its add time in seconds, newest first, and
 * getFriends narrows that to the type alone. Inserts and deletes for one follower or many delegate
 * to the inherited addRows and delRows. Type lookups, attribute reads and batch type updates run
 * directly on the channel picked for fromUid. Errors on the direct paths are logged with fromUid
 * through logError and then rethrown.
 */
package cn.galvevio.api.data.dao.impl;

import cn.galvevio.api.data.dao.PageFollowingDao;
import cn.galvevio.api.data.dao.helper.DaoStrategy;
import cn.galvevio.api.data.model.Channel;
import cn.galvevio.api.user.UserFriendShipCarrier;
import cn.galvevio.api.util.FriendshipStatLogUtil.FriendshipHallMark;

import com.weibo.graph.util.GenericUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Page follow rows (fromuid follows the page touid of a type, with appid, ip and addtime) in the
 * table family the strategy routes by fromuid (FollowRowsDaoSupport). Writes for many followers go to their
 * shards in parallel on the task pool.
 */
public class PageFollowingDaoImpl extends FollowRowsDaoSupport implements PageFollowingDao {

    /**
     * These three go to the parent constructor in this order; SQL_DEL_FOLLOWERS removes one page
     * from many followers.
     */
    private static final String SQL_ADD = "INSERT IGNORE INTO {TABLENAME} (`fromuid`, `touid`, `appid`, `ip`, `addtime`, `type`) VALUES ";
    private static final String SQL_DEL = "DELETE FROM {TABLENAME} WHERE `fromuid` = ? AND `touid` IN ";
    private static final String SQL_DEL_FOLLOWERS = "DELETE FROM {TABLENAME} WHERE `touid` = ? AND `fromuid` IN ";
    /**
     * getAttentions assembles its query from SQL_QUERY_LIST, an optional SQL_OF_TYPE and then
     * SQL_NEWEST_FIRST, so the type filter always comes before ORDER BY.
     */
    private static final String SQL_QUERY_LIST = "SELECT `touid`, `type`, `addtime` FROM {TABLENAME} WHERE `fromuid` = ?";
    private static final String SQL_OF_TYPE = " AND `type` = ?";
    private static final String SQL_NEWEST_FIRST = " ORDER BY `addtime` DESC";
    private static final String SQL_QUERY_TYPE = "SELECT `type` FROM {TABLENAME} WHERE `fromuid` = ? AND `touid` = ?";
    private static final String SQL_QUERY_ATTRIBUTES = "SELECT `touid`, `appid`, `addtime` FROM {TABLENAME} WHERE `fromuid` = ? ORDER BY `addtime` DESC";
    private static final String SQL_UPDATE_TYPE = "UPDATE {TABLENAME} SET `type` = ? WHERE `fromuid` = ? AND `touid` = ?";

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
        super(builder.daoStrategy, builder.taskPool, SQL_ADD, SQL_DEL, SQL_DEL_FOLLOWERS);
    }

    @Override
    public Map<Long, List<Long>> getAttentions(long fromUid, int type) {
        // A LinkedHashMap keeps the newest-first row order of the query.
        final Map<Long, List<Long>> attentions = new LinkedHashMap<Long, List<Long>>();
        Channel channel = daoStrategy.cope(fromUid);
        String sql = daoStrategy.replaceSQLBasedOnSplit(SQL_QUERY_LIST, channel);
        Object[] args = new Object[] { fromUid };
        // A type of 0 lists every type. Any other value appends the filter and adds the type to
        // the arguments so the placeholders match; type 2 gives "... WHERE fromuid = ? AND type =
        // ? ORDER BY addtime DESC" with {fromUid, 2}.
        if (type != 0) {
            sql += SQL_OF_TYPE;
            args = new Object[] { fromUid, type };
        }
        try {
            channel.channel.query(sql + SQL_NEWEST_FIRST, args, new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    // The value list is [type, add time in seconds]. The milliseconds are divided
                    // by 1000 and truncated, so 5,999 ms becomes 5.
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
        // One page and one type are wrapped into arrays; the result is true when the batch count
        // is positive.
        return addAttention(fromUid, new long[] { toUid }, appId, ip, addTime, new int[] { type }) > 0;
    }

    @Override
    public int addAttention(long fromUid, long[] toUids, int appId, String ip, long addTime, int[] types) {
        return addRows("add page followings", fromUid, toUids, appId, ip, addTime, types);
    }

    @Override
    public int addAttentions(long[] fromUids, long toUid, int appId, String ip, long addTime, int type) {
        // The single type is repeated once for every follower, so the types line up with fromUids.
        return addRows("add page followers of many shards", fromUids, toUid, appId, ip, addTime,
                sameType(type, fromUids.length));
    }

    @Override
    public int getPageType(long fromUid, long toUid) {
        Channel channel = daoStrategy.cope(fromUid);
        try {
            List<Integer> types = channel.channel.queryForList(daoStrategy.replaceSQLBasedOnSplit(SQL_QUERY_TYPE, channel),
                    Integer.class, fromUid, toUid);
            // With no row, 0 is returned, the same value a stored type 0 would give.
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
    public int delAttention(long fromUid, long[] toUids) {
        return delRows("delete page followings", fromUid, toUids);
    }

    @Override
    public int delAttention(long[] fromUids, long toUid) {
        return delRows("delete page followers of many shards", fromUids, toUid);
    }

    @Override
    public Map<Long, Integer> getFriends(long fromUid, int type) {
        Map<Long, Integer> friends = new LinkedHashMap<Long, Integer>();
        for (Map.Entry<Long, List<Long>> attention : getAttentions(fromUid, type).entrySet()) {
            // Index 0 of each value list is the type, narrowed back to an int.
            friends.put(attention.getKey(), attention.getValue().get(0).intValue());
        }
        return friends;
    }

    @Override
    public UserFriendShipCarrier getFriendsPageAttributes(long fromUid) {
        // fromUid both picks the shard and is the only bound parameter.
        return queryFollowingAttributes("query page following attributes", fromUid, SQL_QUERY_ATTRIBUTES, fromUid);
    }

    @Override
    public int[] updateAttentions(final long fromUid, final List<Long> toUids, final List<Integer> types) {
        Channel channel = daoStrategy.cope(fromUid);
        try {
            // Runs one UPDATE per index, pairing the i-th type with the i-th page. The batch size
            // comes from toUids, so types must be at least as long. The array holds the row count
            // of each statement.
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
}
