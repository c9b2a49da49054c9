/*
 * Stores followers in a table sharded by the followed uid, using the query and update helpers
 * inherited from RelationDaoSupport. Each helper call takes a behaviour label for logging, the
 * routing uid, the SQL and a statement setter. Reads return a Followers collection built by a
 * result-set extractor, newest first and capped by a limit. Writes insert with INSERT IGNORE so
 * existing pairs are skipped, and removals delete a source's target list in one statement. Every
 * write routes by the source uid and checks its input before any SQL runs.
 */
package cn.galvevio.api.data.dao.impl;

import static cn.galvevio.api.data.dao.helper.AsyncDAOOperationHelper.createValuesPlaceHolders;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.weibo.graph.stream.events.local.MillisecondsTime.time;

import cn.galvevio.api.data.dao.FollowerDao;

import com.weibo.graph.model.Follower;
import com.weibo.graph.model.Followers;
import com.weibo.graph.model.IdUser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

import javax.annotation.Nonnull;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Followers stored in SQL, sharded by the followed (source) uid: `fromuid` is the followed user,
 * `touid` the follower.
 */
public class FollowerDaoImpl extends RelationDaoSupport implements FollowerDao {

    public static class FollowerDaoBuilder extends RelationDaoBuilder<FollowerDao> {

        @Override
        public FollowerDao build() {
            return new FollowerDaoImpl(this);
        }
    }

    /**
     * Entry point for configuring and building the DAO through the inherited builder.
     */
    public static FollowerDaoBuilder create() {
        return new FollowerDaoBuilder();
    }

    private FollowerDaoImpl(FollowerDaoBuilder builder) {
        super(builder);
    }

    private static final class FollowersResultSetExtractor implements ResultSetExtractor<Followers> {
        private final IdUser source;

        private FollowersResultSetExtractor(IdUser source) {
            this.source = source;
        }

        @Override
        public Followers extractData(ResultSet resultSet) throws SQLException, DataAccessException {
            Followers followers = Followers.forSource(source);
            // The null check lets an absent result set give an empty collection for the source.
            while (resultSet != null && resultSet.next()) {
                long targetId = resultSet.getLong("touid");
                // Each row becomes a Follower of the source, with its add time read in
                // milliseconds by the inherited helper.
                followers.add(Follower.followerFor(source, new IdUser(targetId), time(millis(resultSet, "addtime"))));
            }
            return followers;
        }
    }

    private static final String FOLLOWERS_SQL = "SELECT `touid`, `addtime` FROM {TABLENAME} WHERE `fromuid` = ? ORDER BY `addtime` DESC LIMIT ?";

    @Override
    @Nonnull
    public Followers followersItems(@Nonnull final IdUser user, final int limit) {
        // The uid both routes the query and fills the first parameter; limit fills the LIMIT.
        return query("FollowerDaoImpl.followersItems(IdUser, int)", checkNotNull(user, "user").userId(), FOLLOWERS_SQL,
                new PreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement preparedStatement) throws SQLException {
                        preparedStatement.setLong(1, user.userId());
                        preparedStatement.setInt(2, limit);
                    }
                }, new FollowersResultSetExtractor(user));
    }

    /**
     * With INSERT IGNORE an existing follower is skipped, and the method then returns false.
     */
    private static final String ADD_FOLLOWER_SQL = "INSERT IGNORE INTO {TABLENAME} (`fromuid`, `touid`, `addtime`) VALUES (?, ?, ?)";

    @Override
    public boolean addFollower(@Nonnull final Follower newFollower) {
        checkNotNull(newFollower, "new follower");
        // A follower without a time would leave `addtime` with no value, so it is rejected up
        // front.
        checkArgument(newFollower.time() != null, "new follower must have a specified time");

        // A single pair reuses the row binding used for lists; the row count is 0 when INSERT
        // IGNORE skipped an existing pair.
        return update("FollowerDaoImpl.addFollower(Follower)", newFollower.source().userId(), ADD_FOLLOWER_SQL,
                relationRows(Collections.singletonList(newFollower))) > 0;
    }

    private static final String ADD_FOLLOWERS_SQL = "INSERT IGNORE INTO {TABLENAME} (`fromuid`, `touid`, `addtime`) VALUES ";

    /**
     * The returned count can be smaller than the input size when some followers already exist.
     */
    @Override
    public int addFollowers(@Nonnull final Followers newFollowers) {
        checkNotNull(newFollowers, "new followers");
        // An empty set is rejected because the VALUES list needs at least one row.
        checkArgument(!newFollowers.isEmpty(), "new followers must have specified targets");
        for (Follower nf : newFollowers) {
            checkArgument(nf.time() != null, "new follower must have a specified time");
        }

        // Placeholders are built as size rows of three columns (fromuid, touid, addtime), one
        // group per follower; e.g. two followers need six parameters.
        return update("FollowerDaoImpl.addFollowers(Followers)", newFollowers.source().userId(),
                createValuesPlaceHolders(ADD_FOLLOWERS_SQL, newFollowers.size(), 3, false), relationRows(newFollowers));
    }

    private static final String REMOVE_FOLLOWERS_SQL = "DELETE FROM {TABLENAME} WHERE `fromuid` = ? AND `touid` IN ";

    @Override
    public int removeFollowers(@Nonnull final Followers existingFollowers) {
        checkNotNull(existingFollowers, "existing followers");
        checkArgument(!existingFollowers.isEmpty(), "existing followers must have specified targets");

        return update("FollowerDaoImpl.removeFollowers(Followers)", existingFollowers.source().userId(),
                createValuesPlaceHolders(REMOVE_FOLLOWERS_SQL, 1, existingFollowers.size(), false),
                new PreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement preparedStatement) throws SQLException {
                        // The source fills the `fromuid` parameter, and the targets follow from
                        // index 2, one per IN placeholder.
                        preparedStatement.setLong(1, existingFollowers.source().userId());
                        int parameterIndex = 2;
                        for (Follower existingFollower : existingFollowers) {
                            preparedStatement.setLong(parameterIndex++, existingFollower.target().userId());
                        }
                    }
                });
    }
}
