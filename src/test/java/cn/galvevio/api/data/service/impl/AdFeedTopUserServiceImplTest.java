/*
 * Checks AdFeedTopUserService against its single stored list of top user ids. One test drives the
 * list through set, add, delete and the three updateAdFeedTopMC actions, reading it whole and in
 * cursor pages. The other waits for the refresh timer's local copy to catch up before checking
 * membership. Both use one service bean, and reset() empties the list after each test, so each
 * starts from an empty list.
 */
package cn.galvevio.api.data.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.data.Constants;
import cn.galvevio.api.data.model.AttentionResult;
import cn.galvevio.api.data.service.AdFeedTopUserService;

import com.weibo.graph.GraphContextSupport;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.After;
import org.junit.Test;

/**
 * The ad-feed top users list (one memcached key), and membership checks against the local
 * copy the context's refresh timer keeps.
 */
public class AdFeedTopUserServiceImplTest extends GraphContextSupport {

    private final AdFeedTopUserService service = bean("adFeedTopUserService", AdFeedTopUserService.class);

    private static long uid() {
        // Random ids in this wide range make it unlikely that repeated runs against the same
        // stores meet each other's data.
        return ThreadLocalRandom.current().nextLong(1000000000L, 900000000000L);
    }

    @After
    public void reset() {
        // @After runs even when a test fails, so a list set by one test never carries into the
        // next.
        service.resetAdFeedTopUser();
    }

    @Test
    public void listUpkeepAndPages() {
        long a = uid(), b = uid(), c = uid(), d = uid(), e = uid();
        assertTrue(service.setAdFeedTopUser(new long[] { a, b, c }));
        assertArrayEquals(new long[] { a, b, c }, service.getAdFeedTopUser());
        // Cursor 1, count 1 on [a, b, c] returns index 1, which is b; the next cursor is 1 + 1 = 2
        // and the total is the list length, 3.
        AttentionResult<long[]> page = service.getAdFeedTopUser(1, 1);
        assertArrayEquals(new long[] { b }, page.getAttentions());
        assertEquals(2, page.getNextCursor());
        assertEquals(3, page.getTotalNumber());
        // From cursor 1, five entries would pass the end, so there is no next page; cursor 3
        // equals the length and yields an empty page, not null.
        assertEquals(Constants.CURSOR_NO_RECORD, service.getAdFeedTopUser(1, 5).getNextCursor());
        assertEquals(0, service.getAdFeedTopUser(3, 5).getAttentions().length);

        assertTrue(service.addAdFeedTopUser(new long[] { d, b }));
        assertTrue(service.delAdFeedTopUser(new long[] { a }));
        // Added ids go in front in the given order, and b, already listed, is kept once; deleting
        // a leaves d, b, c.
        assertArrayEquals(new long[] { d, b, c }, service.getAdFeedTopUser());
        service.updateAdFeedTopMC(Arrays.asList(e, d), AdFeedTopUserServiceImpl.ACTION_ADD);
        service.updateAdFeedTopMC(Arrays.asList(b, c), AdFeedTopUserServiceImpl.ACTION_DELETE);
        // ACTION_ADD puts e before d without repeating d, ACTION_DELETE then drops b and c, and
        // ACTION_RESET below replaces the whole list.
        assertArrayEquals(new long[] { e, d }, service.getAdFeedTopUser());
        service.updateAdFeedTopMC(Arrays.asList(a), AdFeedTopUserServiceImpl.ACTION_RESET);
        assertArrayEquals(new long[] { a }, service.getAdFeedTopUser());

        long[] many = new long[2001];
        for (int i = 0; i < many.length; i++) {
            many[i] = i + 1;
        }
        assertTrue(service.setAdFeedTopUser(many));
        // One more id than the 2000 the list keeps.
        assertEquals(2000, service.getAdFeedTopUser().length);

        assertTrue(service.resetAdFeedTopUser());
        // After a reset the whole-list read is null, while the paged read still returns a result
        // with total 0.
        assertNull(service.getAdFeedTopUser());
        assertEquals(0, service.getAdFeedTopUser(0, 5).getTotalNumber());
    }

    /**
     * The 90 s timeout bounds the polling loop below, about 30 s past the timer's one-minute
     * period.
     */
    @Test(timeout = 90000)
    public void membershipFollowsTheTimer() throws InterruptedException {
        boolean timer = false;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            timer |= "AdFeedTopUserServiceCacheTimer".equals(thread.getName());
        }
        assertTrue("the context's init-method starts the refresh timer", timer);

        FriendServiceImpl friends = bean("friendService", FriendServiceImpl.class);
        long top = uid(), fan = uid(), other = uid();
        friends.createAttention(fan, top, 1, "10.0.0.1", System.currentTimeMillis() / 1000);
        assertTrue(service.setAdFeedTopUser(new long[] { top }));
        // the local copy follows the list at the timer's next run: init fixes its period at one
        // minute (no setter), so this waits up to about 61 s
        while (!service.isAttented2AdFeedTopUser(new long[] { top })) {
            Thread.sleep(100);
        }
        // The single-uid form asks whether that user follows someone on the list; the array forms
        // test the ids against the list itself, so the pair with neither on it is false and the
        // filter keeps only top.
        assertTrue(service.isAttented2AdFeedTopUser(fan));
        assertFalse(service.isAttented2AdFeedTopUser(other));
        assertFalse(service.isAttented2AdFeedTopUser(new long[] { fan, other }));
        assertEquals(Collections.singletonList(top), service.getAttented2AdFeedTopUser(new long[] { other, top }));
    }
}
