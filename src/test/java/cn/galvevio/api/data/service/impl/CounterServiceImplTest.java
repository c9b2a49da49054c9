/*
 * Tests CounterService's Redis counters in two groups: per-user follower and page counters, then
 * group like, member and reverse-membership counters. Random ids keep each run's keys apart.
 */
package cn.galvevio.api.data.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.data.service.AggregateCounterService;
import cn.galvevio.api.data.service.CounterService;
import cn.galvevio.api.data.storage.StorageAble;

import com.google.common.collect.ImmutableMap;
import com.weibo.graph.GraphContextSupport;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * The graph counters of CounterServiceImpl in Redis: users' followers, pages, groups and reverse
 * group memberships.
 */
public class CounterServiceImplTest extends GraphContextSupport {

    private static long id() {
        return ThreadLocalRandom.current().nextLong(1000000L, 1000000000000L);
    }

    private final CounterService counters = bean("counterService", CounterService.class);

    @Test
    public void userAndPageCounters() {
        long user = id(), page = id(), unknown = id();
        // Incremented through AggregateCounterService and read back through CounterService, so
        // both reach the same counter.
        bean("aggregateCounterService", AggregateCounterService.class).incrApiFollowersCounter(user);
        assertEquals(1, counters.getApiFollowersCounter(user));
        // A follower counter never touched reads 0, while the page getters return null for an
        // absent counter.
        assertEquals(0, counters.getApiFollowersCounter(unknown));

        assertNull(counters.getPageAttentionCount(user));
        // Increments and decrements return the new value: 1, 2, then 1.
        assertEquals(1, counters.incrPageAttentionCounter(user));
        assertEquals(2, counters.incrPageAttentionCounter(user));
        assertEquals(1, counters.decrPageAttentionCounter(user));
        assertTrue(counters.setPageFansCount(page, 7));
        // Set to 7, then one increment gives 8.
        assertEquals(8, counters.incrPageFansCounter(page));
        assertEquals(Integer.valueOf(8), counters.getPageFansCount(page));

        // only the counted ids, by their counter keys
        Map<String, Integer> attentions = counters.getMultiPageAttentionCount(new long[] { user, unknown });
        // The page maps are keyed by cache key strings, and ids with no counter are left out.
        assertEquals(ImmutableMap.of(StorageAble.getCacheKey(user, StorageAble.Type.counter_page_att), 1), attentions);
        Map<String, Integer> fans = counters.getMultiPageFansCount(new long[] { page, unknown });
        assertEquals(ImmutableMap.of(StorageAble.getCacheKey(page, StorageAble.Type.counter_page_fans), 8), fans);

        assertTrue(counters.delPageAttentionCounter(user));
        assertTrue(counters.delPageFansCounter(page));
        assertNull(counters.getPageAttentionCount(user));
        assertNull(counters.getPageFansCount(page));
    }

    @Test
    public void groupCounters() {
        long group = id(), other = id(), user = id();
        assertEquals(1, counters.incrGroupLikeCounter(group));
        assertEquals(2, counters.incrGroupLikeCounter(group));
        assertEquals(Integer.valueOf(2), counters.getGroupLikeCounter(group));
        // The group maps are keyed by id and give 0 for a group with no counter.
        assertEquals(ImmutableMap.of(group, 2, other, 0), counters.getGroupLikeCounters(new long[] { group, other }));

        // Unlike the page getters, an absent member counter reads 0, not null.
        assertEquals(Integer.valueOf(0), counters.getGroupMemberCounter(group));
        assertTrue(counters.setGroupMemberCounter(group, 5));
        assertEquals(ImmutableMap.of(group, 5, other, 0), counters.getGroupMemberCounters(new long[] { group, other }));

        // each flag counts apart
        counters.incrGroupMemberReverseCounter(user, 1);
        counters.incrGroupMemberReverseCounter(user, 1);
        counters.incrGroupMemberReverseCounter(user, 2);
        counters.decrGroupMemberReverseCounter(user, 1);
        // Flag 1 goes +1, +1, −1 to 1; flag 2 is 1; flag 3 was never touched and reads 0.
        assertEquals(1, counters.getGroupMemberReverseCounter(user, 1));
        assertEquals(1, counters.getGroupMemberReverseCounter(user, 2));
        assertEquals(0, counters.getGroupMemberReverseCounter(user, 3));
    }
}
