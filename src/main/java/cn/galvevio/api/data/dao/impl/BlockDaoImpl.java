/*
 * Stores and reads one user's block list in a sharded relational table through Spring JDBC. A
 * Builder collects the database name, the table name, a non-empty list of JdbcTemplate and a
 * strategy config, and the private constructor turns them into a FriendshipDaoStrategyImpl. Every
 * public operation first asks that strategy for the Channel that owns the source user id. The
 * strategy then rewrites the {TABLENAME} token in the SQL for that channel, and the statement runs
 * on channel.channel. Reads go through BlocksResultSetExtractor, and data-access failures are
 * logged and rethrown, except a duplicate single insert, which counts as success.
 */
package cn.galvevio.api.data.dao.impl;

import cn.galvevio.api.data.dao.BlockDao;
import cn.galvevio.api.data.dao.annotation.SqlParam;
import cn.galvevio.api.data.dao.helper.DaoStrategy;
import cn.galvevio.api.data.dao.helper.DaoStrategyConfig;
import cn.galvevio.api.data.dao.helper.FriendshipDaoStrategyImpl;
import cn.galvevio.api.data.dao.util.JdbcTemplate;
import cn.galvevio.api.data.logging.InternalLogger;
import cn.galvevio.api.data.logging.InternalLoggerFactory;
import cn.galvevio.api.data.model.Channel;

import com.weibo.graph.model.Block;
import com.weibo.graph.model.Blocks;
import com.weibo.graph.model.IdUser;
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

import static cn.galvevio.api.data.dao.helper.AsyncDAOOperationHelper.createValuesPlaceHolders;
import static cn.galvevio.api.data.dao.util.DaoUtil.isDuplicateInsert;
import static cn.galvevio.api.data.dao.util.DaoUtil.isZeroTimeStamp;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.weibo.graph.stream.events.local.MillisecondsTime.time;

/**
 * The Block DAO implementation based on RDBMS.
 */
public class BlockDaoImpl implements BlockDao {
    /**
     * The two loggers split outcomes: ERROR_LOG gets each failure that is rethrown, and WARN_LOG
     * only the duplicate insert that addBlock absorbs.
     */
    private static final InternalLogger ERROR_LOG = InternalLoggerFactory.getInstance("error");
    private static final InternalLogger WARN_LOG = InternalLoggerFactory.getInstance("warn");
    /**
     * Built once in the constructor and shared by all calls; it maps a user id to its Channel and
     * rewrites SQL for that channel, so every statement below is routed by the source user id.
     */
    private final DaoStrategy<Long, Channel> daoStrategy;

    /**
     * Each statement names its table as {TABLENAME}, the token handed to the strategy, and must
     * pass through replaceSQLBasedOnSplit before it runs. Rows are keyed by fromuid, the blocking
     * user, and touid, the blocked user; the list query returns the newest addtime first.
     */
    private static final String BLOCKS_SQL = "SELECT `fromuid`, `touid`, `addtime` FROM {TABLENAME} WHERE `fromuid` = ? ORDER BY `addtime` DESC";
    /**
     * The single insert writes type as literal 0 and fails on a duplicate key, which addBlock
     * catches. The batch insert uses INSERT IGNORE, so duplicate rows are skipped instead, and its
     * VALUES groups are appended at run time.
     */
    private static final String ADD_BLOCK_SQL = "INSERT INTO {TABLENAME} (`fromuid`, `touid`, `type`, `addtime`) VALUES (?, ?, 0, ?)";
    private static final String ADD_BLOCKS_SQL = "INSERT IGNORE INTO {TABLENAME} (`fromuid`, `touid`, `type`, `addtime`) VALUES ";
    private static final String REMOVE_BLOCK_SQL = "DELETE FROM {TABLENAME} WHERE `fromuid` = ? AND `touid` = ?";
    /**
     * Ends at IN so that a placeholder list sized to the number of targets can be appended.
     */
    private static final String REMOVE_BLOCKS_SQL = "DELETE FROM {TABLENAME} WHERE `fromuid` = ? AND `touid` IN ";

    /**
     * Collects the four settings the constructor needs; each setter rejects null at once and
     * returns this for chaining, but nothing stops build() from being called before all four are
     * set.
     */
    public static class Builder {
        private String dbName;
        private String tableName;
        private List<JdbcTemplate> jdbcTemplates;
        private DaoStrategyConfig daoStrategyConfig;

        public static Builder create() {
            return new Builder();
        }

        public BlockDaoImpl build() {
            return new BlockDaoImpl(this);
        }

        public Builder setDBName(@Nonnull String dbName) {
            this.dbName = checkNotNull(dbName, "DB name");
            return this;
        }

        public Builder setTableName(@Nonnull String tableName) {
            this.tableName = checkNotNull(tableName, "Table name");
            return this;
        }

        public Builder setJdbcTemplates(@Nonnull List<JdbcTemplate> jdbcTemplates) {
            this.jdbcTemplates = checkNotNull(jdbcTemplates, "JDBC templates");
            // An empty list is refused here as well as null; the constructor itself only checks
            // for null.
            checkArgument(!this.jdbcTemplates.isEmpty(), "JDBC templates must not be empty");
            return this;
        }

        public Builder setDaoStrategyConfig(@Nonnull DaoStrategyConfig daoStrategyConfig) {
            this.daoStrategyConfig = checkNotNull(daoStrategyConfig, "DAO strategy configuration");
            return this;
        }
    }

    public static Builder newBuilder() {
        return Builder.create();
    }

    /**
     * Checks again for null because a setter may never have been called on the builder; a missing
     * value fails here with a NullPointerException naming the setting, before any strategy is
     * created.
     */
    private BlockDaoImpl(Builder builder) {
        checkNotNull(builder.dbName, "DB name");
        checkNotNull(builder.tableName, "Table name");
        checkNotNull(builder.jdbcTemplates, "JDBC templates");
        checkNotNull(builder.daoStrategyConfig, "DAO strategy");
        daoStrategy = new FriendshipDaoStrategyImpl(
                builder.dbName, builder.tableName, "{TABLENAME}", builder.daoStrategyConfig, builder.jdbcTemplates
        );
    }

    /**
     * Turns the rows of BLOCKS_SQL into a Blocks for one source user, adding one Block per row in
     * the query's newest-first order; a null or empty result set yields an empty Blocks for that
     * source.
     */
    private static final class BlocksResultSetExtractor implements ResultSetExtractor<Blocks> {
        private final IdUser source;

        private BlocksResultSetExtractor(IdUser source) {
            this.source = source;
        }

        @Override
        public Blocks extractData(ResultSet resultSet) throws SQLException, DataAccessException {
            Blocks blocks = Blocks.forSource(source);
            while (resultSet != null && resultSet.next()) {
                long targetId = resultSet.getLong("touid");
                long timestamp;
                try {
                    // Reading a zero-valued timestamp can throw SQLException; only that case,
                    // recognised by isZeroTimeStamp, gets a replacement value, and any other
                    // SQLException propagates out of the extractor.
                    timestamp = resultSet.getTimestamp("addtime").getTime();
                } catch (SQLException e) {
                    if (isZeroTimeStamp(e)) {
                        // fixed fallback time for zero-valued timestamps in the table
                        timestamp = GraphConstans.SINA_WEIBO_MILESTONE;
                    } else {
                        throw e;
                    }
                }
                // The source of each Block is the user the query was bound with, not the fromuid
                // column, which the extractor never reads.
                blocks.add(Block.blockFor(source, new IdUser(targetId), time(timestamp)));
            }
            return blocks;
        }
    }

    @Override
    @Nonnull
    public Blocks blocks(@Nonnull @SqlParam("user") final IdUser user) {
        checkNotNull(user, "user");
        Channel jdbcTemplate = daoStrategy.cope(user.userId());
        String sql = daoStrategy.replaceSQLBasedOnSplit(BLOCKS_SQL, jdbcTemplate);
        try {
            return (Blocks) jdbcTemplate.channel.query(
                    sql,
                    new PreparedStatementSetter() {
                        public void setValues(PreparedStatement preparedStatement) throws SQLException {
                            preparedStatement.setLong(1, user.userId());
                        }
                    },
                    new BlocksResultSetExtractor(user)
            );
        } catch (DataAccessException e) {
            ERROR_LOG.error("BlockDaoImpl.blocks(IdUser) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public boolean addBlock(@Nonnull @SqlParam("new") final Block newBlock) {
        checkNotNull(newBlock, "new block");
        // The time is required because it is written into addtime; a block without one fails with
        // IllegalArgumentException before any database call.
        checkArgument(newBlock.time() != null, "new block must have a specified time");
        Channel jdbcTemplate = daoStrategy.cope(newBlock.source().userId());
        String sql = daoStrategy.replaceSQLBasedOnSplit(ADD_BLOCK_SQL, jdbcTemplate);
        try {
            int affected = jdbcTemplate.channel.update(
                    sql,
                    new PreparedStatementSetter() {
                        @Override
                        public void setValues(PreparedStatement preparedStatement) throws SQLException {
                            preparedStatement.setLong(1, newBlock.source().userId());
                            preparedStatement.setLong(2, newBlock.target().userId());
                            preparedStatement.setTimestamp(3, new Timestamp(newBlock.time().timestamp()));
                        }
                    }
            );
            return affected > 0;
        } catch (DataAccessException e) {
            // A duplicate key is treated as already blocked: it is logged as a warning and
            // reported as true, so repeating the same add returns true again.
            if (isDuplicateInsert(e)) {
                WARN_LOG.warn("BlockDaoImpl.addBlock(Block) caught an duplicate record {}", newBlock);
                return true;
            } else {
                ERROR_LOG.error("BlockDaoImpl.addBlock(Block) caught an exception caused by {}", e.getMessage(), e);
                throw e;
            }
        }
    }

    @Override
    public int addBlocks(@Nonnull @SqlParam("news") final Blocks newBlocks) {
        checkNotNull(newBlocks, "new blocks");
        // An empty batch is refused because the statement would have no VALUES groups. Every block
        // must also carry a time, and all are checked before routing, so one bad element stops the
        // whole batch.
        checkArgument(!newBlocks.isEmpty(), "new blocks must have specified targets");
        for (Block nb : newBlocks) {
            checkArgument(nb.time() != null, "new block must have a specified time");
        }
        // The whole batch is routed by the batch's source id, so all rows go to the one channel
        // that owns that user.
        Channel jdbcTemplate = daoStrategy.cope(newBlocks.source().userId());
        String sql = daoStrategy.replaceSQLBasedOnSplit(ADD_BLOCKS_SQL, jdbcTemplate);
        // Requests one placeholder group per block with four values each, matching the binding
        // loop below.
        sql = createValuesPlaceHolders(sql, newBlocks.size(), 4, false);
        try {
            // Returns the update count of INSERT IGNORE, so skipped duplicates make it smaller
            // than newBlocks.size().
            return jdbcTemplate.channel.update(
                    sql,
                    new PreparedStatementSetter() {
                        @Override
                        public void setValues(PreparedStatement preparedStatement) throws SQLException {
                            // With two blocks, block 0 binds indices 1 to 4 and block 1 binds
                            // indices 5 to 8, each as source id, target id, type 0 and addtime.
                            // The source id always comes from the batch, not from the element.
                            for (int i = 0; i < newBlocks.size(); i++) {
                                // four placeholders per row
                                int columnIndex = i * 4 + 1;
                                preparedStatement.setLong(columnIndex, newBlocks.source().userId());
                                preparedStatement.setLong(columnIndex + 1, newBlocks.get(i).target().userId());
                                preparedStatement.setInt(columnIndex + 2, 0);
                                preparedStatement.setTimestamp(columnIndex + 3, new Timestamp(newBlocks.get(i).time().timestamp()));
                            }
                        }
                    }
            );
        } catch (DataAccessException e) {
            ERROR_LOG.error("BlockDaoImpl.addBlocks(Blocks) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public boolean removeBlock(@Nonnull @SqlParam("existing") final Block existingBlock) {
        // Deletes by the source and target pair only, ignoring any time on the block; returns
        // false when no such row existed.
        checkNotNull(existingBlock, "existing block");
        Channel jdbcTemplate = daoStrategy.cope(existingBlock.source().userId());
        String sql = daoStrategy.replaceSQLBasedOnSplit(REMOVE_BLOCK_SQL, jdbcTemplate);
        try {
            int affected = jdbcTemplate.channel.update(
                    sql,
                    new PreparedStatementSetter() {
                        public void setValues(PreparedStatement preparedStatement) throws SQLException {
                            preparedStatement.setLong(1, existingBlock.source().userId());
                            preparedStatement.setLong(2, existingBlock.target().userId());
                        }
                    }
            );
            return affected > 0;
        } catch (DataAccessException e) {
            ERROR_LOG.error("BlockDaoImpl.removeBlock(Block) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public int removeBlocks(@Nonnull @SqlParam("existings") final Blocks existingBlocks) {
        checkNotNull(existingBlocks, "existing blocks");
        // An empty set is refused because an IN with no values is invalid SQL.
        checkArgument(!existingBlocks.isEmpty(), "existing blocks must have specified targets");
        Channel jdbcTemplate = daoStrategy.cope(existingBlocks.source().userId());
        String sql = daoStrategy.replaceSQLBasedOnSplit(REMOVE_BLOCKS_SQL, jdbcTemplate);
        // Requests one group of size placeholders to match the binding below, where index 1 is the
        // source id and the targets follow. With three targets, indices 2, 3 and 4 carry the
        // target ids.
        sql = createValuesPlaceHolders(sql, 1, existingBlocks.size(), false);
        try {
            // Returns the number of rows deleted, which is fewer than the targets when some of
            // them were not blocked.
            return jdbcTemplate.channel.update(
                    sql,
                    new PreparedStatementSetter() {
                        @Override
                        public void setValues(PreparedStatement preparedStatement) throws SQLException {
                            preparedStatement.setLong(1, existingBlocks.source().userId());
                            int columnIndex = 2;
                            for (Block b : existingBlocks) {
                                preparedStatement.setLong(columnIndex++, b.target().userId());
                            }
                        }
                    }
            );
        } catch (DataAccessException e) {
            ERROR_LOG.error("BlockDaoImpl.removeBlocks(Blocks) caught an exception caused by {}", e.getMessage(), e);
            throw e;
        }
    }
}
