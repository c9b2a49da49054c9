/*
 * Reads and writes remarks through the query and update helpers inherited from RelationDaoSupport.
 * Each call passes a label, the source user's id, the SQL and a setter that binds its parameters.
 * Instances come only from newBuilder().build(), because the constructor is private.
 */
package cn.galvevio.api.data.dao.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.weibo.graph.stream.events.local.MillisecondsTime.time;

import cn.galvevio.api.data.dao.AliasDao;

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
public class AliasDaoImpl extends RelationDaoSupport implements AliasDao {

    public static class Builder extends RelationDaoBuilder<AliasDao> {

        @Override
        public AliasDao build() {
            return new AliasDaoImpl(this);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    private AliasDaoImpl(Builder builder) {
        super(builder);
    }

    /**
     * Turns the rows into Aliases of the one source user. A null or empty result set gives an
     * empty Aliases for that source rather than null.
     */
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
                // The target becomes a bare IdUser built from its id alone, and the time comes
                // from the addtime column.
                aliases.add(Alias.aliasForWithTime(source, new IdUser(targetId), remark, time(millis(resultSet, "addtime"))));
            }
            return aliases;
        }
    }

    private static final String ALIASES_SQL = "SELECT `touid`, `remark`, `addtime` FROM {TABLENAME} WHERE `uid` = ? ORDER BY `addtime` DESC";

    @Override
    @Nonnull
    public Aliases aliases(@Nonnull final IdUser user) {
        // checkNotNull throws NullPointerException before any query when user is null. The user's
        // id is then used both as the helper's key and as the bound uid.
        return query("AliasDaoImpl.aliases(IdUser)", checkNotNull(user, "user").userId(), ALIASES_SQL,
                new PreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement preparedStatement) throws SQLException {
                        preparedStatement.setLong(1, user.userId());
                    }
                }, new AliasesResultSetExtractor(user));
    }

    /**
     * A target has one remark: setting it again replaces the text and the time.
     */
    private static final String ADD_ALIAS_SQL = "INSERT INTO {TABLENAME} (`uid`, `touid`, `remark`, `addtime`) VALUES (?, ?, ?, ?) "
            + "ON DUPLICATE KEY UPDATE `remark` = VALUES(`remark`), `addtime` = VALUES(`addtime`)";

    @Override
    public boolean addAlias(@Nonnull final Alias alias) {
        checkNotNull(alias, "alias");
        // Both the remark and the time are bound into the insert below, so an alias missing either
        // is rejected with IllegalArgumentException before any write.
        checkArgument(alias.alias() != null && alias.time() != null, "alias must have a specified remark and time");

        // MySQL counts 1 for a new row, 2 for a changed one and 0 when the duplicate row already
        // holds the same remark and time. Re-sending an identical alias therefore returns false.
        return update("AliasDaoImpl.addAlias(Alias)", alias.source().userId(), ADD_ALIAS_SQL, new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement preparedStatement) throws SQLException {
                preparedStatement.setLong(1, alias.source().userId());
                preparedStatement.setLong(2, alias.target().userId());
                preparedStatement.setString(3, alias.alias());
                // The Timestamp constructor takes epoch milliseconds, so alias.time().timestamp()
                // is written as milliseconds.
                preparedStatement.setTimestamp(4, new Timestamp(alias.time().timestamp()));
            }
        }) > 0;
    }

    private static final String REMOVE_ALIAS_SQL = "DELETE FROM {TABLENAME} WHERE `uid` = ? AND `touid` = ?";

    @Override
    public boolean removeAlias(@Nonnull final Alias alias) {
        checkNotNull(alias, "alias");

        // Only uid and touid are matched, so the remark text in the alias is ignored. The method
        // returns false when no row was deleted.
        return update("AliasDaoImpl.removeAlias(Alias)", alias.source().userId(), REMOVE_ALIAS_SQL, new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement preparedStatement) throws SQLException {
                preparedStatement.setLong(1, alias.source().userId());
                preparedStatement.setLong(2, alias.target().userId());
            }
        }) > 0;
    }
}
