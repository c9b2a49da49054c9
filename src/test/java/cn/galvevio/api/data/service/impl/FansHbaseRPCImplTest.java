/*
 * Tests a star's fan row in the key-list store. FansHbaseRPC writes each fan with an add time, an
 * app id and one further number, then reads the row by index pages, by an add-time window and as
 * attributes, and deletes fans. FansHBaseService reads the same rows by a uid/time cursor and by
 * time. Each test uses a random star so rows don't mix.
 */
package cn.galvevio.api.data.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.data.service.FansHBaseService;
import cn.galvevio.api.data.service.FansHbaseRPC;
import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.user.UserFriendShipAttributes;
import cn.galvevio.api.user.UserFriendShipCarrier;

import com.weibo.graph.GraphContextSupport;

import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang.ArrayUtils;
import org.junit.Test;

/**
 * The fan rows in the key-list store: written and read through FansHbaseRPCImpl, read through
 * FansHBaseServiceImpl.
 */
public class FansHbaseRPCImplTest extends GraphContextSupport {

    private static long uid() {
        return ThreadLocalRandom.current().nextLong(1000000L, 1000000000000L);
    }

    private final FansHbaseRPC fansHbaseRPC = bean("fansHbaseRPC", FansHbaseRPC.class);

    @Test
    public void addPageRangeDelete() {
        long star = uid(), f1 = uid(), f2 = uid(), f3 = uid(), f4 = uid(), f5 = uid();
        long t0 = System.currentTimeMillis();
        long[] fans = { f1, f2, f3, f4, f5 };
        for (int i = 0; i < fans.length; i++) {
            // Add times t0+1 to t0+5 ms and app ids 100 to 104; the last argument is the same for
            // every fan.
            assertTrue(fansHbaseRPC.addFan(fans[i], star, t0 + i + 1, 100 + i, 167772161L));
        }

        // newest first; each page starts at its index
        UserAttentions first = fansHbaseRPC.getFansByCount(star, 0, 2);
        assertArrayEquals(new long[] { f5, f4 }, first.getAttentions());
        assertArrayEquals(new long[] { t0 + 5, t0 + 4 }, first.getAddTimes());
        // Index 2, count 2 on f5 to f1 gives f3 and f2.
        assertArrayEquals(new long[] { f3, f2 }, fansHbaseRPC.getFansByCount(star, 2, 2).getAttentions());
        boolean[] unique = { true };
        // Only one fan is left past index 4; unique is a one-element array the call writes a flag
        // into.
        assertArrayEquals(new long[] { f1 }, fansHbaseRPC.getFansUidByCount(star, 4, 2, unique));
        assertTrue(unique[0]);

        // who followed after t0 + 2 and up to t0 + 4, with the app they came from
        UserFriendShipCarrier between = fansHbaseRPC.getFansBetweenAddtimes(star, t0 + 4, t0 + 2, 0, -1);
        assertEquals(2, between.getCount());
        UserFriendShipAttributes newest = between.getToUidsAttributes()[0];
        assertEquals(f4, newest.getUid());
        assertEquals(103, newest.getAppId());
        assertEquals(t0 + 4, newest.getAddTime());
        assertEquals(5, fansHbaseRPC.getFansAttributes(star).getCount());

        // The delete names the column by the fan's add time.
        assertTrue(fansHbaseRPC.delFans(f5, star, t0 + 5));
        assertArrayEquals(new long[] { f4, f3, f2, f1 }, fansHbaseRPC.getFansUidByCount(star, 0, 10, unique));
        // a fan can be added again at once after its delete
        assertTrue(fansHbaseRPC.addFan(f5, star, t0 + 6, 100, 0L));
        assertEquals(f5, fansHbaseRPC.getFansByCount(star, 0, 1).getAttentions()[0]);
    }

    @Test
    public void pairsOfSameDigitsAreDistinct() {
        String a = String.valueOf(ThreadLocalRandom.current().nextLong(100000L, 1000000L));
        String c = String.valueOf(ThreadLocalRandom.current().nextLong(100000L, 1000000L));
        // (a, 5c) and (a5, c) read the same when their digits are run together
        long from1 = Long.parseLong(a), to1 = Long.parseLong("5" + c);
        long from2 = Long.parseLong(a + "5"), to2 = Long.parseLong(c);
        long now = System.currentTimeMillis();
        assertTrue(fansHbaseRPC.addFan(from1, to1, now, 1, 0L));
        assertTrue(fansHbaseRPC.addFan(from2, to2, now, 1, 0L));
        // Each star's row holds only its own fan, so the two pairs are kept apart.
        assertArrayEquals(new long[] { from1 }, fansHbaseRPC.getFansUidByCount(to1, 0, 10, new boolean[1]));
        assertArrayEquals(new long[] { from2 }, fansHbaseRPC.getFansUidByCount(to2, 0, 10, new boolean[1]));
    }

    @Test
    public void cursorAndRegistrationReads() {
        FansHBaseService fansHBaseService = bean("fansHBaseService", FansHBaseService.class);
        long star = uid(), f1 = uid(), f2 = uid(), f3 = uid();
        // Starting ten seconds back keeps all three add times before the currentTimeMillis() upper
        // bound used for the first page.
        long t0 = System.currentTimeMillis() - 10000;
        fansHbaseRPC.addFan(f1, star, t0, 1, 0L);
        fansHbaseRPC.addFan(f2, star, t0 + 1000, 1, 0L);
        fansHbaseRPC.addFan(f3, star, t0 + 2000, 1, 0L);

        // cursor paging: each page goes on after the last fan of the one before
        UserAttentions page = fansHBaseService.getFansByKey(star, 0L, System.currentTimeMillis(), 0, 2);
        assertArrayEquals(new long[] { f3, f2 }, page.getAttentions());
        assertEquals(t0 + 1000, page.getLastAddtime());
        // Passing the last uid and its add time continues with the older f1.
        UserAttentions next = fansHBaseService.getFansByKey(star, f2, page.getLastAddtime(), 0, 2);
        assertArrayEquals(new long[] { f1 }, next.getAttentions());

        // the earliest fans since a time, earliest first
        assertArrayEquals(new long[] { f2, f3 }, fansHBaseService.getFansByRegTime(star, t0 + 1, 5));
        assertTrue(ArrayUtils.isEmpty(fansHBaseService.getFansByRegTime(star, t0 + 3000, 5)));
    }
}
