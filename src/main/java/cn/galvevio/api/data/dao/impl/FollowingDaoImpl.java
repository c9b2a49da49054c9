/*
 * Manages follow rows keyed by the follower uid on top of FollowRowsDaoSupport. It passes that
 * class the insert and the two delete statements for rows of five columns with no type. Writes for
 * one follower run on that follower's shard. Writes that add one uid to many followers' lists, or
 * delete it from them, are split by shard and run on the task pool. Reads route by fromUid, log
 * and rethrow database errors, and return a uid-to-seconds map, a count or a following carrier
 * with times in seconds.
 */
package cn.galvevio.api.data.dao.impl;

import static cn.galvevio.api.data.dao.helper.AsyncDAOOperationHelper.createValuesPlaceHolders;

import cn.galvevio.api.data.dao.FollowingDao;
import cn.galvevio.api.data.dao.helper.DaoStrategy;
import cn.galvevio.api.data.model.Channel;
import cn.galvevio.api.user.UserFriendShipAttributes;
import cn.galvevio.api.user.UserFriendShipCarrier;
import cn.galvevio.api.util.FriendshipStatLogUtil.FriendshipHallMark;

import com.weibo.graph.util.GenericUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Follow rows (fromuid follows touid, with appid, ip and addtime) in the table family the strategy
 * routes by fromuid (FollowRowsDaoSupport, rows without a type). Writes for many followers go to
 * their shards in parallel on the task pool.
 */
public class FollowingDaoImpl extends FollowRowsDaoSupport implements FollowingDao {

    private static final String SQL_ADD = "INSERT IGNORE INTO {TABLENAME} (`fromuid`, `touid`, `appid`, `ip`, `addtime`) VALUES ";
    private static final String SQL_DEL = "DELETE FROM {TABLENAME} WHERE `fromuid` = ? AND `touid` IN ";
    /**
     * This statement is keyed by the followed uid first, so one statement removes a uid from the
     * lists of many followers on one shard.
     */
    private static final String SQL_DEL_FOLLOWERS = "DELETE FROM {TABLENAME} WHERE `touid` = ? AND `fromuid` IN ";
    private static final String SQL_QUERY_LIST = "SELECT `touid`, `addtime` FROM {TABLENAME} WHERE `fromuid` = ? ORDER BY `addtime` DESC";
    private static final String SQL_QUERY_COUNT = "SELECT COUNT(*) FROM {TABLENAME} WHERE `fromuid` = ?";
    private static final String SQL_QUERY_ATTRIBUTES = "SELECT `touid`, `appid`, `addtime` FROM {TABLENAME} WHERE `fromuid` = ? ORDER BY `addtime` DESC";
    private static final String SQL_QUERY_FOLLOWINGS = "SELECT `touid`, `appid`, `addtime` FROM {TABLENAME} WHERE `fromuid` = ? AND `touid` IN ";

    public static class Builder implements cn.galvevio.api.data.dao.helper.Builder<FollowingDaoImpl> {

        private final DaoStrategy<Long, Channel> daoStrategy;
        private final ThreadPoolExecutor taskPool;

        /**
         * Both the strategy and the pool are required; the pool runs the many-shard writes.
         */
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
        // The order matters: the support class uses the second statement for deletes by key and
        // the third for deletes by the other id.
        super(builder.daoStrategy, builder.taskPool, SQL_ADD, SQL_DEL, SQL_DEL_FOLLOWERS);
    }

    @Override
    public boolean addAttention(long fromUid, long toUid, int appId, String ip, long addTime) {
        // The single-pair form is true only when the insert added a row, and false when INSERT
        // IGNORE skipped an existing pair.
        return addAttentions(fromUid, new long[] { toUid }, appId, ip, addTime) > 0;
    }

    @Override
    public int addAttentions(long fromUid, long[] toUids, int appId, String ip, long addTime) {
        // Null types select the five-column insert with no type column.
        return addRows("add followings", fromUid, toUids, appId, ip, addTime, null);
    }

    @Override
    public int addAttentionsUninterruptibly(long[] fromUids, long toUid, int appId, String ip, long addTime) {
        // Each follower routes to its own shard; the result is the sum of rows added on every
        // shard.
        return addRows("add followers of many shards", fromUids, toUid, appId, ip, addTime, null);
    }

    @Override
    public boolean delAttention(long fromUid, long toUid) {
        return delAttentions(fromUid, new long[] { toUid }) > 0;
    }

    @Override
    public int delAttentions(long fromUid, long[] toUids) {
        return delRows("delete followings", fromUid, toUids);
    }

    @Override
    public int delAttentionsUninterruptibly(long[] fromUids, long toUid) {
        // Deletes the rows in which each fromUid follows toUid, grouped by the followers' shards.
        return delRows("delete followers of many shards", fromUids, toUid);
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
                            // The LinkedHashMap keeps the newest-first order of the rows; times
                            // are cut to seconds.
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
        // True when a row for the pair exists.
        return getFollowings(fromUid, new long[] { toUid }).getCount() > 0;
    }

    @Override
    public UserFriendShipCarrier getFollowings(long fromUid, long[] toUids) {
        Map<Long, UserFriendShipAttributes> found = new HashMap<Long, UserFriendShipAttributes>();
        // An empty order string leaves the database's own order, so the rows are re-sorted below.
        for (UserFriendShipAttributes attributes : queryFollowings(fromUid, toUids, "").getToUidsAttributes()) {
            found.put(attributes.getUid(), attributes);
        }
        List<UserFriendShipAttributes> ordered = new ArrayList<UserFriendShipAttributes>(found.size());
        // Rows come back in the order of toUids, with unmatched uids skipped; a uid listed twice
        // appears twice.
        for (long toUid : toUids) {
            if (found.containsKey(toUid)) {
                ordered.add(found.get(toUid));
            }
        }
        return followingCarrier(fromUid, ordered);
    }

    @Override
    public UserFriendShipCarrier getFollowingsOrderByTime(long fromUid, long[] toUids, boolean desc) {
        // desc gives newest first, otherwise oldest first.
        return queryFollowings(fromUid, toUids, desc ? " ORDER BY `addtime` DESC" : " ORDER BY `addtime` ASC");
    }

    @Override
    public UserFriendShipCarrier getFriendsAttributes(long fromUid) {
        // Returns every target of the follower with appid and add time, newest first, as a
        // carrier.
        return queryFollowingAttributes("query following attributes", fromUid, SQL_QUERY_ATTRIBUTES, fromUid);
    }

    private UserFriendShipCarrier queryFollowings(long fromUid, long[] toUids, String order) {
        // An empty list returns an empty carrier without a query, because the IN list needs a
        // value.
        if (toUids.length == 0) {
            return followingCarrier(fromUid, new ArrayList<UserFriendShipAttributes>(0));
        }
        // fromUid fills the `fromuid` condition first, and the targets fill the IN placeholders
        // after it.
        Object[] args = new Object[toUids.length + 1];
        args[0] = fromUid;
        System.arraycopy(ArrayUtils.toObject(toUids), 0, args, 1, toUids.length);
        return queryFollowingAttributes("query following attributes", fromUid,
                createValuesPlaceHolders(SQL_QUERY_FOLLOWINGS, 1, toUids.length, false) + order, args);
    }
}
