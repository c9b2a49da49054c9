/*
 * Tests the page DAOs built by DaoFactory: page follows of several users are added and deleted,
 * and fans of several pages are written in a batch, listed newest first with an offset, and
 * deleted.
 */
package cn.galvevio.api.data.dao.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.data.dao.PageFansDao;
import cn.galvevio.api.data.dao.PageFollowingDao;

import com.weibo.graph.GraphContextSupport;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * DaoFactory builds the page DAOs of the context; rows of many keys go to the keys' shards of
 * page_following and page_fans.
 */
public class DaoFactoryTest extends GraphContextSupport {

    private static long uid() {
        return ThreadLocalRandom.current().nextLong(1000000L, 1000000000000L);
    }

    @Test
    public void pageDaosWriteTheRowsOfManyKeys() {
        PageFollowingDao following = bean("pageFollowingDao", PageFollowingDao.class);
        PageFansDao fans = bean("pageFansDao", PageFansDao.class);
        long page = uid(), fan = uid(), other = uid();
        long[] users = { uid(), uid(), uid(), uid() };
        long[] pages = { page, uid(), uid() };
        long now = System.currentTimeMillis() / 1000 * 1000;

        // Four users follow page with app id 3; the last argument, 2, is stored with each row.
        assertEquals(4, following.addAttentions(users, page, 3, "10.0.0.1", now, 2));
        // A user's entry for page is the list [2, add time in seconds].
        assertEquals(Arrays.asList(2L, now / 1000), following.getAttentions(users[3], 0).get(page));
        // other never followed page, so 4 of the 5 rows are deleted.
        assertEquals(4, following.delAttention(new long[] { users[0], users[1], users[2], users[3], other }, page));

        // fan follows the 3 pages at now - 5000, with one int per page.
        assertEquals(3, fans.addFollowers(pages, fan, 1, "10.0.0.1", now - 5000, new int[] { 1, 15, 1 }));
        // other joins page's fans 5 seconds after fan.
        assertTrue(fans.addFollower(page, other, 1, "10.0.0.1", now, 1));
        assertArrayEquals("newest first", new long[] { other, fan }, fans.getFollowers(page, 0, 10));
        // Offset 1 skips other, the newest fan.
        assertArrayEquals(new long[] { fan }, fans.getFollowers(page, 1, 10));
        // fan's row is removed from each of the 3 pages.
        assertEquals(3, fans.delFollowers(pages, fan));
    }
}
