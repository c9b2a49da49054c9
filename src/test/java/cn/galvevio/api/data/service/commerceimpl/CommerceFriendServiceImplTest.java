/*
 * Tests commerce reads of followers made through FriendServiceImpl: counts, offset pages with a
 * next cursor, windows by follow time in milliseconds, the first follower, and cursor pages by add
 * time and uid. The fans view of CommerceAttentionDaoImpl must agree with them before and after an
 * unfollow. A second test reads follower rows written through FollowerService by way of
 * CommerceDao.
 */
package cn.galvevio.api.data.service.commerceimpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.galvevio.api.data.Constants;
import cn.galvevio.api.data.dao.CommerceDao;
import cn.galvevio.api.data.dao.commerceimpl.CommerceAttentionDaoImpl;
import cn.galvevio.api.data.model.AttentionResult;
import cn.galvevio.api.data.service.CommerceFriendService;
import cn.galvevio.api.data.service.impl.FriendServiceImpl;
import cn.galvevio.api.user.UserAttentions;

import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.model.Follower;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.service.FollowerService;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * Commerce reads of the followers made through FriendServiceImpl (counters, fan rows of the
 * key-list store, followers cache), the fans view of CommerceAttentionDaoImpl, and CommerceDaoImpl
 * over fansDao.
 */
public class CommerceFriendServiceImplTest extends GraphContextSupport {

    /**
     * Seconds; reads by time use milliseconds, so the tests multiply by 1000.
     */
    private final long now = System.currentTimeMillis() / 1000;

    private static long uid() {
        return ThreadLocalRandom.current().nextLong(1000000000L, 900000000000L);
    }

    @Test
    public void followersOfFollowsAndUnfollows() {
        FriendServiceImpl friends = bean("friendService", FriendServiceImpl.class);
        CommerceFriendService service = bean("commerceFriendService", CommerceFriendService.class);
        CommerceAttentionDaoImpl sql = bean("commerceAttentionDao", CommerceAttentionDaoImpl.class);
        long star = uid(), f1 = uid(), f2 = uid(), f3 = uid();
        // f1, f2 and f3 follow star 30, 20 and 10 seconds ago, so f3 is the newest.
        friends.createAttention(f1, star, 1, "10.0.0.1", now - 30);
        friends.createAttention(f2, star, 1, "10.0.0.1", now - 20);
        friends.createAttention(f3, star, 1, "10.0.0.1", now - 10);

        assertEquals(3, service.getFollowersCount(star));
        // Offset 0 with count 2 returns f3 and f2; the next cursor is 0 + 2 = 2.
        AttentionResult<long[]> page = service.getFollowers(star, 0, 2);
        assertArrayEquals(new long[] { f3, f2 }, page.getAttentions());
        assertEquals(3, page.getTotalNumber());
        assertEquals(2, page.getNextCursor());
        page = service.getFollowers(star, 2, 2);
        assertArrayEquals(new long[] { f1 }, page.getAttentions());
        // The last page returns CURSOR_NO_RECORD as its next cursor.
        assertEquals(Constants.CURSOR_NO_RECORD, page.getNextCursor());
        // A count of 0 returns an empty array.
        assertEquals(0, service.getFollowers(star, 0, 0).getAttentions().length);

        // follow times in milliseconds: the window (oldTime, newTime], the 2nd newest, the earliest
        assertArrayEquals(new long[] { f2 },
                service.getFollowBetweenAddtimes(star, (now - 15) * 1000, (now - 25) * 1000, 10).getAttentions());
        // The window from (now - 25) s to (now - 15) s held only f2 at now - 20; equal bounds give
        // an empty window, so the count is 0.
        assertEquals(0, service.getFollowBetweenAddtimes(star, now * 1000, now * 1000, 10).getCount());
        // From 60 seconds ago up to now, all three come back, newest first.
        assertArrayEquals(new long[] { f3, f2, f1 },
                service.getFollowersByTimes(star, (now - 60) * 1000, now * 1000).getAttentions());
        // The 2nd newest follower is f2, at (now - 20) * 1000.
        assertEquals((now - 20) * 1000, service.getLimitFollowAddtime(star, 2));
        // The earliest follower is f1, at (now - 30) * 1000.
        assertEquals((now - 30) * 1000, service.getFirstFollower(star).getAddTimes()[0]);
        // A null cursor starts at the newest; the count is the total of 3, not the page size.
        UserAttentions first = service.getAllFollowersByCursor(star, null, 2, null);
        assertArrayEquals(new long[] { f3, f2 }, first.getAttentions());
        assertEquals(3, first.getCount());
        // Passing the first page's last add time and its last uid, f2, continues with f1.
        assertArrayEquals(new long[] { f1 },
                service.getAllFollowersByCursor(star, first.getLastAddtime(), 2, f2).getAttentions());

        // A count of -1 returns every follower; offset 1 with count 1 returns f2 alone.
        assertArrayEquals(new long[] { f3, f2, f1 }, sql.getFollowers(star, 0, -1));
        assertArrayEquals(new long[] { f2 }, sql.getFollowers(star, 1, 1));

        // The unfollow must show in the counter, in the service list and in the SQL view.
        friends.destroyAttention(f3, star);
        assertEquals(2, service.getFollowersCount(star));
        assertArrayEquals(new long[] { f2, f1 }, service.getFollowers(star, 0, 10).getAttentions());
        assertArrayEquals(new long[] { f2, f1 }, sql.getFollowers(star, 0, -1));
    }

    @Test
    public void commerceDaoReadsFollowerRows() {
        // Follower rows go in through FollowerService with millisecond times; the DAO counts them,
        // lists them newest first, and returns the 2nd newest time, f1's (now - 20) * 1000.
        CommerceDao dao = bean("commerceDao", CommerceDao.class);
        FollowerService followers = bean("followerService", FollowerService.class);
        IdUser star = new IdUser(uid());
        long f1 = uid(), f2 = uid();
        followers.addFollower(Follower.followerFor(star, new IdUser(f1), MillisecondsTime.time((now - 20) * 1000)));
        followers.addFollower(Follower.followerFor(star, new IdUser(f2), MillisecondsTime.time((now - 10) * 1000)));

        assertEquals(2, dao.getFollowersCount(star.userId()));
        assertArrayEquals(new long[] { f2, f1 }, dao.getFollowers(star.userId(), 0, 10));
        assertEquals((now - 20) * 1000, dao.getLimitFollowAddtime(star.userId(), 2));
    }
}
