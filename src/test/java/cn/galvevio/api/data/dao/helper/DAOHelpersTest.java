/*
 * Tests the DAO helpers against the context's services. BothFriendsDAOHelper inserts and deletes
 * mutual-follow rows for many users with one target. CountDownLatchDAOHelper checks in parallel
 * which users follow a target. SingleTableFollowerCreateOperationImpl writes follower rows in
 * pieces, which the local insert method runs one after another. Follows are created through
 * FriendServiceImpl with times in seconds.
 */
package cn.galvevio.api.data.dao.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.api.data.dao.FansDao;
import cn.galvevio.api.data.dao.FollowingDao;
import cn.galvevio.api.data.model.Channel;
import cn.galvevio.api.data.service.BothFriendService;
import cn.galvevio.api.data.service.impl.FriendServiceImpl;

import com.google.common.collect.ImmutableMap;
import com.weibo.graph.GraphContextSupport;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * The DAO helpers on the context's DAOs and services: mutual-follow fan-out, parallel
 * following checks, and the batch insert of follower rows.
 */
public class DAOHelpersTest extends GraphContextSupport {

    private final FriendServiceImpl friends = bean("friendService", FriendServiceImpl.class);
    /**
     * Seconds; the helpers that take a time are given now * 1000.
     */
    private final long now = System.currentTimeMillis() / 1000;

    private static long uid() {
        return ThreadLocalRandom.current().nextLong(1000000000L, 900000000000L);
    }

    @Test
    public void bothFriendsFanOut() {
        BothFriendService bothFriends = bean("bothFriendService", BothFriendService.class);
        // a and b follow each other; many and t are used for the fan-out.
        long a = uid(), b = uid(), t = uid();
        long[] many = { uid(), uid(), uid() };
        // the follow back puts b into a's list through the helper
        friends.createAttention(a, b, 1, "10.0.0.1", now);
        friends.createAttention(b, a, 1, "10.0.0.1", now);
        // After both follows, a and b read as mutual friends from the database.
        assertTrue(bothFriends.checkBothFriendFromDB(a, b));

        // Writes a mutual-friend row for each of the three users with t and returns 3; the row is
        // keyed by the many side, so many[2] sees t while t does not see many[2].
        assertEquals(3, (int) BothFriendsDAOHelper.bothFriendInsertDAO(bothFriends, many, t, now * 1000));
        assertTrue(bothFriends.checkBothFriendFromDB(many[2], t));
        assertFalse(bothFriends.checkBothFriendFromDB(t, many[2]));
        // Deletes the same 3 rows.
        assertEquals(3, (int) BothFriendsDAOHelper.bothFriendDeleteDAO(bothFriends, many, t));
        assertFalse(bothFriends.checkBothFriendFromDB(many[2], t));

        // Unfollowing in one direction also removes the mutual row read from b's side.
        friends.destroyAttention(a, b);
        assertFalse(bothFriends.checkBothFriendFromDB(b, a));
    }

    @Test
    public void parallelFollowingChecks() {
        FollowingDao followingDao = bean("followingDao", FollowingDao.class);
        long t = uid(), f1 = uid(), f2 = uid(), other = uid();
        friends.createAttention(f1, t, 1, "10.0.0.1", now);
        friends.createAttention(f2, t, 1, "10.0.0.1", now);
        // f2 followed t and then unfollowed, so it must read false.
        friends.destroyAttention(f2, t);

        // Maps each candidate to whether it follows t; other never did.
        assertEquals(ImmutableMap.of(f1, true, f2, false, other, false),
                CountDownLatchDAOHelper.followingMgetFromDAO(followingDao, Arrays.asList(f1, f2, other), t));
    }

    /**
     * Follower rows go to the followed uid's table, where their readers look, though the
     * followers are picked in other tables.
     */
    @Test
    public void followerRowsInOneTable() throws Exception {
        // The bean comes back as a raw DaoStrategy, which is cast to the generic type here.
        @SuppressWarnings("unchecked")
        DaoStrategy<Long, Channel> strategy = bean("followerDaoStrategy", DaoStrategy.class);
        FansDao fansDao = bean("fansDao", FansDao.class);
        long star = uid();
        long[] followers = new long[3];
        // i grows only when a follower's bucket out of 16 differs from star's, so each follower
        // sits in another table than star; rejected draws just loop again.
        for (int i = 0; i < followers.length; ) {
            long follower = uid();
            if (ApiUtil.getHash4split(follower, 16) != ApiUtil.getHash4split(star, 16)) {
                followers[i++] = follower;
            }
        }

        // The first run writes all 3 follower rows.
        assertEquals(3, insert(new SingleTableFollowerCreateOperationImpl(followers, star, 2, "10.0.0.1",
                now * 1000, strategy)));
        // Running the same rows again writes 0, so duplicates are skipped.
        assertEquals(0, insert(new SingleTableFollowerCreateOperationImpl(followers, star, 2, "10.0.0.1",
                now * 1000, strategy)));
        // Both arrays are sorted so that only membership is compared, not order.
        long[] read = fansDao.getFollowers(star, 0, 10);
        Arrays.sort(read);
        Arrays.sort(followers);
        assertArrayEquals(followers, read);
        // The time of the newest follower comes back in milliseconds, now * 1000.
        assertEquals(now * 1000, fansDao.getLimitFollowAddtime(star, 1));
    }

    /**
     * Runs each piece on the calling thread, one by one, and adds up their affected-row counts; an
     * exception from a piece stops the loop and is thrown on.
     */
    private static int insert(AsyncDAOOperationable<Integer> operation) throws Exception {
        int affected = 0;
        for (Callable<Integer> piece : operation.spawnInPieces()) {
            affected += piece.call();
        }
        return affected;
    }
}
