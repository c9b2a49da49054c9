package cn.galvevio.api.data.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.user.UserAttentions;

import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.model.Follower;
import com.weibo.graph.model.Followers;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * FansDaoImpl's reads of the follower rows followerDao writes.
 */
public class FansDaoTest extends GraphContextSupport {

    private static long uid() {
        return ThreadLocalRandom.current().nextLong(1000000L, 1000000000000L);
    }

    @Test
    public void readFollowers() {
        FansDao fansDao = bean("fansDao", FansDao.class);
        IdUser star = new IdUser(uid());
        long f1 = uid(), f2 = uid(), f3 = uid();
        long t0 = System.currentTimeMillis() / 1000 * 1000 - 10000;
        Followers followers = Followers.forSource(star);
        followers.add(Follower.followerFor(star, new IdUser(f1), MillisecondsTime.time(t0)));
        followers.add(Follower.followerFor(star, new IdUser(f2), MillisecondsTime.time(t0 + 1000)));
        followers.add(Follower.followerFor(star, new IdUser(f3), MillisecondsTime.time(t0 + 2000)));
        bean("followerDao", FollowerDao.class).addFollowers(followers);
        long id = star.userId();

        assertEquals(3, fansDao.getFollowersCount(id));
        assertEquals(2, fansDao.queryFollowersCountAtGivenTimestamp(id, t0 + 1000));
        assertTrue(fansDao.checkFan(f2, id));
        assertFalse(fansDao.checkFan(id, f2));
        assertArrayEquals(new long[] { f2, f1 }, fansDao.getFollowers(id, 1, 5));
        assertArrayEquals(new long[] { f1, f2 }, fansDao.getFollowersForeMost(id, 2));
        assertEquals(t0 + 1000, fansDao.getLimitFollowAddtime(id, 2));
        assertEquals(f1, fansDao.getTheFirstFollowerst(id).getAttentions()[0]);
        assertEquals(2, fansDao.getFollowers(id, new long[] { f1, f3, uid() }).getCount());

        // cursor paging, and the same in seconds
        UserAttentions page = fansDao.getFollowersByCursor(id, null, 2, null);
        assertArrayEquals(new long[] { f3, f2 }, page.getAttentions());
        assertArrayEquals(new long[] { f1 }, fansDao.getFollowersByCursor(id, page.getLastAddtime(), 2, f2).getAttentions());
        assertArrayEquals(new long[] { f1 }, fansDao.getFollowersByPage(id, page.getLastAddtime() / 1000, 2, f2).getAttentions());

        assertArrayEquals(new long[] { f3 }, fansDao.getFollowersByAddtime(id, t0 + 1000, 5).getAttentions());
        assertArrayEquals(new long[] { f2, f1 }, fansDao.getFollowersByTimes(id, t0, t0 + 1000).getAttentions());
    }
}
