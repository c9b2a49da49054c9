/*
 * Stores and reads per-user "filtered" and "secret" relations in MySQL tables through one
 * JdbcTemplate; each row holds uid, filteruid, ctime and a flag byte, and the flag alone tells the
 * two kinds apart. Every method first resolves the {TABLENAME} placeholder with generateTable,
 * which picks one shared table or a uid-sharded one depending on splitTable and tableCount, and
 * the batch methods then inline their values with concatenateBatchSQL. The JdbcTemplate, split
 * switch and table count come in through setters and must be set before any call. Times go in and
 * come out as epoch seconds and are stored as SQL timestamps, with 0 on input meaning now.
 */
package cn.galvevio.api.data.dao.impl;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.api.data.dao.FeedFilteredDao;
import cn.galvevio.api.data.dao.util.DaoUtil;
import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.user.UserFriendShipAttributes.FriendShipType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;

public class FeedFilteredDaoImpl implements FeedFilteredDao {

    /**
     * Shard count used by generateTable when splitTable is on and setTableCount was never called.
     */
    public static final int FEED_FILTER_TABLE_DEFAULT_COUNT = 64;

    public static final String TABLENAME_PLACEHOLDER = "{TABLENAME}";

    /**
     * Operation codes that concatenateBatchSQL compares against; any other value returns the SQL
     * with only the table name filled in.
     */
    private static final int BATCH_INSERT = 1;
    private static final int BATCH_DELETE = -1;

    /**
     * Rows come back newest first, so the first row carries the latest ctime, which the readers
     * report as the last add time.
     */
    private static final String SQL_QUERY_FILTERED =
            "SELECT `filteruid`, `ctime` FROM {TABLENAME} WHERE `uid` = ? AND `flag` = ? ORDER BY `ctime` DESC";

    /**
     * IGNORE makes MySQL skip a row that collides with an existing key instead of raising an
     * error; the insert methods remove the word in local mode.
     */
    private static final String SQL_INSERT_FILTERED =
            "INSERT IGNORE INTO {TABLENAME} (`uid`, `filteruid`, `ctime`, `flag`) VALUES (?, ?, ?, ?)";

    private static final String SQL_DELETE_FILTERED =
            "DELETE FROM {TABLENAME} WHERE `uid` = ? AND `filteruid` = ? AND `flag` = ?";

    /**
     * The secret templates have the same text as the filtered ones; which rows they touch depends
     * only on the flag value bound.
     */
    private static final String SQL_QUERY_SECRET =
            "SELECT `filteruid`, `ctime` FROM {TABLENAME} WHERE `uid` = ? AND `flag` = ? ORDER BY `ctime` DESC";

    private static final String SQL_INSERT_SECRET =
            "INSERT IGNORE INTO {TABLENAME} (`uid`, `filteruid`, `ctime`, `flag`) VALUES (?, ?, ?, ?)";

    private static final String SQL_DELETE_SECRET =
            "DELETE FROM {TABLENAME} WHERE `uid` = ? AND `filteruid` = ? AND `flag` = ?";

    /**
     * Single template for every statement; it is null until setJdbcTemplateFiltered is called.
     */
    private JdbcTemplate jdbcTemplateFiltered;

    private int tableCount = FEED_FILTER_TABLE_DEFAULT_COUNT;

    /**
     * When false, every uid goes to the one `feedfilter_user` table and tableCount is ignored.
     */
    private boolean splitTable = false;

    /**
     * Reads all rows for uid with the given flag, whatever their kind; the flag int is cast to a
     * byte, so only its low 8 bits reach the query.
     */
    @Override
    public UserAttentions getFilteredIds(final long uid, final int flag) {
        // Filled by the extractor callback, which is why they live outside it and are final.
        final List<Long> attList = new ArrayList<Long>();
        final List<Long> timeList = new ArrayList<Long>();
        final String sql = generateTable(SQL_QUERY_FILTERED, uid);
        UserAttentions ua = null;
        try {
            ua =
                    jdbcTemplateFiltered.query(sql, new PreparedStatementSetter() {

                        @Override
                        public void setValues(PreparedStatement ps) throws SQLException {
                            ps.setLong(1, uid);
                            ps.setByte(2, (byte) flag);

                        }
                    }, new ResultSetExtractor<UserAttentions>() {

                        @Override
                        public UserAttentions extractData(ResultSet rs) throws SQLException,
                                DataAccessException {

                            UserAttentions ua = new UserAttentions();
                            ua.setUid(uid);
                            while (rs != null && rs.next()) {
                                attList.add(rs.getLong(1));
                                // Converts the stored timestamp to whole seconds, for example
                                // 12_345_678 ms becomes 12_345.
                                timeList.add(rs.getTimestamp(2).getTime() / 1000);

                            }
                            // No rows gives a last add time of 0 and empty arrays rather than null
                            // arrays.
                            if (timeList.size() == 0) {
                                ua.setLastAddtime(0);
                            } else {
                                ua.setLastAddtime(timeList.get(0));
                            }
                            ua.setCount(attList.size());
                            ua.setAttentions(asPrimitiveArray(attList));
                            ua.setAddTimes(asPrimitiveArray(timeList));
                            return ua;
                        }


                    });
            return ua;
        } catch (DataAccessException de) {
            ApiLogger.error(
                    "FeedFilteredDao.getFilteredIds exception when perfome loading from DB", de);
            return null;
        }
    }

    /**
     * Reads the secret-flagged rows for uid; unlike getFilteredIds it rethrows database errors
     * after logging them.
     */
    @Override
    public UserAttentions getSecretAttention(final long uid) throws DataAccessException {

        final String sql = generateTable(SQL_QUERY_FILTERED, uid);
        UserAttentions carrier = null;
        try {
            carrier =
                    jdbcTemplateFiltered.query(sql, new PreparedStatementSetter() {

                        @Override
                        public void setValues(PreparedStatement ps) throws SQLException {
                            ps.setLong(1, uid);
                            ps.setByte(2, FriendShipType.secret.getValue());
                        }
                    }, new ResultSetExtractor<UserAttentions>() {

                        @Override
                        public UserAttentions extractData(ResultSet rs) throws SQLException,
                                DataAccessException {
                            List<Long> toUids = new ArrayList<Long>();
                            List<Long> addTimes = new ArrayList<Long>();
                            while (null != rs && rs.next()) {
                                long toUid = rs.getLong(1);
                                // ctime is a timestamp column, read it as such
                                Timestamp ctime = rs.getTimestamp(2);
                                // A null ctime is reported as 0 seconds rather than failing the
                                // whole read.
                                long addTime = ctime == null ? 0 : ctime.getTime() / 1000;
                                toUids.add(toUid);
                                addTimes.add(addTime);
                            }
                            long[] arrToUids = asPrimitiveArray(toUids);
                            long[] arrAddTimes = asPrimitiveArray(addTimes);
                            // With no rows the last add time defaults to the current time in
                            // seconds, not 0 as in getFilteredIds.
                            long lastTime = System.currentTimeMillis() / 1000;
                            if (addTimes.size() != 0) {
                                lastTime = arrAddTimes[0];
                            }
                            UserAttentions innerCarrier =
                                    new UserAttentions(uid, arrToUids, arrAddTimes, toUids.size(),
                                            lastTime);
                            return innerCarrier;
                        }
                    });
            return carrier;
        } catch (DataAccessException de) {
            ApiLogger.error(
                    new StringBuilder(64).append(
                            "FeedFilteredDao.getSecretAttention error for fromUid ")
                            .append(uid), de);
            throw de;
        }
    }

    /**
     * Inserts one row; returns true when update reports an affected row or when a duplicate-key
     * error is raised, and rethrows other errors.
     */
    @Override
    public boolean addFiltered(final long fromUid, final long toUid, final long addTime,
            final int flag) {
        // In local mode IGNORE is removed, so a duplicate raises an error that the duplicate check
        // below turns into success.
        String sql =
                System.getProperty("MODE") != null
                        && System.getProperty("MODE").equals("local") ? SQL_INSERT_FILTERED
                        .replace("IGNORE", "") : SQL_INSERT_FILTERED;
        sql = generateTable(sql, fromUid);
        int result = 0;
        try {
            result =
                    jdbcTemplateFiltered.update(sql, new PreparedStatementSetter() {

                        @Override
                        public void setValues(PreparedStatement ps) throws SQLException {
                            ps.setLong(1, fromUid);
                            ps.setLong(2, toUid);
                            // addTime is in seconds, so 90 becomes 90_000 ms; 0 stamps the row
                            // with the current time instead.
                            if (0 != addTime) {
                                ps.setTimestamp(3, new Timestamp(addTime * 1000));
                            } else {
                                ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                            }
                            ps.setByte(4, (byte) flag);
                        }
                    });
        } catch (DataAccessException de) {
            // A duplicate means the row already exists, so it counts as one stored row and the
            // method returns true.
            if (DaoUtil.isDuplicateInsert(de)) {
                ApiLogger.warn("Duplicate feedfilter insert " + sql);
                result = 1;
            } else {
                ApiLogger.error(
                        "FeedFilteredDao.addFiltered exception when perfome inserting to DB", de);
                throw de;
            }
        }
        // Without the error path, a duplicate skipped by INSERT IGNORE reports no affected row and
        // so returns false.
        return result > 0;
    }

    @Override
    public boolean addFilteredBatch(final long fromUid, final long[] toUids, final long addTime,
            final int flag) {
        // Null or empty input returns true without touching the database.
        if (null == toUids || 0 == toUids.length) {
            return true;
        }
        final String sql =
                System.getProperty("MODE") != null
                        && System.getProperty("MODE").equals("local") ? SQL_INSERT_FILTERED
                        .replace("IGNORE", "") : SQL_INSERT_FILTERED;
        // All values are inlined, so the statement has no placeholders left and runs without a
        // setter.
        String commitSql =
                concatenateBatchSQL(sql, fromUid, toUids, addTime, BATCH_INSERT, (byte) flag);
        try {
            jdbcTemplateFiltered.update(commitSql);
        } catch (DataAccessException de) {
            if (DaoUtil.isDuplicateInsert(de)) {
                ApiLogger.warn("Duplicate secret attention insert " + commitSql);
                // The whole statement was rejected, so store the rows one by one.
                for (long toUid : toUids) {
                    // The per-row results are ignored; a non-duplicate error on any row still
                    // propagates.
                    addFiltered(fromUid, toUid, addTime, flag);
                }
            } else {
                ApiLogger
                        .error(
                                new StringBuilder(128)
                                        .append("FeedFilteredDao.addFilteredBatch exception when perfome inserting to DB")
                                        .append(commitSql), de);
                throw de;
            }
        }
        // Returns true whenever no exception escapes, whatever the number of rows actually
        // inserted.
        return true;
    }

    /**
     * Returns true only if at least one row matched uid, filteruid and flag and was deleted.
     */
    @Override
    public boolean delFiltered(final long fromUid, final long toUid, final int flag) {
        final String sql = generateTable(SQL_DELETE_FILTERED, fromUid);
        int result = 0;
        try {
            result =
                    jdbcTemplateFiltered.update(sql, new PreparedStatementSetter() {

                        @Override
                        public void setValues(PreparedStatement ps) throws SQLException {
                            ps.setLong(1, fromUid);
                            ps.setLong(2, toUid);
                            ps.setByte(3, (byte) flag);
                        }
                    });
            return result > 0;
        } catch (DataAccessException de) {
            ApiLogger.error(
                    "FeedFilteredDao.delFiltered exception when perfome deleting in DB", de);
            throw de;
        }
    }

    /**
     * Always deletes with the filtered flag, so rows of other kinds for the same pair are left
     * alone.
     */
    @Override
    public boolean delFilteredBatch(final long fromUid, final long[] toUids) {
        if (null == toUids || 0 == toUids.length) {
            return true;
        }
        // For fromUid 7 and toUids {3, 4} this yields `uid` = ? AND `filteruid` IN (3,4) AND
        // `flag` = ?, leaving two placeholders for bindUidAndFlag.
        String sql =
                concatenateBatchSQL(SQL_DELETE_FILTERED, fromUid, toUids, 0, BATCH_DELETE,
                        FriendShipType.filtered.getValue());
        try {
            jdbcTemplateFiltered.update(sql, bindUidAndFlag(fromUid, FriendShipType.filtered.getValue()));
            return true;
        } catch (DataAccessException de) {
            ApiLogger.error(
                    new StringBuilder(128)
                            .append("FeedFilteredDao.delFilteredBatch exception when perfome deleting from DB")
                            .append(sql), de);
            throw de;
        }
    }

    /**
     * Same steps as addFiltered with the flag fixed to the secret value.
     */
    @Override
    public boolean addSecretAttention(final long fromUid, final long toUid, final long addTime)
            throws DataAccessException {
        String sql =
                System.getProperty("MODE") != null
                        && System.getProperty("MODE").equals("local") ? SQL_INSERT_SECRET
                        .replace("IGNORE", "") : SQL_INSERT_SECRET;
        sql = generateTable(sql, fromUid);
        int result = 0;
        try {
            result =
                    jdbcTemplateFiltered.update(sql, new PreparedStatementSetter() {

                        @Override
                        public void setValues(PreparedStatement ps) throws SQLException {
                            ps.setLong(1, fromUid);
                            ps.setLong(2, toUid);
                            if (0 != addTime) {
                                ps.setTimestamp(3, new Timestamp(addTime * 1000));
                            } else {
                                ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                            }
                            ps.setByte(4, FriendShipType.secret.getValue());
                        }
                    });
        } catch (DataAccessException de) {
            if (DaoUtil.isDuplicateInsert(de)) {
                ApiLogger.warn("Duplicate secret attention insert " + sql);
                result = 1;
            } else {
                ApiLogger
                        .error(
                                "FeedFilteredDao.addSecretAttention exception when perfome inserting to DB",
                                de);
                throw de;
            }
        }
        return result > 0;
    }

    /**
     * Inserts all pairs in one statement with the secret flag; null or empty input returns true at
     * once.
     */
    @Override
    public boolean addSecretAttentionBatch(final long fromUid, final long[] toUids,
            final long addTime) throws DataAccessException {
        if (null == toUids || 0 == toUids.length) {
            return true;
        }
        final String sql =
                System.getProperty("MODE") != null
                        && System.getProperty("MODE").equals("local") ? SQL_INSERT_SECRET
                        .replace("IGNORE", "") : SQL_INSERT_SECRET;

        String commitSql =
                concatenateBatchSQL(sql, fromUid, toUids, addTime, BATCH_INSERT,
                        FriendShipType.secret.getValue());
        try {
            jdbcTemplateFiltered.update(commitSql);
        } catch (DataAccessException de) {
            // A duplicate error is only logged and reported as success; unlike addFilteredBatch,
            // the rows are not retried one by one.
            if (DaoUtil.isDuplicateInsert(de)) {
                ApiLogger.warn("Duplicate secret attention insert " + commitSql);
            } else {
                ApiLogger
                        .error(
                                new StringBuilder(128)
                                        .append("FeedFilteredDao.addSecretAttentionBatch exception when perfome inserting to DB")
                                        .append(commitSql), de);
                throw de;
            }
        }
        return true;
    }

    /**
     * Deletes every listed filteruid for fromUid in one statement, limited to secret-flagged rows.
     */
    @Override
    public boolean delSecretAttentionBatch(final long fromUid, final long[] toUids) {
        if (null == toUids || 0 == toUids.length) {
            return true;
        }
        final String sql = concatenateBatchSQL(SQL_DELETE_SECRET, fromUid, toUids, 0, BATCH_DELETE,
                FriendShipType.secret.getValue());
        try {
            jdbcTemplateFiltered.update(sql, bindUidAndFlag(fromUid, FriendShipType.secret.getValue()));
            return true;
        } catch (DataAccessException de) {
            ApiLogger
                    .error(
                            new StringBuilder(128)
                                    .append("FeedFilteredDao.delSecretAttentionBatch exception when perfome deleting from DB")
                                    .append(sql), de);
            throw de;
        }
    }

    /**
     * Returns true only if a secret-flagged row for the pair existed and was deleted; errors are
     * logged and rethrown.
     */
    @Override
    public boolean delSecretAttention(final long fromUid, final long toUid)
            throws DataAccessException {
        final String sql = generateTable(SQL_DELETE_SECRET, fromUid);
        int result = 0;
        try {
            result =
                    jdbcTemplateFiltered.update(sql, new PreparedStatementSetter() {

                        @Override
                        public void setValues(PreparedStatement ps) throws SQLException {
                            ps.setLong(1, fromUid);
                            ps.setLong(2, toUid);
                            ps.setByte(3, FriendShipType.secret.getValue());
                        }
                    });
            return result > 0;
        } catch (DataAccessException de) {
            ApiLogger.error("FeedFilteredDao.delSecretAttention exception when perfome deleting from DB", de);
            throw de;
        }
    }

    /**
     * Unsplit, every uid maps to `feedfilter_user`; split, a uid whose shard is 10 maps to
     * `feedfilter_user_0a`.
     */
    private String generateTable(String sql, long uid) {
        String tableName = "`feedfilter_user`";
        if (isSplitTable()) {
            String tableHash = getTableHashHex(uid, tableCount);
            tableName =
                    "`feedfilter_user_" + tableHash
                            + "`";
        }
        return sql.replace(TABLENAME_PLACEHOLDER, tableName);
    }

    /**
     * Inserts become one multi-row VALUES list and deletes one IN list; for uid 7, toUids {3, 4}
     * and flag 2 the insert part is VALUES (7, 3, '<ts>', 2),(7, 4, '<ts>', 2).
     */
    private String concatenateBatchSQL(String sql, long uid, long[] toUids, long addTime,
            int operation, byte flag) {
        String commitSql = generateTable(sql, uid);
        if (null != toUids && 0 != toUids.length) {
            if (operation == BATCH_INSERT) {
                StringBuilder part = new StringBuilder(128);
                part.append("VALUES ");
                for (long toUid : toUids) {
                    part.append("(");
                    part.append(uid).append(", ");
                    part.append(toUid).append(", ");
                    // Evaluated per row, so with addTime 0 each row gets the clock reading taken
                    // when that row is appended.
                    if (0 != addTime) {
                        part.append("'").append(new Timestamp(addTime * 1000)).append("'")
                                .append(", ");
                    } else {
                        part.append("'").append(new Timestamp(System.currentTimeMillis()))
                                .append("'").append(", ");

                    }
                    part.append(flag);
                    part.append("),");
                }
                // Drops the comma after the last tuple, which the loop always appends.
                part.setLength(part.length() - 1);
                // The replacement matches the exact placeholder text of the insert templates; if a
                // template's VALUES clause differed, the placeholders would stay.
                commitSql = commitSql.replace("VALUES (?, ?, ?, ?)", part.toString());
            } else if (operation == BATCH_DELETE) {
                StringBuilder part = new StringBuilder(128);
                part.append("`filteruid` IN (");
                for (long toUid : toUids) {
                    part.append(toUid).append(",");
                }
                part.setLength(part.length() - 1);
                part.append(")");
                // Only the filteruid condition is replaced, so the uid and flag placeholders keep
                // positions 1 and 2.
                commitSql = commitSql.replace("`filteruid` = ?", part.toString());
            }

        }
        return commitSql;
    }

    /**
     * Binds the `uid` and `flag` placeholders a batch delete keeps around its inlined IN list.
     */
    private PreparedStatementSetter bindUidAndFlag(final long uid, final byte flag) {
        return new PreparedStatementSetter() {

            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                ps.setLong(1, uid);
                ps.setByte(2, flag);
            }
        };
    }

    /**
     * Unboxes in list order; a null list gives an empty array so callers never receive null.
     */
    private long[] asPrimitiveArray(List<Long> list) {
        if (null != list) {
            int size = list.size();
            long[] primitives = new long[size];
            for (int i = 0; i != size; ++i) {
                primitives[i] = (long) list.get(i);
            }
            return primitives;
        } else {
            return new long[0];
        }
    }

    /**
     * Pads single hex digits with a leading zero, so shard 5 becomes "05" and shard 31 stays "1f".
     */
    private String getTableHashHex(long uid, int tableNum) {
        int tableInt = ApiUtil.getHash4split(uid, tableNum);
        String tableHex = Integer.toHexString(tableInt);
        return tableHex.length() == 1 ? "0" + tableHex : tableHex;
    }

    public boolean isSplitTable() {
        return splitTable;
    }

    public void setSplitTable(boolean splitTable) {
        this.splitTable = splitTable;
    }

    /**
     * Passed to ApiUtil.getHash4split as the table count, and only when splitTable is true.
     */
    public void setTableCount(int tableCount) {
        this.tableCount = tableCount;
    }

    public void setJdbcTemplateFiltered(JdbcTemplate jdbcTemplateFiltered) {
        this.jdbcTemplateFiltered = jdbcTemplateFiltered;
    }

}
