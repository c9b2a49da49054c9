package cn.galvevio.api.data.dao.impl;

import static cn.galvevio.api.data.dao.helper.AsyncDAOOperationHelper.createValuesPlaceHolders;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.weibo.graph.stream.events.local.MillisecondsTime.time;

import cn.galvevio.api.data.dao.FollowerDao;
import cn.galvevio.api.data.dao.helper.DaoStrategy;
import cn.galvevio.api.data.dao.helper.DaoStrategyConfig;
import cn.galvevio.api.data.dao.helper.FriendshipDaoStrategyImpl;
import cn.galvevio.api.data.dao.util.DaoUtil;
import cn.galvevio.api.data.logging.InternalLogger;
import cn.galvevio.api.data.logging.InternalLoggerFactory;
import cn.galvevio.api.data.model.Channel;

import com.weibo.graph.model.Follower;
import com.weibo.graph.model.Followers;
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
 * Followers stored in SQL, sharded by the followed (source) uid: `fromuid` is the followed user,
 * `touid` the follower.
 */
public class FollowerDaoImpl implements FollowerDao {
    private static final InternalLogger ERROR_LOG = InternalLoggerFactory.getInstance("error");
    private final DaoStrategy<Long, Channel> daoStrategy;

    public static class FollowerDaoBuilder extends DaoBuilder<FollowerDao> {

        @Override
        public FollowerDaoBuilder setDaoStrategyConfig(DaoStrategyConfig config) {
            super.setDaoStrategyConfig(config);
            return this;
        }

        @Override
        public FollowerDao build() {
            return new FollowerDaoImpl(this);
        }
    }

    public static FollowerDaoBuilder create() {
        return new FollowerDaoBuilder();
    }

    private FollowerDaoImpl(FollowerDaoBuilder builder) {
        checkArgument(builder.getDbName() != null, "DB name must be assigned");
        checkArgument(builder.getTableName() != null, "Table name must be assigned");
        checkArgument(builder.getJdbcTemplates() != null, "JDBC templates must be assigned");
        checkArgument(builder.getDaoStrategyConfig() != null, "DAO strategy must be assigned");

        this.daoStrategy = new FriendshipDaoStrategyImpl(builder.getDbName(), builder.getTableName(), "{TABLENAME}",
                builder.getDaoStrategyConfig(), builder.getJdbcTemplates());
    }

    private static final class FollowersResultSetExtractor implements ResultSetExtractor<Followers> {
        private final IdUser source;

        private FollowersResultSetExtractor(IdUser source) {
            this.source = source;
        }

        @Override
        public Followers extractData(ResultSet resultSet) throws SQLException, DataAccessException {
            Followers followers = Followers.forSource(source);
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
                followers.add(Follower.followerFor(source, new IdUser(targetId), time(millis)));
            }
            return followers;
        }
    }

    private static final String FOLLOWERS_SQL = "SELECT `touid`, `addtime` FROM {TABLENAME} WHERE `fromuid` = ? ORDER BY `addtime` DESC LIMIT ?";

    @Override
    @Nonnull
    public Followers followersItems(@Nonnull final IdUser user, final int limit) {
        Channel channel = daoStrategy.cope(checkNotNull(user, "user").userId());
        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(FOLLOWERS_SQL, channel);
        try {
            return channel.channel.query(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    preparedStatement.setLong(1, user.userId());
                    preparedStatement.setInt(2, limit);
                }
            }, new FollowersResultSetExtractor(user));
        } catch (DataAccessException e) {
            ERROR_LOG.error("FollowerDaoImpl.followersItems(IdUser, int) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }

    /**
     * With INSERT IGNORE an existing follower is skipped, and the method then returns false.
     */
    private static final String ADD_FOLLOWER_SQL = "INSERT IGNORE INTO {TABLENAME} (`fromuid`, `touid`, `addtime`) VALUES (?, ?, ?)";

    @Override
    public boolean addFollower(@Nonnull final Follower newFollower) {
        checkNotNull(newFollower, "new follower");
        checkArgument(newFollower.time() != null, "new follower must have a specified time");

        Channel channel = daoStrategy.cope(newFollower.source().userId());
        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(ADD_FOLLOWER_SQL, channel);
        try {
            return channel.channel.update(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    preparedStatement.setLong(1, newFollower.source().userId());
                    preparedStatement.setLong(2, newFollower.target().userId());
                    preparedStatement.setTimestamp(3, new Timestamp(newFollower.time().timestamp()));
                }
            }) > 0;
        } catch (DataAccessException e) {
            ERROR_LOG.error("FollowerDaoImpl.addFollower(Follower) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }

    private static final String ADD_FOLLOWERS_SQL = "INSERT IGNORE INTO {TABLENAME} (`fromuid`, `touid`, `addtime`) VALUES ";

    /**
     * The returned count can be smaller than the input size when some followers already exist.
     */
    @Override
    public int addFollowers(@Nonnull final Followers newFollowers) {
        checkNotNull(newFollowers, "new followers");
        checkArgument(!newFollowers.isEmpty(), "new followers must have specified targets");
        for (Follower nf : newFollowers) {
            checkArgument(nf.time() != null, "new follower must have a specified time");
        }

        Channel channel = daoStrategy.cope(newFollowers.source().userId());
        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(ADD_FOLLOWERS_SQL, channel);
        preparedSQL = createValuesPlaceHolders(preparedSQL, newFollowers.size(), 3, false);
        try {
            return channel.channel.update(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    for (int i = 0; i < newFollowers.size(); i++) {
                        int parameterIndex = i * 3 + 1;
                        preparedStatement.setLong(parameterIndex, newFollowers.source().userId());
                        preparedStatement.setLong(parameterIndex + 1, newFollowers.get(i).target().userId());
                        preparedStatement.setTimestamp(parameterIndex + 2, new Timestamp(newFollowers.get(i).time().timestamp()));
                    }
                }
            });
        } catch (DataAccessException e) {
            ERROR_LOG.error("FollowerDaoImpl.addFollowers(Followers) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }

    private static final String REMOVE_FOLLOWER_SQL = "DELETE FROM {TABLENAME} WHERE `fromuid` = ? AND `touid` = ?";

    @Override
    public boolean removeFollower(@Nonnull final Follower existingFollower) {
        checkNotNull(existingFollower, "existing follower");

        Channel channel = daoStrategy.cope(existingFollower.source().userId());
        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(REMOVE_FOLLOWER_SQL, channel);
        try {
            return channel.channel.update(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    preparedStatement.setLong(1, existingFollower.source().userId());
                    preparedStatement.setLong(2, existingFollower.target().userId());
                }
            }) > 0;
        } catch (DataAccessException e) {
            ERROR_LOG.error("FollowerDaoImpl.removeFollower(Follower) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }

    private static final String REMOVE_FOLLOWERS_SQL = "DELETE FROM {TABLENAME} WHERE `fromuid` = ? AND `touid` IN ";

    @Override
    public int removeFollowers(@Nonnull final Followers existingFollowers) {
        checkNotNull(existingFollowers, "existing followers");
        checkArgument(!existingFollowers.isEmpty(), "existing followers must have specified targets");

        Channel channel = daoStrategy.cope(existingFollowers.source().userId());
        String preparedSQL = daoStrategy.replaceSQLBasedOnSplit(REMOVE_FOLLOWERS_SQL, channel);
        preparedSQL = createValuesPlaceHolders(preparedSQL, 1, existingFollowers.size(), false);
        try {
            return channel.channel.update(preparedSQL, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement preparedStatement) throws SQLException {
                    preparedStatement.setLong(1, existingFollowers.source().userId());
                    int parameterIndex = 2;
                    for (Follower existingFollower : existingFollowers) {
                        preparedStatement.setLong(parameterIndex++, existingFollower.target().userId());
                    }
                }
            });
        } catch (DataAccessException e) {
            ERROR_LOG.error("FollowerDaoImpl.removeFollowers(Followers) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }
}
