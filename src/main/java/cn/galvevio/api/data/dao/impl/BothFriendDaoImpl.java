/*
 * Keeps a user's mutual-friend list in a family of bothfriends_$table$ tables spread over several
 * databases. Each operation takes its SQL constant and lets generateTableName swap $table$ for a
 * hash of fromUid. It then runs the statement on the JdbcTemplate that locateJdbcTemplate picks
 * from the same fromUid, so all rows for one user share one table and one database. The template
 * list must be set through setJdbcTemplates before any call. Queries turn a no-record exception
 * into null or an empty result and log and rethrow other data-access failures, while the write
 * methods let exceptions propagate uncaught.
 */
package cn.galvevio.api.data.dao.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.api.commons.util.ArrayUtil;
import cn.galvevio.api.commons.util.SystemTimer;
import cn.galvevio.api.data.dao.BothFriendDao;
import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.api.data.model.Pair;
import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.util.FriendshipStatLogUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;

import static cn.galvevio.api.data.dao.helper.AsyncDAOOperationHelper.createValuesPlaceHolders;

public class BothFriendDaoImpl implements BothFriendDao {

    /**
     * Every statement carries the $table$ token that generateTableName replaces. The delete and
     * multi-row query end at IN so a placeholder list can be appended, and the insert already
     * holds one (?, ?, ?) group.
     */
    private static String SQL_QUERY_LIST = "SELECT `touid`,`addtime` FROM bothfriends_$table$ WHERE fromuid=? ORDER BY addtime DESC";
    private static String SQL_INSERT_BATCH = "INSERT IGNORE INTO bothfriends_$table$ (`fromuid`, `touid`, `addtime`) VALUES ( ?, ?, ?)";
    private static String SQL_DELETE_BATCH = "DELETE FROM bothfriends_$table$ WHERE `fromuid` = ? AND `touid` IN ";

    /**
     * flag holds the relation string that getBothFriendRelation reads and updateBothFriendRelation
     * writes.
     */
    private static String SQL_QUERY_BOTHFRIEND_RELATION = "SELECT `flag` FROM bothfriends_$table$ WHERE `fromuid`=? AND `touid`=?";
    private static String SQL_UPDATE_BOTHFRIEND_RELATION = "UPDATE bothfriends_$table$ set `flag`=? WHERE `fromuid`=? AND `touid`=?";

    private static String SQL_QUERY_SINGLE_ROW = "SELECT 1 FROM bothfriends_$table$ WHERE `fromuid`=? AND `touid`=?";
    private static String SQL_QUERY_MULTI_ROW = "SELECT `touid` FROM bothfriends_$table$ WHERE `fromuid`= ? AND `touid` IN ";


    private List<JdbcTemplate> jdbcTemplates;
    private static String TAB_SUFFIX = "$table$";
    /**
     * Shared static sharding settings: 128 tables over 4 databases gives 32 tables per database,
     * which locateJdbcTemplate uses to turn a table hash into a template index.
     */
    private static int tableCount = 128;
    private static int databaseCount = 4;
    private static boolean split = true;


    @Override
    public UserAttentions getBothFriends(long fromUid) {
        // Two parallel lists keep touid and addtime aligned by row, in the query's newest-first
        // order.
        final List<Long> toUids = new ArrayList<Long>();
        final List<Long> addTimes = new ArrayList<Long>();
        try {
            this.locateJdbcTemplate(fromUid).query(generateTableName(SQL_QUERY_LIST, fromUid), new Object[] { fromUid },
                    new RowCallbackHandler() {
                        @Override
                        public void processRow(ResultSet rs) throws SQLException {
                            if (null != rs) {
                                long touid = rs.getLong("touid");
                                // addtime is reduced from milliseconds to whole seconds by integer
                                // division, so 1400000000123 becomes 1400000000.
                                long addTime = rs.getTimestamp("addtime").getTime() / 1000;
                                toUids.add(touid);
                                addTimes.add(addTime);
                            }
                        }


                    });
            Long[] toUidsLong = toUids.toArray(new Long[]{});
            Long[] addTimesLong = addTimes.toArray(new Long[]{});
            // A user with no rows gets a UserAttentions with empty arrays and count 0; null comes
            // back only on IncorrectResultSizeDataAccessException.
            UserAttentions ua = new UserAttentions(fromUid, ArrayUtils.toPrimitive(toUidsLong), ArrayUtils.toPrimitive(addTimesLong),
                    toUidsLong.length);
            return ua;
        } catch (IncorrectResultSizeDataAccessException e) {
            ApiLogger.warn("BothFriendDaoImpl DataAccess NoRecord", e);
            return null;
        } catch (DataAccessException e) {
            ApiLogger
                    .error(FriendshipStatLogUtil.catenateStatRecord(FriendshipStatLogUtil.FriendshipStatModule.DAO, "check a fan",
                            FriendshipStatLogUtil.FriendshipHallMark.QUERY, "DataAccess Exception", Pair.of("fromUid", fromUid), e));
            throw e;
        }
    }

    @Override
    public int addBothFriends(long fromUid, final long[] toUids, final long addTime) {
        // When the MODE system property is "local", IGNORE is stripped, so duplicates raise an
        // error instead of being skipped. The base SQL already has one group and the setter binds
        // three values per uid, so toUids.length - 1 extra groups are requested.
        String replacedSql =
                createValuesPlaceHolders("local".equals(System.getProperty("MODE")) ? SQL_INSERT_BATCH.replace("IGNORE", "")
                        : SQL_INSERT_BATCH, toUids.length - 1, 3, true);
        int affected =
                this.locateJdbcTemplate(fromUid).update(generateTableName(replacedSql, fromUid), new PreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement ps) throws SQLException {
                        int k = 1;
                        for (int i = 0; i != toUids.length; i++) {
                            ps.setLong(k++, fromUid);
                            ps.setLong(k++, toUids[i]);
                            // A nonzero addTime is used as milliseconds as given; 0 means now,
                            // read from SystemTimer separately for each row.
                            if (0L != addTime) {
                                ps.setTimestamp(k, new Timestamp(addTime));
                            } else {
                                ps.setTimestamp(k, new Timestamp(SystemTimer.currentTimeMillis()));
                            }
                            k++;
                        }
                    }
                });
        return affected;
    }

    @Override
    public int addBothFriendsWithTime(long fromUid, final long[] toUids, final long[] addTimes) {
        // Uses the same placeholder layout as addBothFriends but without the local-mode change;
        // addTimes must be at least as long as toUids, since each row reads addTimes[i].
        String replacedSql = createValuesPlaceHolders(SQL_INSERT_BATCH, toUids.length - 1, 3, true);
        ApiLogger.info("addBothFriends : " + generateTableName(replacedSql, fromUid));
        int affected =
                this.locateJdbcTemplate(fromUid).update(generateTableName(replacedSql, fromUid), new PreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement ps) throws SQLException {
                        int k = 1;
                        for (int i = 0; i != toUids.length; i++) {
                            ps.setLong(k++, fromUid);
                            ps.setLong(k++, toUids[i]);
                            // A time of 1400000000 is below the bound and is stored as
                            // 1400000000000 ms, while 1400000000000 is stored unchanged; 0 means
                            // now.
                            long addTime = addTimes[i];
                            if (0L != addTime) {
                                // values below this bound are taken as seconds
                                if (addTime < 10000000000L) {
                                    ps.setTimestamp(k, new Timestamp(addTime * 1000));
                                } else {
                                    ps.setTimestamp(k, new Timestamp(addTime));
                                }
                            } else {
                                ps.setTimestamp(k, new Timestamp(SystemTimer.currentTimeMillis()));
                            }
                            k++;
                        }
                    }
                });
        return affected;
    }

    @Override
    public int delBothFriends(long fromUid, final long[] toUids) {
        // Requests one IN group of toUids.length placeholders; index 1 is fromUid and the uids
        // follow, so three uids bind indices 2 to 4.
        String placedSql = createValuesPlaceHolders(SQL_DELETE_BATCH, 1, toUids.length, false);
        int affected = 0;
        affected =
                this.locateJdbcTemplate(fromUid).update(generateTableName(placedSql, fromUid), new PreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement ps) throws SQLException {
                        int i = 1;
                        ps.setLong(i++, fromUid);
                        for (long toUid : toUids) {
                            ps.setLong(i++, toUid);
                        }
                    }
                });
        // Logs the resolved table, the uids and the number of rows removed.
        ApiLogger.info("delbothfriends : " + generateTableName(placedSql, fromUid) + "touids :" + Arrays.toString(toUids) + " count :"
                + affected);
        return affected;
    }

    @Override
    public String getBothFriendRelation(long fromUid, final long toUid) {
        // Only the first flag read is returned, and a pair with no matching row returns null.
        final List<String> relation = new ArrayList<String>(1);
        try {
            this.locateJdbcTemplate(fromUid).query(generateTableName(SQL_QUERY_BOTHFRIEND_RELATION, fromUid),
                    new Object[] { fromUid, toUid }, new RowCallbackHandler() {
                        @Override
                        public void processRow(ResultSet rs) throws SQLException {
                            if (null != rs) {
                                relation.add(rs.getString("flag"));
                            }
                        }
                    });
            if (relation.isEmpty())
                return null;
            return relation.get(0);
        } catch (IncorrectResultSizeDataAccessException e) {
            ApiLogger.warn("BothFriendDaoImpl DataAccess NoRecord", e);
            return null;
        } catch (DataAccessException e) {
            ApiLogger.error(FriendshipStatLogUtil.catenateStatRecord(FriendshipStatLogUtil.FriendshipStatModule.DAO, "get bothfriend relation",
                    FriendshipStatLogUtil.FriendshipHallMark.QUERY, "DataAccess Exception", Pair.of("fromUid", fromUid), e));
            throw e;
        }
    }

    @Override
    public boolean updateBothFriendRelation(final long fromUid, final long toUid, final String relation) {
        int affected =
                locateJdbcTemplate(fromUid).update(generateTableName(SQL_UPDATE_BOTHFRIEND_RELATION, fromUid), new PreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement ps) throws SQLException {
                        ps.setString(1, relation);
                        ps.setLong(2, fromUid);
                        ps.setLong(3, toUid);
                    }
                });

        // True only when exactly one row changed; a missing pair or more than one matching row
        // gives false.
        return affected == 1 ? true : false;
    }

    @Override
    public Set<Long> checkBothFriendsInDB(final long fromUid, final long[] toUids) {
        final Set<Long> result = new HashSet<Long>();
        // A non-positive fromUid or a null or empty toUids skips the database and returns an empty
        // set.
        if (fromUid > 0 && toUids != null && toUids.length != 0) {
            String sql = SQL_QUERY_SINGLE_ROW;
            Object[] args = new Object[] { fromUid, toUids[0] };
            // For several uids the args become fromUid followed by each uid, converted to objects
            // so that arraycopy can store them in the Object array.
            if (toUids.length > 1) {
                sql = createValuesPlaceHolders(SQL_QUERY_MULTI_ROW, 1, toUids.length, false);
                args = new Object[1 + toUids.length];
                args[0] = fromUid;
                System.arraycopy(ArrayUtil.toLongArr(toUids), 0, args, 1, toUids.length);
            }
            try {
                this.locateJdbcTemplate(fromUid).query(generateTableName(sql, fromUid), args, new RowCallbackHandler() {
                    @Override
                    public void processRow(ResultSet rs) throws SQLException {
                        if (null != rs) {
                            // The single-uid query selects the constant 1, so a hit adds toUids[0]
                            // itself; the IN query returns the matching touid in column 1.
                            if (toUids.length == 1) {
                                result.add(toUids[0]);
                            } else {
                                result.add(rs.getLong(1));// 数据库中存在的uid
                            }
                        }
                    }

                });
                // Drops a 0 id, whether it was passed in on the single-uid path or read from the
                // table.
                result.remove(0L);
                return result;
            } catch (IncorrectResultSizeDataAccessException e) {
                ApiLogger.warn("BothFriendDaoImpl DataAccess NoRecord", e);
                return result;
            } catch (DataAccessException e) {
                ApiLogger.error(FriendshipStatLogUtil.catenateStatRecord(FriendshipStatLogUtil.FriendshipStatModule.DAO, "check bothfriends",
                        FriendshipStatLogUtil.FriendshipHallMark.QUERY, "DataAccess Exception", Pair.of("fromUid", fromUid), e));
                throw e;
            }
        }
        return result;
    }


    /**
     * With split on, $table$ becomes the attention hash of fromUid over 128 tables. With it off,
     * "_$table$" is removed, so every user shares the table bothfriends.
     */
    public String generateTableName(String sql, long fromUid) {
        String result = null;
        if (this.isSplit()) {
            String hash = ApiUtil.getAttentionHash(fromUid, BothFriendDaoImpl.tableCount);
            result = sql.replace(TAB_SUFFIX, hash);
        } else {
            result = sql.replace("_" + TAB_SUFFIX, "");
        }
        return result;
    }

    /**
     * Falls back to the first template when split is off. With split on, the table hash divided by
     * 32 picks the database: a hash of 70 gives 70 / 32 = 2, the third template, so hashes 0 to
     * 127 need four templates in the list.
     */
    private JdbcTemplate locateJdbcTemplate(long id) {
        JdbcTemplate jdbcTemplate = jdbcTemplates.get(0);
        if (this.isSplit()) {
            int hashed = ApiUtil.getHash4split(id, BothFriendDaoImpl.tableCount);
            int splitIndex = hashed / (BothFriendDaoImpl.tableCount / BothFriendDaoImpl.databaseCount);
            ApiLogger.info("split index : " + splitIndex);
            jdbcTemplate = jdbcTemplates.get(splitIndex);
        }
        return jdbcTemplate;
    }

    public static boolean isSplit() {
        return BothFriendDaoImpl.split;
    }

    /**
     * Must be called before any DAO method; the list is stored as given, with no null or size
     * check.
     */
    public void setJdbcTemplates(List<JdbcTemplate> jdbcTemplates) {
        this.jdbcTemplates = jdbcTemplates;
    }
}
