package cn.galvevio.api.data.dao.impl;

import static cn.galvevio.api.data.dao.helper.AsyncDAOOperationHelper.createValuesPlaceHolders;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.weibo.graph.stream.events.local.MillisecondsTime.time;

import cn.galvevio.api.data.dao.MutesDao;
import cn.galvevio.api.data.dao.helper.DaoStrategy;
import cn.galvevio.api.data.dao.helper.DaoStrategyConfig;
import cn.galvevio.api.data.dao.helper.FriendshipDaoStrategyImpl;
import cn.galvevio.api.data.dao.util.DaoUtil;
import cn.galvevio.api.data.logging.InternalLogger;
import cn.galvevio.api.data.logging.InternalLoggerFactory;
import cn.galvevio.api.data.model.Channel;

import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.Mute;
import com.weibo.graph.model.Mutes;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.Nonnull;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Mutes stored in SQL, sharded by the source uid, in the rows of the filtered relations
 * (`uid`, `filteruid`, `ctime`, `flag`): the flag holds the unique id of the mute's scope.
 */
public class MutesDaoImpl implements MutesDao {
    private static final InternalLogger ERROR_LOG = InternalLoggerFactory.getInstance("error");
    private final DaoStrategy<Long, Channel> daoStrategy;

    public static class MutesDaoBuilder extends DaoBuilder<MutesDao> {

        @Override
        public MutesDaoBuilder setDaoStrategyConfig(DaoStrategyConfig config) {
            super.setDaoStrategyConfig(config);
            return this;
        }

        @Override
        public MutesDao build() {
            return new MutesDaoImpl(this);
        }
    }

    public static MutesDaoBuilder create() {
        return new MutesDaoBuilder();
    }

    private MutesDaoImpl(MutesDaoBuilder builder) {
        checkArgument(builder.getDbName() != null, "DB name must be assigned");
        checkArgument(builder.getTableName() != null, "Table name must be assigned");
        checkArgument(builder.getJdbcTemplates() != null, "JDBC templates must be assigned");
        checkArgument(builder.getDaoStrategyConfig() != null, "DAO strategy must be assigned");

        this.daoStrategy = new FriendshipDaoStrategyImpl(builder.getDbName(), builder.getTableName(), "{TABLENAME}",
                builder.getDaoStrategyConfig(), builder.getJdbcTemplates());
    }

    private static final class MutesResultSetExtractor implements ResultSetExtractor<Mutes> {
        private final IdUser source;
        private final Mute.Scope scope;

        private MutesResultSetExtractor(IdUser source, Mute.Scope scope) {
            this.source = source;
            this.scope = scope;
        }

        @Override
        public Mutes extractData(ResultSet resultSet) throws SQLException, DataAccessException {
            Mutes mutes = Mutes.forSource(source);
            while (resultSet != null && resultSet.next()) {
                long targetId = resultSet.getLong("filteruid");
                long millis;
                try {
                    millis = resultSet.getTimestamp("ctime").getTime();
                } catch (SQLException e) {
                    if (DaoUtil.isZeroTimeStamp(e)) {
                        // the fixed instant the other relation DAOs give a zero ctime
                        millis = 1250208000000L;
                    } else {
                        throw e;
                    }
                }
                mutes.add(Mute.maskFor(source, new IdUser(targetId), scope, time(millis)));
            }
            return mutes;
        }
    }

    private static final String MUTES_SQL = "SELECT `filteruid`, `ctime` FROM {TABLENAME} WHERE `uid` = ? AND `flag` = ? ORDER BY `ctime` DESC";

    @Override
    @Nonnull
    public Mutes mutes(@Nonnull final IdUser user, @Nonnull final Mute.Scope scope) {
        checkNotNull(scope, "scope");
        Channel channel = daoStrategy.cope(checkNotNull(user, "user").userId());
        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(MUTES_SQL, channel);
        try {
            return channel.channel.query(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    preparedStatement.setLong(1, user.userId());
                    preparedStatement.setByte(2, scope.uniqueId());
                }
            }, new MutesResultSetExtractor(user, scope));
        } catch (DataAccessException e) {
            ERROR_LOG.error("MutesDaoImpl.mutes(IdUser, Scope) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * With INSERT IGNORE an existing mute is skipped, and the method then returns false.
     */
    private static final String ADD_MUTE_SQL = "INSERT IGNORE INTO {TABLENAME} (`uid`, `filteruid`, `ctime`, `flag`) VALUES (?, ?, ?, ?)";

    @Override
    public boolean addMute(@Nonnull final Mute newMute) {
        checkNotNull(newMute, "new mute");
        checkArgument(newMute.time() != null, "new mute must have a specified time");

        Channel channel = daoStrategy.cope(newMute.source().userId());
        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(ADD_MUTE_SQL, channel);
        try {
            return channel.channel.update(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    preparedStatement.setLong(1, newMute.source().userId());
                    preparedStatement.setLong(2, newMute.target().userId());
                    preparedStatement.setTimestamp(3, new Timestamp(newMute.time().timestamp()));
                    preparedStatement.setByte(4, newMute.scope().uniqueId());
                }
            }) > 0;
        } catch (DataAccessException e) {
            ERROR_LOG.error("MutesDaoImpl.addMute(Mute) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }

    private static final String ADD_MUTES_SQL = "INSERT IGNORE INTO {TABLENAME} (`uid`, `filteruid`, `ctime`, `flag`) VALUES ";

    /**
     * The mutes may be of several scopes; each row carries its own scope. The returned count can
     * be smaller than the input size when some mutes already exist.
     */
    @Override
    public int addMutes(@Nonnull final Mutes newMutes) {
        checkNotNull(newMutes, "new mutes");
        checkArgument(!newMutes.isEmpty(), "new mutes must have specified targets");
        for (Mute nm : newMutes) {
            checkArgument(nm.time() != null, "new mute must have a specified time");
        }

        Channel channel = daoStrategy.cope(newMutes.source().userId());
        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(ADD_MUTES_SQL, channel);
        preparedSQL = createValuesPlaceHolders(preparedSQL, newMutes.size(), 4, false);
        try {
            return channel.channel.update(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    for (int i = 0; i < newMutes.size(); i++) {
                        int parameterIndex = i * 4 + 1;
                        preparedStatement.setLong(parameterIndex, newMutes.source().userId());
                        preparedStatement.setLong(parameterIndex + 1, newMutes.get(i).target().userId());
                        preparedStatement.setTimestamp(parameterIndex + 2, new Timestamp(newMutes.get(i).time().timestamp()));
                        preparedStatement.setByte(parameterIndex + 3, newMutes.get(i).scope().uniqueId());
                    }
                }
            });
        } catch (DataAccessException e) {
            ERROR_LOG.error("MutesDaoImpl.addMutes(Mutes) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }

    private static final String REMOVE_MUTE_SQL = "DELETE FROM {TABLENAME} WHERE `uid` = ? AND `filteruid` = ? AND `flag` = ?";

    @Override
    public boolean removeMute(@Nonnull final Mute existingMute) {
        checkNotNull(existingMute, "existing mute");

        Channel channel = daoStrategy.cope(existingMute.source().userId());
        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(REMOVE_MUTE_SQL, channel);
        try {
            return channel.channel.update(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    preparedStatement.setLong(1, existingMute.source().userId());
                    preparedStatement.setLong(2, existingMute.target().userId());
                    preparedStatement.setByte(3, existingMute.scope().uniqueId());
                }
            }) > 0;
        } catch (DataAccessException e) {
            ERROR_LOG.error("MutesDaoImpl.removeMute(Mute) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * The (target, scope) pairs of the mutes form the IN list, so mutes of several scopes go in
     * one statement.
     */
    private static final String REMOVE_MUTES_SQL = "DELETE FROM {TABLENAME} WHERE `uid` = ? AND (`filteruid`, `flag`) IN (";

    @Override
    public int removeMutes(@Nonnull final Mutes existingMutes) {
        checkNotNull(existingMutes, "existing mutes");
        checkArgument(!existingMutes.isEmpty(), "existing mutes must have specified targets");

        Channel channel = daoStrategy.cope(existingMutes.source().userId());
        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(REMOVE_MUTES_SQL, channel);
        preparedSQL = createValuesPlaceHolders(preparedSQL, existingMutes.size(), 2, false) + ")";
        try {
            return channel.channel.update(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    preparedStatement.setLong(1, existingMutes.source().userId());
                    int parameterIndex = 2;
                    for (Mute existingMute : existingMutes) {
                        preparedStatement.setLong(parameterIndex++, existingMute.target().userId());
                        preparedStatement.setByte(parameterIndex++, existingMute.scope().uniqueId());
                    }
                }
            });
        } catch (DataAccessException e) {
            ERROR_LOG.error("MutesDaoImpl.removeMutes(Mutes) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }
}
