package cn.galvevio.api.data.dao.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.weibo.graph.stream.events.local.MillisecondsTime.time;

import cn.galvevio.api.data.dao.AliasDao;
import cn.galvevio.api.data.dao.helper.DaoStrategy;
import cn.galvevio.api.data.dao.helper.DaoStrategyConfig;
import cn.galvevio.api.data.dao.helper.FriendshipDaoStrategyImpl;
import cn.galvevio.api.data.dao.util.DaoUtil;
import cn.galvevio.api.data.logging.InternalLogger;
import cn.galvevio.api.data.logging.InternalLoggerFactory;
import cn.galvevio.api.data.model.Channel;

import com.weibo.graph.model.Alias;
import com.weibo.graph.model.Aliases;
import com.weibo.graph.model.IdUser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.Nonnull;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Remarks stored in SQL, sharded by the remarking (source) uid: `uid` gave `touid` the remark.
 * One table family per relation (attention, fan, none), each behind its own AliasDao.
 */
public class AliasDaoImpl implements AliasDao {
    private static final InternalLogger ERROR_LOG = InternalLoggerFactory.getInstance("error");
    private final DaoStrategy<Long, Channel> daoStrategy;

    public static class Builder extends DaoBuilder<AliasDao> {

        @Override
        public Builder setDaoStrategyConfig(DaoStrategyConfig config) {
            super.setDaoStrategyConfig(config);
            return this;
        }

        @Override
        public AliasDao build() {
            return new AliasDaoImpl(this);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    private AliasDaoImpl(Builder builder) {
        checkArgument(builder.getDbName() != null, "DB name must be assigned");
        checkArgument(builder.getTableName() != null, "Table name must be assigned");
        checkArgument(builder.getJdbcTemplates() != null, "JDBC templates must be assigned");
        checkArgument(builder.getDaoStrategyConfig() != null, "DAO strategy must be assigned");

        this.daoStrategy = new FriendshipDaoStrategyImpl(builder.getDbName(), builder.getTableName(), "{TABLENAME}",
                builder.getDaoStrategyConfig(), builder.getJdbcTemplates());
    }

    private static final class AliasesResultSetExtractor implements ResultSetExtractor<Aliases> {
        private final IdUser source;

        private AliasesResultSetExtractor(IdUser source) {
            this.source = source;
        }

        @Override
        public Aliases extractData(ResultSet resultSet) throws SQLException, DataAccessException {
            Aliases aliases = Aliases.forSource(source);
            while (resultSet != null && resultSet.next()) {
                long targetId = resultSet.getLong("touid");
                String remark = resultSet.getString("remark");
                long millis;
                try {
                    millis = resultSet.getTimestamp("addtime").getTime();
                } catch (SQLException e) {
                    if (DaoUtil.isZeroTimeStamp(e)) {
                        // the fixed instant the other relation DAOs give a zero addtime
                        millis = 1250208000000L;
                    } else {
                        throw e;
                    }
                }
                aliases.add(Alias.aliasForWithTime(source, new IdUser(targetId), remark, time(millis)));
            }
            return aliases;
        }
    }

    private static final String ALIASES_SQL = "SELECT `touid`, `remark`, `addtime` FROM {TABLENAME} WHERE `uid` = ? ORDER BY `addtime` DESC";

    @Override
    @Nonnull
    public Aliases aliases(@Nonnull final IdUser user) {
        Channel channel = daoStrategy.cope(checkNotNull(user, "user").userId());
        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(ALIASES_SQL, channel);
        try {
            return channel.channel.query(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    preparedStatement.setLong(1, user.userId());
                }
            }, new AliasesResultSetExtractor(user));
        } catch (DataAccessException e) {
            ERROR_LOG.error("AliasDaoImpl.aliases(IdUser) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * A target has one remark: setting it again replaces the text and the time.
     */
    private static final String ADD_ALIAS_SQL = "INSERT INTO {TABLENAME} (`uid`, `touid`, `remark`, `addtime`) VALUES (?, ?, ?, ?) "
            + "ON DUPLICATE KEY UPDATE `remark` = VALUES(`remark`), `addtime` = VALUES(`addtime`)";

    @Override
    public boolean addAlias(@Nonnull final Alias alias) {
        checkNotNull(alias, "alias");
        checkArgument(alias.alias() != null && alias.time() != null, "alias must have a specified remark and time");

        Channel channel = daoStrategy.cope(alias.source().userId());
        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(ADD_ALIAS_SQL, channel);
        try {
            return channel.channel.update(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    preparedStatement.setLong(1, alias.source().userId());
                    preparedStatement.setLong(2, alias.target().userId());
                    preparedStatement.setString(3, alias.alias());
                    preparedStatement.setTimestamp(4, new Timestamp(alias.time().timestamp()));
                }
            }) > 0;
        } catch (DataAccessException e) {
            ERROR_LOG.error("AliasDaoImpl.addAlias(Alias) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }

    private static final String REMOVE_ALIAS_SQL = "DELETE FROM {TABLENAME} WHERE `uid` = ? AND `touid` = ?";

    @Override
    public boolean removeAlias(@Nonnull final Alias alias) {
        checkNotNull(alias, "alias");

        Channel channel = daoStrategy.cope(alias.source().userId());
        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(REMOVE_ALIAS_SQL, channel);
        try {
            return channel.channel.update(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    preparedStatement.setLong(1, alias.source().userId());
                    preparedStatement.setLong(2, alias.target().userId());
                }
            }) > 0;
        } catch (DataAccessException e) {
            ERROR_LOG.error("AliasDaoImpl.removeAlias(Alias) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }
}
