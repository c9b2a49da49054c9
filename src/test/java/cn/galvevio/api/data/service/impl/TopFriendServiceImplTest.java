/*
 * Tests special follows through create, list, check and destroy, against MariaDB and the cached
 * list. The first list read caches the list, and later creates and destroys must patch that cached
 * copy so it matches the database.
 */
package cn.galvevio.api.data.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.user.UserAttentions;

import com.google.common.collect.ImmutableSet;
import com.weibo.graph.GraphContextSupport;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * Special follows through TopFriendServiceImpl (MariaDB, and the list cached in memcached).
 */
public class TopFriendServiceImplTest extends GraphContextSupport {

    private static long uid() {
        return ThreadLocalRandom.current().nextLong(1000000L, 1000000000000L);
    }

    @Test
    public void createCheckListDestroy() {
        TopFriendServiceImpl service = bean("topFriendService", TopFriendServiceImpl.class);
        long user = uid(), first = uid(), second = uid(), other = uid();
        // Dropping the milliseconds makes the add times compare exactly once they are stored in
        // seconds, e.g. 1700000000123 becomes 1700000000000 and reads back as 1700000000.
        long now = System.currentTimeMillis() / 1000 * 1000;

        assertTrue(service.createTopAttention(user, first, 1, "10.0.0.1", now - 5000));
        // A repeat is refused even with a different time.
        assertFalse("a repeat adds nothing", service.createTopAttention(user, first, 1, "10.0.0.1", now));
        // read from the database and cached; the next create patches the cached list
        assertArrayEquals(new long[] { first }, service.getTopAttentions(user).getAttentions());
        // Made after the list is cached, so it has to reach the cached copy.
        assertTrue(service.createTopAttention(user, second, 1, "10.0.0.1", now));
        UserAttentions cached = service.getTopAttentions(user);
        // Newest first: second was added five seconds after first.
        assertArrayEquals(new long[] { second, first }, cached.getAttentions());
        // Times come back in seconds: now/1000 and (now - 5000)/1000.
        assertArrayEquals(new long[] { now / 1000, (now - 5000) / 1000 }, cached.getAddTimes());

        assertTrue(service.isTopFriend(user, second));
        assertFalse(service.isTopFriend(user, other));
        // Returns only the given ids that are top friends, so other is dropped.
        assertEquals(ImmutableSet.of(first), service.checkTopFriends(user, ImmutableSet.of(first, other)));

        assertTrue(service.destroyTopAttention(user, first));
        // A second destroy finds nothing and returns false.
        assertFalse(service.destroyTopAttention(user, first));
        assertFalse(service.isTopFriend(user, first));
        // The cached list loses first as well.
        assertArrayEquals(new long[] { second }, service.getTopAttentions(user).getAttentions());
    }
}
