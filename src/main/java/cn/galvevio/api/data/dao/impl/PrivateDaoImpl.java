/*
 * Reads, adds and removes one user's secret friendship rows (those whose flag equals
 * FriendShipType.secret) in a split table, using MySQL syntax. Each operation asks the shared
 * DaoStrategy for a Channel chosen by the source user's id. It then replaces the {TABLENAME} token
 * for that channel and runs a prepared statement on the channel's template. Reads turn rows into a
 * Privates through PrivateResultSetExtractor; writes report affected rows. Every
 * DataAccessException is logged to the error logger and rethrown unchanged.
 */
package cn.galvevio.api.data.dao.impl;

import static cn.galvevio.api.data.dao.helper.AsyncDAOOperationHelper.createValuesPlaceHolders;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.weibo.graph.stream.events.local.MillisecondsTime.time;

import cn.galvevio.api.data.dao.PrivateDao;
import cn.galvevio.api.data.dao.helper.DaoStrategy;
import cn.galvevio.api.data.dao.helper.DaoStrategyConfig;
import cn.galvevio.api.data.dao.helper.FriendshipDaoStrategyImpl;
import cn.galvevio.api.data.dao.util.DaoUtil;
import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.api.data.logging.InternalLogger;
import cn.galvevio.api.data.logging.InternalLoggerFactory;
import cn.galvevio.api.data.model.Channel;
import cn.galvevio.api.user.UserFriendShipAttributes.FriendShipType;

import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.Private;
import com.weibo.graph.model.Privates;
import com.weibo.graph.util.GraphConstans;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import javax.annotation.Nonnull;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;

public class PrivateDaoImpl implements PrivateDao {
    private static final InternalLogger ERROR_LOG = InternalLoggerFactory.getInstance("error");
    /**
     * Set once in the constructor and shared by every operation; it maps a user id to a Channel
     * and rewrites SQL for that channel's split.
     */
    private final DaoStrategy<Long, Channel> daoStrategy;

    /**
     * Collects the four settings the constructor needs. Each setter throws NullPointerException on
     * null, and build() lets the constructor reject any setting that was never assigned.
     */
    public static class Builder {

        private String dbName;
        private String tableName;
        private List<JdbcTemplate> jdbcTemplates;
        private DaoStrategyConfig daoStrategyConfig;

        public static Builder create() {
            return new Builder();
        }


        public PrivateDaoImpl build() {
            return new PrivateDaoImpl(this);
        }

        public Builder setDBName(String dbName) {
            this.dbName = checkNotNull(dbName, "DB name");
            return this;
        }

        public Builder setTableName(String tableName) {
            this.tableName = checkNotNull(tableName, "Table name");
            return this;
        }

        public Builder setJdbcTemplates(List<JdbcTemplate> jdbcTemplates) {
            this.jdbcTemplates = checkNotNull(jdbcTemplates, "JDBC templates");

            // An empty list fails here with IllegalArgumentException, at configuration time rather
            // than when the first query runs.
            checkArgument(!jdbcTemplates.isEmpty(), "JDBC templates must not be empty");

            return this;
        }

        public Builder setDaoStrategyConfig(DaoStrategyConfig daoStrategyConfig) {
            this.daoStrategyConfig = checkNotNull(daoStrategyConfig, "DAO strategy configuration");

            return this;
        }
    }

    public static Builder newBuilder() {
        return Builder.create();
    }

    private PrivateDaoImpl(Builder builder) {
        // The setters already refuse nulls, so these checks only fail when a setter was never
        // called before build().
        checkArgument(builder.dbName != null, "DB name must be assigned");
        checkArgument(builder.tableName != null, "Table name must be assigned");
        checkArgument(builder.jdbcTemplates != null, "JDBC templates must be assigned");
        checkArgument(builder.daoStrategyConfig != null, "DAO strategy must be assigned");

        // "{TABLENAME}" is the token every SQL constant below contains, so replaceSQLBasedOnSplit
        // can put in the per-channel table name.
        this.daoStrategy = new FriendshipDaoStrategyImpl(builder.dbName, builder.tableName, "{TABLENAME}", builder.daoStrategyConfig, builder.jdbcTemplates);
    }

    /**
     * Turns each row into a Private from the fixed source user to the row's filteruid, adding them
     * in result order, which the query makes newest ctime first.
     */
    private static final class PrivateResultSetExtractor implements ResultSetExtractor<Privates> {
        private final IdUser source;

        private PrivateResultSetExtractor(IdUser source) {
            this.source = source;
        }

        @Override
        public Privates extractData(ResultSet resultSet) throws SQLException, DataAccessException {
            Privates privates = Privates.forSource(source);

            // A null result set is treated like an empty one, so the caller gets an empty Privates
            // for the source rather than an exception.
            while (resultSet != null && resultSet.next()) {
                long targetId = resultSet.getLong("filteruid");
                long millis;
                try {
                    // Reading ctime can throw an SQLException for a zero timestamp.
                    // DaoUtil.isZeroTimeStamp recognises that case, and the row then gets
                    // GraphConstans.SINA_WEIBO_MILESTONE as its time. Any other SQLException is
                    // rethrown and aborts the whole read.
                    millis = resultSet.getTimestamp("ctime").getTime();
                } catch (SQLException e) {
                    if (DaoUtil.isZeroTimeStamp(e)) {
                        millis = GraphConstans.SINA_WEIBO_MILESTONE;
                    } else {
                        throw e;
                    }
                }

                privates.add(Private.privateFor(source, new IdUser(targetId), time(millis)));
            }

            return privates;
        }
    }

    /**
     * Selects only secret-flag rows for one uid, newest first; other flag values in the same table
     * are not returned.
     */
    private static final String PRIVATES_SQL = "SELECT `filteruid`, `ctime` FROM {TABLENAME} WHERE `uid` = ? AND `flag` = ? ORDER BY `ctime` DESC";

    @Override
    @Nonnull
    public Privates privates(@Nonnull final IdUser user) {
        // A null user throws NullPointerException here, before any channel is chosen or SQL is
        // run.
        Channel channel = daoStrategy.cope(checkNotNull(user, "user").userId());

        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(PRIVATES_SQL, channel);
        try {
            return channel.channel.query(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    preparedStatement.setLong(1, user.userId());
                    preparedStatement.setByte(2, FriendShipType.secret.getValue());
                }
            }, new PrivateResultSetExtractor(user));
        } catch (DataAccessException e) {
            // Logs with the message and stack trace, then rethrows so callers still see the
            // failure.
            ERROR_LOG.error("PrivateDaoImpl.privates(IdUser) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * With INSERT IGNORE, a row the database skips counts as zero affected rows, so addPrivate
     * returns false rather than throwing.
     */
    private static final String ADD_PRIVATE_SQL = "INSERT IGNORE INTO {TABLENAME} (`uid`, `filteruid`, `ctime`, `flag`) VALUES (?, ?, ?, ?)";

    @Override
    public boolean addPrivate(@Nonnull final Private newPrivate) {
        checkNotNull(newPrivate, "new private");
        // A time is required because ctime is bound from it; a missing time is rejected before any
        // database work.
        checkArgument(newPrivate.time() != null, "new private must have a specified time");

        Channel channel = daoStrategy.cope(newPrivate.source().userId());
        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(ADD_PRIVATE_SQL, channel);
        try {
            return channel.channel.update(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    preparedStatement.setLong(1, newPrivate.source().userId());
                    preparedStatement.setLong(2, newPrivate.target().userId());
                    // The Timestamp constructor takes time().timestamp() as epoch milliseconds.
                    preparedStatement.setTimestamp(3, new Timestamp(newPrivate.time().timestamp()));
                    preparedStatement.setByte(4, FriendShipType.secret.getValue());
                }
            }) > 0;
        } catch (DataAccessException e) {
            ERROR_LOG.error("PrivateDaoImpl.addPrivate(Private) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }

    private static final String ADD_PRIVATES_SQL = "INSERT IGNORE INTO {TABLENAME} (`uid`, `filteruid`, `ctime`, `flag`) VALUES ";

    /**
     * Every row is routed by and bound with newPrivates.source(), so all targets are written to
     * the source user's channel. The return value is the total affected count, which is below
     * size() when rows are ignored.
     */
    @Override
    public int addPrivates(@Nonnull final Privates newPrivates) {
        checkNotNull(newPrivates, "new privates");
        checkArgument(!newPrivates.isEmpty(), "new privates must have specified targets");

        // Times are checked for every entry before the SQL is built, so one missing time rejects
        // the whole batch with nothing written.
        for (Private np : newPrivates) {
            checkArgument(np.time() != null, "new private must have a specified time");
        }

        Channel channel = daoStrategy.cope(newPrivates.source().userId());
        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(ADD_PRIVATES_SQL, channel);
        // Appends one placeholder group of 4 per entry to the VALUES clause, one group for each of
        // uid, filteruid, ctime and flag. For example, 3 entries give 12 parameters.
        preparedSQL = createValuesPlaceHolders(preparedSQL, newPrivates.size(), 4, false);
        try {
            return channel.channel.update(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    for (int i = 0; i < newPrivates.size(); i++) {
                        // Row i uses parameters 4i+1 through 4i+4. For example, i = 2 binds uid at
                        // 9, filteruid at 10, ctime at 11 and flag at 12.
                        int parameterIndex = i * 4 + 1;
                        preparedStatement.setLong(parameterIndex, newPrivates.source().userId());
                        preparedStatement.setLong(parameterIndex + 1, newPrivates.get(i).target().userId());
                        preparedStatement.setTimestamp(parameterIndex + 2, new Timestamp(newPrivates.get(i).time().timestamp()));
                        preparedStatement.setByte(parameterIndex + 3, FriendShipType.secret.getValue());
                    }
                }
            });
        } catch (DataAccessException e) {
            ERROR_LOG.error("PrivateDaoImpl.addPrivates(Privates) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Matches on the source, target and secret flag only, so the stored ctime and the Private's
     * time play no part in removal.
     */
    private static final String REMOVE_PRIVATE_SQL = "DELETE FROM {TABLENAME} WHERE `uid` = ? AND `filteruid` = ? AND `flag` = ?";

    @Override
    public boolean removePrivate(@Nonnull final Private existingPrivate) {
        checkNotNull(existingPrivate, "existing private");

        Channel channel = daoStrategy.cope(existingPrivate.source().userId());
        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(REMOVE_PRIVATE_SQL, channel);
        try {
            return channel.channel.update(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    preparedStatement.setLong(1, existingPrivate.source().userId());
                    preparedStatement.setLong(2, existingPrivate.target().userId());
                    preparedStatement.setByte(3, FriendShipType.secret.getValue());
                }
            }) > 0;
        } catch (DataAccessException e) {
            ERROR_LOG.error("PrivateDaoImpl.removePrivate(Private) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * The IN list is completed by createValuesPlaceHolders below, after the uid and flag
     * parameters.
     */
    private static final String REMOVE_PRIVATES_SQL = "DELETE FROM {TABLENAME} WHERE `uid` = ? AND `flag` = ? AND `filteruid` IN ";

    @Override
    public int removePrivates(@Nonnull final Privates existingPrivates) {
        checkNotNull(existingPrivates, "existing privates");
        checkArgument(!existingPrivates.isEmpty(), "existing privates must have specified targets");

        Channel channel = daoStrategy.cope(existingPrivates.source().userId());
        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(REMOVE_PRIVATES_SQL, channel);
        // Here the counts are swapped relative to addPrivates: one group holding size()
        // placeholders forms the IN list. For example, 3 targets give parameters 3 to 5.
        preparedSQL = createValuesPlaceHolders(preparedSQL, 1, existingPrivates.size(), false);
        try {
            return channel.channel.update(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    preparedStatement.setLong(1, existingPrivates.source().userId());
                    preparedStatement.setByte(2, FriendShipType.secret.getValue());
                    // Starts at 3 because uid and flag take parameters 1 and 2. Targets are bound
                    // in the collection's iteration order, one per IN placeholder.
                    int parameterIndex = 3;
                    for (Private existingPrivate : existingPrivates) {
                        preparedStatement.setLong(parameterIndex++, existingPrivate.target().userId());
                    }
                }
            });
        } catch (DataAccessException e) {
            ERROR_LOG.error("PrivateDaoImpl.removePrivates(Privates) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }
}
