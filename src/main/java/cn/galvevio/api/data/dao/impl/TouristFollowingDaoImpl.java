/*
 * Reads and inserts tourist followings in SQL through the query and update helpers inherited from
 * RelationDaoSupport. Instances come only from newBuilder().build(), because the constructor is
 * private. touristFollowings runs one SELECT and turns its rows into a TouristFollowings through
 * the private extractor. addTouristFollowings writes a whole TouristFollowings in one multi-row
 * INSERT. Both pass the tourist's user id next to the SQL, which is the id the table is sharded
 * by.
 */
package cn.galvevio.api.data.dao.impl;

import static cn.galvevio.api.data.dao.helper.AsyncDAOOperationHelper.createValuesPlaceHolders;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.weibo.graph.stream.events.local.MillisecondsTime.time;

import cn.galvevio.api.data.dao.TouristFollowingDao;

import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.TouristFollowing;
import com.weibo.graph.model.TouristFollowings;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.annotation.Nonnull;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * The followings of tourists stored in SQL, sharded by the tourist id: `uid` is the tourist,
 * `touid` the followed user.
 */
public class TouristFollowingDaoImpl extends RelationDaoSupport implements TouristFollowingDao {

    public static class Builder extends RelationDaoBuilder<TouristFollowingDao> {

        @Override
        public TouristFollowingDao build() {
            // Hands the builder's collected settings to the private constructor, which passes them
            // on to RelationDaoSupport.
            return new TouristFollowingDaoImpl(this);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    private TouristFollowingDaoImpl(Builder builder) {
        super(builder);
    }

    private static final class TouristFollowingsResultSetExtractor implements ResultSetExtractor<TouristFollowings> {
        private final IdUser tourist;

        private TouristFollowingsResultSetExtractor(IdUser tourist) {
            this.tourist = tourist;
        }

        @Override
        public TouristFollowings extractData(ResultSet resultSet) throws SQLException, DataAccessException {
            TouristFollowings followings = TouristFollowings.forTourist(tourist, 16);
            // A null result set gives the empty followings instead of an error. FOLLOWINGS_SQL
            // returns rows newest first, so they are added in that order.
            while (resultSet != null && resultSet.next()) {
                long targetId = resultSet.getLong("touid");
                // Each row becomes a following from the queried tourist to the touid user, stamped
                // with its addtime.
                followings.add(TouristFollowing.touristFollowingFor(tourist, new IdUser(targetId),
                        time(millis(resultSet, "addtime"))));
            }
            return followings;
        }
    }

    private static final String FOLLOWINGS_SQL = "SELECT `touid`, `addtime` FROM {TABLENAME} WHERE `uid` = ? ORDER BY `addtime` DESC";

    @Override
    @Nonnull
    public TouristFollowings touristFollowings(@Nonnull final IdUser tourist) {
        // The tourist is checked for null before the anonymous setter reads it, so a null fails
        // here with a NullPointerException naming tourist. The setter binds the single ? to the
        // tourist's id.
        return query("TouristFollowingDaoImpl.touristFollowings(IdUser)", checkNotNull(tourist, "tourist").userId(),
                FOLLOWINGS_SQL, new PreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement preparedStatement) throws SQLException {
                        preparedStatement.setLong(1, tourist.userId());
                    }
                }, new TouristFollowingsResultSetExtractor(tourist));
    }

    /**
     * The statement ends at VALUES so the row placeholders can be appended. IGNORE makes MySQL
     * skip rows whose key already exists rather than fail the whole insert.
     */
    private static final String ADD_FOLLOWINGS_SQL = "INSERT IGNORE INTO {TABLENAME} (`uid`, `touid`, `addtime`) VALUES ";

    /**
     * The returned count can be smaller than the input size when some followings already exist.
     */
    @Override
    public int addTouristFollowings(@Nonnull final TouristFollowings newFollowings) {
        checkNotNull(newFollowings, "new followings");
        // An empty batch is refused with IllegalArgumentException before any SQL is built.
        checkArgument(!newFollowings.isEmpty(), "new followings must have specified targets");

        // The 3 matches the three columns uid, touid and addtime of each row.
        return update("TouristFollowingDaoImpl.addTouristFollowings(TouristFollowings)", newFollowings.tourist().userId(),
                createValuesPlaceHolders(ADD_FOLLOWINGS_SQL, newFollowings.size(), 3, false), relationRows(newFollowings));
    }
}
