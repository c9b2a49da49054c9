package cn.galvevio.api.data.dao.impl;

import static cn.galvevio.api.data.dao.helper.AsyncDAOOperationHelper.createValuesPlaceHolders;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.weibo.graph.stream.events.local.MillisecondsTime.time;

import cn.galvevio.api.data.dao.TouristFollowingDao;
import cn.galvevio.api.data.dao.helper.DaoStrategy;
import cn.galvevio.api.data.dao.helper.DaoStrategyConfig;
import cn.galvevio.api.data.dao.helper.FriendshipDaoStrategyImpl;
import cn.galvevio.api.data.dao.util.DaoUtil;
import cn.galvevio.api.data.logging.InternalLogger;
import cn.galvevio.api.data.logging.InternalLoggerFactory;
import cn.galvevio.api.data.model.Channel;

import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.TouristFollowing;
import com.weibo.graph.model.TouristFollowings;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.Nonnull;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * The followings of tourists stored in SQL, sharded by the tourist id: `uid` is the tourist,
 * `touid` the followed user.
 */
public class TouristFollowingDaoImpl implements TouristFollowingDao {
    private static final InternalLogger ERROR_LOG = InternalLoggerFactory.getInstance("error");
    private final DaoStrategy<Long, Channel> daoStrategy;

    public static class Builder extends DaoBuilder<TouristFollowingDao> {

        @Override
        public Builder setDaoStrategyConfig(DaoStrategyConfig config) {
            super.setDaoStrategyConfig(config);
            return this;
        }

        @Override
        public TouristFollowingDao build() {
            return new TouristFollowingDaoImpl(this);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    private TouristFollowingDaoImpl(Builder builder) {
        checkArgument(builder.getDbName() != null, "DB name must be assigned");
        checkArgument(builder.getTableName() != null, "Table name must be assigned");
        checkArgument(builder.getJdbcTemplates() != null, "JDBC templates must be assigned");
        checkArgument(builder.getDaoStrategyConfig() != null, "DAO strategy must be assigned");

        this.daoStrategy = new FriendshipDaoStrategyImpl(builder.getDbName(), builder.getTableName(), "{TABLENAME}",
                builder.getDaoStrategyConfig(), builder.getJdbcTemplates());
    }

    private static final class TouristFollowingsResultSetExtractor implements ResultSetExtractor<TouristFollowings> {
        private final IdUser tourist;

        private TouristFollowingsResultSetExtractor(IdUser tourist) {
            this.tourist = tourist;
        }

        @Override
        public TouristFollowings extractData(ResultSet resultSet) throws SQLException, DataAccessException {
            TouristFollowings followings = TouristFollowings.forTourist(tourist, 16);
            while (resultSet != null && resultSet.next()) {
                long targetId = resultSet.getLong("touid");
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
                followings.add(TouristFollowing.touristFollowingFor(tourist, new IdUser(targetId), time(millis)));
            }
            return followings;
        }
    }

    private static final String FOLLOWINGS_SQL = "SELECT `touid`, `addtime` FROM {TABLENAME} WHERE `uid` = ? ORDER BY `addtime` DESC";

    @Override
    @Nonnull
    public TouristFollowings touristFollowings(@Nonnull final IdUser tourist) {
        Channel channel = daoStrategy.cope(checkNotNull(tourist, "tourist").userId());
        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(FOLLOWINGS_SQL, channel);
        try {
            return channel.channel.query(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    preparedStatement.setLong(1, tourist.userId());
                }
            }, new TouristFollowingsResultSetExtractor(tourist));
        } catch (DataAccessException e) {
            ERROR_LOG.error("TouristFollowingDaoImpl.touristFollowings(IdUser) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * With INSERT IGNORE an existing following is skipped, and the method then returns false.
     */
    private static final String ADD_FOLLOWING_SQL = "INSERT IGNORE INTO {TABLENAME} (`uid`, `touid`, `addtime`) VALUES (?, ?, ?)";

    @Override
    public boolean addTouristFollowing(@Nonnull final TouristFollowing newFollowing) {
        checkNotNull(newFollowing, "new following");

        Channel channel = daoStrategy.cope(newFollowing.tourist().userId());
        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(ADD_FOLLOWING_SQL, channel);
        try {
            return channel.channel.update(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    preparedStatement.setLong(1, newFollowing.tourist().userId());
                    preparedStatement.setLong(2, newFollowing.target().userId());
                    preparedStatement.setTimestamp(3, new Timestamp(newFollowing.time().timestamp()));
                }
            }) > 0;
        } catch (DataAccessException e) {
            ERROR_LOG.error("TouristFollowingDaoImpl.addTouristFollowing(TouristFollowing) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }

    private static final String ADD_FOLLOWINGS_SQL = "INSERT IGNORE INTO {TABLENAME} (`uid`, `touid`, `addtime`) VALUES ";

    /**
     * The returned count can be smaller than the input size when some followings already exist.
     */
    @Override
    public int addTouristFollowings(@Nonnull final TouristFollowings newFollowings) {
        checkNotNull(newFollowings, "new followings");
        checkArgument(!newFollowings.isEmpty(), "new followings must have specified targets");

        Channel channel = daoStrategy.cope(newFollowings.tourist().userId());
        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(ADD_FOLLOWINGS_SQL, channel);
        preparedSQL = createValuesPlaceHolders(preparedSQL, newFollowings.size(), 3, false);
        try {
            return channel.channel.update(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    for (int i = 0; i < newFollowings.size(); i++) {
                        int parameterIndex = i * 3 + 1;
                        preparedStatement.setLong(parameterIndex, newFollowings.tourist().userId());
                        preparedStatement.setLong(parameterIndex + 1, newFollowings.get(i).target().userId());
                        preparedStatement.setTimestamp(parameterIndex + 2, new Timestamp(newFollowings.get(i).time().timestamp()));
                    }
                }
            });
        } catch (DataAccessException e) {
            ERROR_LOG.error("TouristFollowingDaoImpl.addTouristFollowings(TouristFollowings) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }

    private static final String REMOVE_FOLLOWING_SQL = "DELETE FROM {TABLENAME} WHERE `uid` = ? AND `touid` = ?";

    @Override
    public boolean removeTouristFollowing(@Nonnull final TouristFollowing existingFollowing) {
        checkNotNull(existingFollowing, "existing following");

        Channel channel = daoStrategy.cope(existingFollowing.tourist().userId());
        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(REMOVE_FOLLOWING_SQL, channel);
        try {
            return channel.channel.update(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    preparedStatement.setLong(1, existingFollowing.tourist().userId());
                    preparedStatement.setLong(2, existingFollowing.target().userId());
                }
            }) > 0;
        } catch (DataAccessException e) {
            ERROR_LOG.error("TouristFollowingDaoImpl.removeTouristFollowing(TouristFollowing) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }

    private static final String REMOVE_FOLLOWINGS_SQL = "DELETE FROM {TABLENAME} WHERE `uid` = ? AND `touid` IN ";

    @Override
    public int removeTouristFollowings(@Nonnull final TouristFollowings existingFollowings) {
        checkNotNull(existingFollowings, "existing followings");
        checkArgument(!existingFollowings.isEmpty(), "existing followings must have specified targets");

        Channel channel = daoStrategy.cope(existingFollowings.tourist().userId());
        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(REMOVE_FOLLOWINGS_SQL, channel);
        preparedSQL = createValuesPlaceHolders(preparedSQL, 1, existingFollowings.size(), false);
        try {
            return channel.channel.update(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    preparedStatement.setLong(1, existingFollowings.tourist().userId());
                    int parameterIndex = 2;
                    for (TouristFollowing existingFollowing : existingFollowings) {
                        preparedStatement.setLong(parameterIndex++, existingFollowing.target().userId());
                    }
                }
            });
        } catch (DataAccessException e) {
            ERROR_LOG.error("TouristFollowingDaoImpl.removeTouristFollowings(TouristFollowings) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }
}
