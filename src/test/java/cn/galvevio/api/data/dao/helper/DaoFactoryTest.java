package cn.galvevio.api.data.dao.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.data.dao.PageFansDao;
import cn.galvevio.api.data.dao.PageFollowingDao;
import cn.galvevio.api.data.model.Channel;

import com.google.common.collect.ImmutableMap;
import com.weibo.graph.GraphContextSupport;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;

/**
 * J36: DaoFactory builds the page DAOs of the context; their rows in page_following and page_fans.
 */
public class DaoFactoryTest extends GraphContextSupport {

    private static long uid() {
        return ThreadLocalRandom.current().nextLong(1000000L, 1000000000000L);
    }

    @Test
    public void pageFollowingRowsOfManyShards() {
        PageFollowingDao dao = bean("pageFollowingDao", PageFollowingDao.class);
        long user = uid(), topic = uid(), group = uid(), other = uid();
        long[] followers = { uid(), uid(), uid(), uid() };
        long now = System.currentTimeMillis() / 1000 * 1000;

        assertEquals(2, dao.addAttention(user, new long[] { topic, group }, 3, "10.0.0.1", now, new int[] { 1, 2 }));
        assertFalse(dao.addAttention(user, topic, 3, "10.0.0.1", now, 1));
        assertEquals(4, dao.addAttentions(followers, topic, 3, "10.0.0.1", now - 1000, 1));
        assertEquals(Arrays.asList(2L, now / 1000), dao.getAttentions(user, 0).get(group));
        assertEquals(ImmutableMap.of(group, 2), dao.getFriends(user, 2));
        assertEquals(1, dao.getPageType(followers[3], topic));
        assertEquals(3, dao.getFriendsPageAttributes(user).getToUidsAttributes()[0].getAppId());

        assertEquals(1, dao.updateAttentions(user, Arrays.asList(group), Arrays.asList(1))[0]);
        assertEquals(2, dao.getAttentions(user, 1).size());
        assertEquals(4, dao.delAttention(new long[] { followers[0], followers[1], followers[2], followers[3], other }, topic));
        assertEquals(1, dao.delAttention(user, new long[] { group, other }));
        assertTrue(dao.delAttention(user, topic));
        assertEquals(0, dao.getAttentions(user, 0).size());
    }

    @Test
    public void pageFansNewestFirst() {
        PageFansDao dao = bean("pageFansDao", PageFansDao.class);
        long page = uid(), early = uid(), late = uid(), fan = uid();
        long[] pages = { uid(), uid(), uid() };
        long now = System.currentTimeMillis() / 1000 * 1000;

        assertTrue(dao.addFollower(page, early, 1, "10.0.0.1", now - 5000, 1));
        assertEquals(1, dao.addFollowers(page, new long[] { late, early }, 1, "10.0.0.1", now, 1));
        assertArrayEquals(new long[] { late, early }, dao.getFollowers(page, 0, 10));
        assertArrayEquals(new long[] { early }, dao.getFollowers(page, 1, 10));
        assertEquals(3, dao.addFollowers(pages, fan, 1, "10.0.0.1", now, new int[] { 1, 15, 1 }));
        assertArrayEquals(new long[] { fan }, dao.getFollowers(pages[1], 0, 10));

        assertEquals(3, dao.delFollowers(pages, fan));
        assertEquals(1, dao.delFollowers(page, new long[] { late }));
        assertTrue(dao.delFollower(page, early));
        assertEquals(0, dao.getFollowers(page, 0, 10).length);
    }

    @Test(expected = NullPointerException.class)
    public void aNullPoolIsRejected() {
        @SuppressWarnings("unchecked")
        DaoStrategy<Long, Channel> strategy = bean("pageFansDaoStrategy", DaoStrategy.class);
        DaoFactory.newPageFansDao(strategy, (ThreadPoolExecutor) null);
    }
}
