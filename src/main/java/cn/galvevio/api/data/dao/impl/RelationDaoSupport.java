package cn.galvevio.api.data.dao.impl;

import static com.google.common.base.Preconditions.checkArgument;

import cn.galvevio.api.data.dao.helper.DaoStrategy;
import cn.galvevio.api.data.dao.helper.DaoStrategyConfig;
import cn.galvevio.api.data.dao.helper.FriendshipDaoStrategyImpl;
import cn.galvevio.api.data.dao.util.DaoUtil;
import cn.galvevio.api.data.logging.InternalLogger;
import cn.galvevio.api.data.logging.InternalLoggerFactory;
import cn.galvevio.api.data.model.Channel;

import com.weibo.graph.model.Relation;
import com.weibo.graph.util.GraphConstans;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Base of the relation DAOs built by a {@link DaoBuilder} (MutesDaoImpl, FollowerDaoImpl,
 * AliasDaoImpl, TouristFollowingDaoImpl): as in BlockDaoImpl, every statement runs on the channel
 * the source uid routes to, with "{TABLENAME}" swapped for its table, and a database error is
 * logged and rethrown.
 */
public abstract class RelationDaoSupport {
    private static final InternalLogger ERROR_LOG = InternalLoggerFactory.getInstance("error");
    private final DaoStrategy<Long, Channel> daoStrategy;

    /**
     * Keeps the builder type through setDaoStrategyConfig, so the configurators' build() gives the
     * DAO.
     */
    public abstract static class RelationDaoBuilder<DAO> extends DaoBuilder<DAO> {

        @Override
        public RelationDaoBuilder<DAO> setDaoStrategyConfig(DaoStrategyConfig config) {
            super.setDaoStrategyConfig(config);
            return this;
        }
    }

    protected RelationDaoSupport(DaoBuilder<?> builder) {
        checkArgument(builder.getDbName() != null, "DB name must be assigned");
        checkArgument(builder.getTableName() != null, "Table name must be assigned");
        checkArgument(builder.getJdbcTemplates() != null, "JDBC templates must be assigned");
        checkArgument(builder.getDaoStrategyConfig() != null, "DAO strategy must be assigned");

        this.daoStrategy = new FriendshipDaoStrategyImpl(builder.getDbName(), builder.getTableName(), "{TABLENAME}",
                builder.getDaoStrategyConfig(), builder.getJdbcTemplates());
    }

    /**
     * Runs the query on the channel of the uid; caller names the DAO method in the error log.
     */
    protected <T> T query(String caller, long uid, String sql, PreparedStatementSetter setter,
            ResultSetExtractor<T> extractor) {
        Channel channel = daoStrategy.cope(uid);
        try {
            return channel.channel.query(daoStrategy.replaceSQLBasedOnSplit(sql, channel), setter, extractor);
        } catch (DataAccessException e) {
            ERROR_LOG.error("{} caught an exception caused by {}", caller, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Runs the statement on the channel of the uid and returns the rows it changed.
     */
    protected int update(String caller, long uid, String sql, PreparedStatementSetter setter) {
        Channel channel = daoStrategy.cope(uid);
        try {
            return channel.channel.update(daoStrategy.replaceSQLBasedOnSplit(sql, channel), setter);
        } catch (DataAccessException e) {
            ERROR_LOG.error("{} caught an exception caused by {}", caller, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Binds the source, the target and the time of the relation from the index on, and returns
     * the index after them.
     */
    protected static int bindRelation(PreparedStatement preparedStatement, int parameterIndex, Relation relation)
            throws SQLException {
        preparedStatement.setLong(parameterIndex, relation.source().userId());
        preparedStatement.setLong(parameterIndex + 1, relation.target().userId());
        preparedStatement.setTimestamp(parameterIndex + 2, new Timestamp(relation.time().timestamp()));
        return parameterIndex + 3;
    }

    /**
     * Binds each relation as one row of (source, target, time).
     */
    protected static PreparedStatementSetter relationRows(final Iterable<? extends Relation> relations) {
        return new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement preparedStatement) throws SQLException {
                int parameterIndex = 1;
                for (Relation relation : relations) {
                    parameterIndex = bindRelation(preparedStatement, parameterIndex, relation);
                }
            }
        };
    }

    /**
     * The time column in milliseconds. A zero-valued datetime reads as the fixed instant
     * BlockDaoImpl gives it (GraphConstans.SINA_WEIBO_MILESTONE); any other failure propagates.
     */
    protected static long millis(ResultSet resultSet, String column) throws SQLException {
        try {
            return resultSet.getTimestamp(column).getTime();
        } catch (SQLException e) {
            if (DaoUtil.isZeroTimeStamp(e)) {
                return GraphConstans.SINA_WEIBO_MILESTONE;
            }
            throw e;
        }
    }
}
