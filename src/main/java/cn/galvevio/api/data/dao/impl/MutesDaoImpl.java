/*
 * Reads and writes mutes on the shard of the source uid, through the query and update helpers of
 * RelationDaoSupport. The scope's unique id is stored in the flag column, so mutes of every scope
 * share one table and each read or delete filters on it. A read wraps the rows in a Mutes of the
 * source through MutesResultSetExtractor. Single adds and removes report whether a row changed,
 * and the batch ones return the changed-row count. Instances come only from create() and the
 * builder, whose DB name, table, JDBC templates and strategy config the base constructor checks.
 */
package cn.galvevio.api.data.dao.impl;

import static cn.galvevio.api.data.dao.helper.AsyncDAOOperationHelper.createValuesPlaceHolders;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.weibo.graph.stream.events.local.MillisecondsTime.time;

import cn.galvevio.api.data.dao.MutesDao;

import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.Mute;
import com.weibo.graph.model.Mutes;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.annotation.Nonnull;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Mutes stored in SQL, sharded by the source uid, in the rows of the filtered relations
 * (`uid`, `filteruid`, `ctime`, `flag`): the flag holds the unique id of the mute's scope.
 */
public class MutesDaoImpl extends RelationDaoSupport implements MutesDao {

    /**
     * build() hands the builder to the private constructor, where a missing setting fails with an
     * IllegalArgumentException.
     */
    public static class MutesDaoBuilder extends RelationDaoBuilder<MutesDao> {

        @Override
        public MutesDao build() {
            return new MutesDaoImpl(this);
        }
    }

    public static MutesDaoBuilder create() {
        return new MutesDaoBuilder();
    }

    private MutesDaoImpl(MutesDaoBuilder builder) {
        super(builder);
    }

    /**
     * Turns the rows of one source and one scope into mutes; the source and scope come from the
     * caller, not from the row.
     */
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
            // A null result set yields an empty Mutes of the source rather than an error.
            while (resultSet != null && resultSet.next()) {
                long targetId = resultSet.getLong("filteruid");
                // ctime goes through millis, so a zero-valued datetime becomes a fixed instant
                // instead of aborting the read.
                mutes.add(Mute.maskFor(source, new IdUser(targetId), scope, time(millis(resultSet, "ctime"))));
            }
            return mutes;
        }
    }

    private static final String MUTES_SQL = "SELECT `filteruid`, `ctime` FROM {TABLENAME} WHERE `uid` = ? AND `flag` = ? ORDER BY `ctime` DESC";

    @Override
    @Nonnull
    public Mutes mutes(@Nonnull final IdUser user, @Nonnull final Mute.Scope scope) {
        checkNotNull(scope, "scope");
        // The uid that picks the shard is the same uid bound as the first parameter, so the query
        // lands on the shard holding that user's rows.
        return query("MutesDaoImpl.mutes(IdUser, Scope)", checkNotNull(user, "user").userId(), MUTES_SQL,
                new PreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement preparedStatement) throws SQLException {
                        preparedStatement.setLong(1, user.userId());
                        preparedStatement.setByte(2, scope.uniqueId());
                    }
                }, new MutesResultSetExtractor(user, scope));
    }

    /**
     * With INSERT IGNORE an existing mute is skipped, and the method then returns false.
     */
    private static final String ADD_MUTE_SQL = "INSERT IGNORE INTO {TABLENAME} (`uid`, `filteruid`, `ctime`, `flag`) VALUES (?, ?, ?, ?)";

    @Override
    public boolean addMute(@Nonnull final Mute newMute) {
        checkNotNull(newMute, "new mute");
        // The time is required because bindRelation turns relation.time() into the ctime
        // Timestamp.
        checkArgument(newMute.time() != null, "new mute must have a specified time");

        return update("MutesDaoImpl.addMute(Mute)", newMute.source().userId(), ADD_MUTE_SQL, new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement preparedStatement) throws SQLException {
                // bindRelation fills uid, filteruid and ctime at 1 to 3 and returns 4, the index
                // of the flag.
                preparedStatement.setByte(bindRelation(preparedStatement, 1, newMute), newMute.scope().uniqueId());
            }
        }) > 0;
    }

    private static final String ADD_MUTES_SQL = "INSERT IGNORE INTO {TABLENAME} (`uid`, `filteruid`, `ctime`, `flag`) VALUES ";

    /**
     * The mutes may be of several scopes; each row carries its own scope. The returned count can
     * be smaller than the input size when some mutes already exist.
     */
    @Override
    public int addMutes(@Nonnull final Mutes newMutes) {
        checkNotNull(newMutes, "new mutes");
        // An empty batch is refused before any SQL or placeholder list is built.
        checkArgument(!newMutes.isEmpty(), "new mutes must have specified targets");
        // Every mute is checked before anything is written, so one mute with no time fails the
        // whole batch and nothing is inserted.
        for (Mute nm : newMutes) {
            checkArgument(nm.time() != null, "new mute must have a specified time");
        }

        // The whole batch routes by the collection's source, so all rows go to that one shard.
        return update("MutesDaoImpl.addMutes(Mutes)", newMutes.source().userId(),
                createValuesPlaceHolders(ADD_MUTES_SQL, newMutes.size(), 4, false), new PreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement preparedStatement) throws SQLException {
                        int parameterIndex = 1;
                        for (Mute newMute : newMutes) {
                            parameterIndex = bindRelation(preparedStatement, parameterIndex, newMute);
                            // Per mute, bindRelation fills three slots and the flag takes the
                            // fourth: the first mute binds 1 to 4, the second 5 to 8.
                            preparedStatement.setByte(parameterIndex++, newMute.scope().uniqueId());
                        }
                    }
                });
    }

    /**
     * Only the mute of the given scope is deleted; mutes of other scopes between the same pair
     * stay.
     */
    private static final String REMOVE_MUTE_SQL = "DELETE FROM {TABLENAME} WHERE `uid` = ? AND `filteruid` = ? AND `flag` = ?";

    @Override
    public boolean removeMute(@Nonnull final Mute existingMute) {
        checkNotNull(existingMute, "existing mute");

        return update("MutesDaoImpl.removeMute(Mute)", existingMute.source().userId(), REMOVE_MUTE_SQL,
                new PreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement preparedStatement) throws SQLException {
                        preparedStatement.setLong(1, existingMute.source().userId());
                        preparedStatement.setLong(2, existingMute.target().userId());
                        preparedStatement.setByte(3, existingMute.scope().uniqueId());
                    }
                }) > 0;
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

        // The appended ")" closes the IN list opened in REMOVE_MUTES_SQL, with two placeholders
        // per (target, scope) pair.
        return update("MutesDaoImpl.removeMutes(Mutes)", existingMutes.source().userId(),
                createValuesPlaceHolders(REMOVE_MUTES_SQL, existingMutes.size(), 2, false) + ")",
                new PreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement preparedStatement) throws SQLException {
                        preparedStatement.setLong(1, existingMutes.source().userId());
                        // The uid takes index 1 and the pairs start at 2; two mutes bind 2 and 3,
                        // then 4 and 5.
                        int parameterIndex = 2;
                        for (Mute existingMute : existingMutes) {
                            preparedStatement.setLong(parameterIndex++, existingMute.target().userId());
                            preparedStatement.setByte(parameterIndex++, existingMute.scope().uniqueId());
                        }
                    }
                });
    }
}
