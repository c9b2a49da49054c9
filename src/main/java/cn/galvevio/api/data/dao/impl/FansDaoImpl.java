/*
 * Reads one user's followers from the sharded follower table. Each public method builds a SELECT
 * or COUNT on `fromuid`; query or count then picks the shard from the followed uid, puts that uid
 * first among the parameters and collects rows with add times in milliseconds. The rows come back
 * in one of three forms: plain uid arrays, carriers whose add times are cut to seconds, or
 * UserAttentions that keep milliseconds and carry the last row's time as a paging cursor. Most
 * lists are newest first, with ties broken by ascending follower uid. A database error is logged
 * with the uid and rethrown.
 */
package cn.galvevio.api.data.dao.impl;

import static cn.galvevio.api.data.dao.helper.AsyncDAOOperationHelper.createValuesPlaceHolders;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.dao.FansDao;
import cn.galvevio.api.data.dao.helper.DaoStrategy;
import cn.galvevio.api.data.model.Channel;
import cn.galvevio.api.data.model.Pair;
import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.user.UserFriendShipAttributes;
import cn.galvevio.api.user.UserFriendShipCarrier;
import cn.galvevio.api.util.FriendshipStatLogUtil;
import cn.galvevio.api.util.FriendshipStatLogUtil.FriendshipHallMark;
import cn.galvevio.api.util.FriendshipStatLogUtil.FriendshipStatModule;

import com.weibo.graph.util.GenericUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Reads the follower rows of the table family the strategy routes by the followed uid: `fromuid`
 * is followed by `touid` (the rows FollowerDaoImpl writes), with appid and addtime.
 */
public class FansDaoImpl implements FansDao {

    private static final String SELECT = "SELECT `touid`, `appid`, `addtime` FROM {TABLENAME} WHERE `fromuid` = ?";
    /**
     * The `touid` tie-break gives rows with the same add time a fixed order, which the keyset
     * condition in getFollowersByCursor relies on.
     */
    private static final String NEWEST_FIRST = " ORDER BY `addtime` DESC, `touid`";
    private static final String SQL_COUNT = "SELECT COUNT(*) FROM {TABLENAME} WHERE `fromuid` = ?";

    private final DaoStrategy<Long, Channel> daoStrategy;

    public static class Builder implements cn.galvevio.api.data.dao.helper.Builder<FansDaoImpl> {

        private final DaoStrategy<Long, Channel> daoStrategy;

        /**
         * The reads run on the caller's thread; the task pool is taken as the other relation DAOs
         * take it.
         */
        public Builder(DaoStrategy<Long, Channel> daoStrategy, ThreadPoolExecutor taskPool) {
            // Only the strategy is kept; the pool is checked for null and then dropped.
            this.daoStrategy = GenericUtil.checkNotNull(daoStrategy, "DAO strategy");
            GenericUtil.checkNotNull(taskPool, "task pool");
        }

        @Override
        public FansDaoImpl build() {
            return new FansDaoImpl(this);
        }
    }

    private FansDaoImpl(Builder builder) {
        this.daoStrategy = builder.daoStrategy;
    }

    @Override
    public boolean checkFan(long fromUid, long toUid) {
        // A fan row lives in the followed user's table, so the lookup routes by toUid and looks
        // for fromUid in `touid`; it is true when at least one row matches.
        return query(toUid, SELECT + " AND `touid` = ?", fromUid).size() > 0;
    }

    @Override
    public Map<Long, Long> getFollowers(long id) {
        Map<Long, Long> followers = new LinkedHashMap<Long, Long>();
        for (UserFriendShipAttributes row : query(id, SELECT + NEWEST_FIRST)) {
            // The LinkedHashMap keeps the newest-first order of the rows; its values are add times
            // cut to seconds, e.g. 1,500,999 ms becomes 1500.
            followers.put(row.getUid(), row.getAddTime() / 1000);
        }
        return followers;
    }

    @Override
    public long[] getFollowers(long id, int startAt, int count) {
        // startAt is the row offset and count the page size; both are bound after the uid as the
        // LIMIT parameters.
        return uids(query(id, SELECT + NEWEST_FIRST + " LIMIT ?, ?", startAt, count));
    }

    @Override
    public UserFriendShipCarrier getFans(long id, int startAt, int fetchCount) {
        return carrier(id, query(id, SELECT + NEWEST_FIRST + " LIMIT ?, ?", startAt, fetchCount));
    }

    @Override
    public long[] getFollowersForeMost(long id, int count) {
        // Oldest first, so this returns the first count followers ever added.
        return uids(query(id, SELECT + " ORDER BY `addtime`, `touid` LIMIT ?", count));
    }

    @Override
    public UserFriendShipCarrier getFansAttributes(long id) {
        return carrier(id, query(id, SELECT + NEWEST_FIRST));
    }

    @Override
    public int getFollowersCount(long id) {
        return count(id, SQL_COUNT);
    }

    @Override
    public int queryFollowersCountAtGivenTimestamp(long user, long millisecondsTimestamp) {
        // Counts followers added up to and including the given moment.
        return count(user, SQL_COUNT + " AND `addtime` <= ?", new Timestamp(millisecondsTimestamp));
    }

    @Override
    public UserFriendShipCarrier getFollowers(long id, long[] followers) {
        // An empty id list returns an empty carrier without a query, because an IN list needs at
        // least one value.
        if (followers.length == 0) {
            return carrier(id, new ArrayList<UserFriendShipAttributes>(0));
        }
        String sql = createValuesPlaceHolders(SELECT + " AND `touid` IN ", 1, followers.length, false) + NEWEST_FIRST;
        // The boxed ids follow the routed uid as the remaining parameters, one per IN placeholder.
        return carrier(id, query(id, sql, (Object[]) ArrayUtils.toObject(followers)));
    }

    @Override
    public UserAttentions getFollowersByCursor(long user, Long cursor, int fetchCount, Long userForFiltering) {
        // A null cursor starts from the current time, and a null filter becomes 0.
        Timestamp time = new Timestamp(cursor == null ? System.currentTimeMillis() : cursor);
        long filter = userForFiltering == null ? 0L : userForFiltering;
        // Keyset paging: rows strictly older than the cursor, plus rows at exactly the cursor time
        // whose follower uid is above the filter. This matches the DESC time, ASC uid order, so
        // passing in the last row's time and uid from one page gives the next page without
        // repeats.
        return attentions(user, query(user, SELECT + " AND (`addtime` < ? OR (`addtime` = ? AND `touid` > ?))" + NEWEST_FIRST
                + " LIMIT ?", time, time, filter, fetchCount));
    }

    @Override
    public UserAttentions getFollowersByPage(long uid, long cursor, int count, long filterUid) {
        // The page cursor is in seconds and is scaled to milliseconds, e.g. 1500 becomes
        // 1,500,000; only lastAddtime is scaled back to seconds, while the per-row times stay in
        // milliseconds.
        UserAttentions followers = getFollowersByCursor(uid, cursor * 1000, count, filterUid);
        followers.setLastAddtime(followers.getLastAddtime() / 1000);
        return followers;
    }

    @Override
    public UserAttentions getFollowersByAddtime(long uid, long timestamp, int count) {
        // Returns followers added strictly after the timestamp, newest first, at most count of
        // them.
        return attentions(uid, query(uid, SELECT + " AND `addtime` > ?" + NEWEST_FIRST + " LIMIT ?", new Timestamp(timestamp),
                count));
    }

    @Override
    public UserAttentions getFollowersByTimes(long uid, long startTime, long endTime) {
        // Both ends are inclusive, and the result is capped at 5000 rows.
        return attentions(uid, query(uid, SELECT + " AND `addtime` >= ? AND `addtime` <= ?" + NEWEST_FIRST + " LIMIT 5000",
                new Timestamp(startTime), new Timestamp(endTime)));
    }

    @Override
    public UserAttentions getTheFirstFollowerst(long id) {
        // Returns the oldest follower only; with no rows the result has zero entries and
        // lastAddtime 0.
        return attentions(id, query(id, SELECT + " ORDER BY `addtime`, `touid` LIMIT 1"));
    }

    @Override
    public long getLimitFollowAddtime(long uid, int limit) {
        // Offset limit - 1 picks the limit-th newest follower, e.g. limit 3 skips two rows. With
        // too few rows the result is 0; otherwise it is that row's add time in milliseconds.
        List<UserFriendShipAttributes> rows = query(uid, SELECT + NEWEST_FIRST + " LIMIT ?, 1", limit - 1);
        return rows.isEmpty() ? 0L : rows.get(0).getAddTime();
    }

    /**
     * The rows of the followed uid id, add times in milliseconds.
     */
    private List<UserFriendShipAttributes> query(long id, String sql, Object... more) {
        Channel channel = daoStrategy.cope(id);
        // The uid goes first because every statement starts with `fromuid` = ?; the extra values
        // fill the later placeholders in order.
        Object[] args = new Object[more.length + 1];
        args[0] = id;
        System.arraycopy(more, 0, args, 1, more.length);
        final List<UserFriendShipAttributes> rows = new ArrayList<UserFriendShipAttributes>();
        try {
            // The table-name placeholder is replaced for the chosen shard before the statement
            // runs.
            channel.channel.query(daoStrategy.replaceSQLBasedOnSplit(sql, channel), args, new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    rows.add(new UserFriendShipAttributes(rs.getLong("touid"), rs.getInt("appid"),
                            rs.getTimestamp("addtime").getTime()));
                }
            });
        } catch (DataAccessException e) {
            logError(id, e);
            throw e;
        }
        return rows;
    }

    private int count(long id, String sql, Object... more) {
        Channel channel = daoStrategy.cope(id);
        Object[] args = new Object[more.length + 1];
        args[0] = id;
        System.arraycopy(more, 0, args, 1, more.length);
        try {
            return channel.channel.queryForObject(daoStrategy.replaceSQLBasedOnSplit(sql, channel), Integer.class, args);
        } catch (DataAccessException e) {
            logError(id, e);
            throw e;
        }
    }

    private static long[] uids(List<UserFriendShipAttributes> rows) {
        long[] uids = new long[rows.size()];
        for (int i = 0; i < uids.length; i++) {
            uids[i] = rows.get(i).getUid();
        }
        return uids;
    }

    /**
     * Add times in seconds.
     */
    private static UserFriendShipCarrier carrier(long id, List<UserFriendShipAttributes> rows) {
        // Each row is copied with its time divided by 1000, so the queried rows keep their
        // milliseconds.
        UserFriendShipAttributes[] attributes = new UserFriendShipAttributes[rows.size()];
        for (int i = 0; i < attributes.length; i++) {
            UserFriendShipAttributes row = rows.get(i);
            attributes[i] = new UserFriendShipAttributes(row.getUid(), row.getAppId(), row.getAddTime() / 1000);
        }
        UserFriendShipCarrier carrier = new UserFriendShipCarrier(id, UserFriendShipCarrier.CarrierType.follower);
        carrier.setToUidsAttributes(attributes);
        carrier.setCount(attributes.length);
        return carrier;
    }

    /**
     * Add times in milliseconds; lastAddtime is the last one's.
     */
    private static UserAttentions attentions(long id, List<UserFriendShipAttributes> rows) {
        long[] times = new long[rows.size()];
        for (int i = 0; i < times.length; i++) {
            times[i] = rows.get(i).getAddTime();
        }
        // lastAddtime is the final row's time, which is the oldest in a newest-first list; callers
        // pass it back as the next cursor. An empty list gives 0.
        return new UserAttentions(id, uids(rows), times, times.length, times.length > 0 ? times[times.length - 1] : 0L);
    }

    private static void logError(long id, Exception e) {
        ApiLogger.error(FriendshipStatLogUtil.catenateStatRecord(FriendshipStatModule.DAO, "query followers",
                FriendshipHallMark.QUERY, "DataAccess Exception", Pair.of("id", id), e));
    }
}
