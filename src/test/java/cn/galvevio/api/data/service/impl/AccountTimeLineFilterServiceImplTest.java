/*
 * Tests AccountTimeLineFilterServiceImpl, which mutes users out of an account timeline by writing
 * feedfilter_user rows and keeps the list in memcached. A cache miss refills in the background, so
 * reads poll through cached(). The first test mutes, trims, reads and unmutes; the second checks
 * that both muting and unmuting clear the smart-timeline value of AccountTimelineSmartService.
 */
package cn.galvevio.api.data.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.user.UserAttentions;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;
import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.service.AccountTimelineSmartService;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * Users muted out of the account timeline through AccountTimeLineFilterServiceImpl (mutes in
 * feedfilter_user, the list in memcached).
 */
public class AccountTimeLineFilterServiceImplTest extends GraphContextSupport {

    private final AccountTimeLineFilterServiceImpl service = bean("accountTimeLineFilterService",
            AccountTimeLineFilterServiceImpl.class);
    private final AccountTimelineSmartService smart = bean("accountTimelineSmartService", AccountTimelineSmartService.class);

    private static long uid() {
        return ThreadLocalRandom.current().nextLong(1000000L, 1000000000000L);
    }

    /**
     * The cache is filled in the background after a miss.
     */
    private UserAttentions cached(long user) throws InterruptedException {
        // Polls up to 50 times, 20 ms apart (about one second), and returns the first non-null
        // list or null.
        for (int i = 0; i < 50; i++) {
            UserAttentions muted = service.getAccountTimeLineFilteredIds(user);
            if (muted != null) {
                return muted;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void muteReadTrimAndUnmute() throws InterruptedException {
        long user = uid(), a = uid(), b = uid(), c = uid();
        long now = System.currentTimeMillis() / 1000;

        // With nothing muted, trimming keeps all three uids.
        assertEquals("without mutes every uid stays", ImmutableSet.of(a, b, c),
                service.trimUsersInAccountTimeLineFilter(user, new long[] { a, b, c }));
        // The background reload caches an empty list for the user.
        assertEquals(0, cached(user).getCount());
        Thread.sleep(200); // the reloads of the misses above end

        // The single create takes milliseconds (now * 1000) and the batch takes seconds (now);
        // both come back as now, in seconds.
        assertTrue(service.createAccountTimeLineFilter(user, a, now * 1000));
        assertTrue(service.createBatchAccountTimeLineFilter(user, new long[] { b }, now));
        UserAttentions muted = cached(user);
        // Compared as a set, since the order of a and b is not checked.
        assertEquals(ImmutableSet.of(a, b), Sets.newHashSet(Longs.asList(muted.getAttentions())));
        assertEquals(now, muted.getAddTimes()[0]);
        // Trimming removes the muted a and b and keeps c.
        assertEquals(ImmutableSet.of(c), service.trimUsersInAccountTimeLineFilter(user, new long[] { a, b, c }));

        assertTrue(service.destroyAccountTimeLineFilter(user, a));
        // c was never muted, yet the batch returns true.
        assertTrue(service.destroyBatchAccountTimeLineFilter(user, new long[] { b, c }));
        // The read through memcached and the database finds no mutes left.
        assertEquals(0, service.getAccountTimeLineFilteredIdsFromMCDB(user).getCount());
        assertEquals(ImmutableSet.of(a, b, c), service.trimUsersInAccountTimeLineFilter(user, new long[] { a, b, c }));
    }

    @Test
    public void muteAndUnmuteClearTheSmartTimeline() {
        long user = uid(), other = uid();
        // Sets a smart value first, so that muting can be seen to clear it.
        assertTrue(smart.setAccountTimelineSmart(user, "1"));
        assertTrue(service.createAccountTimeLineFilter(user, other, System.currentTimeMillis()));
        assertNull(smart.getAccountTimelineSmart(user));

        // Sets the value again to check that unmuting clears it too.
        assertTrue(smart.setAccountTimelineSmart(user, "1"));
        assertTrue(service.destroyAccountTimeLineFilter(user, other));
        assertNull(smart.getAccountTimelineSmart(user));
    }
}
