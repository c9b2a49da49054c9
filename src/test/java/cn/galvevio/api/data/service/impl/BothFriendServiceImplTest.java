/*
 * Walks one user's mutual-follow list through BothFriendService: a bulk add, then reads from the
 * cache and the database, in-place cache patches, a relation label, and a delete. Random uids keep
 * rows from other runs out of the checks.
 */
package cn.galvevio.api.data.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.data.service.BothFriendService;
import cn.galvevio.api.user.UserAttentions;

import com.google.common.collect.ImmutableSet;
import com.weibo.graph.GraphContextSupport;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * The mutual-follow lists of BothFriendServiceImpl: both users' rows in MariaDB (bothfriends_xx)
 * and the lists cached in memcached.
 */
public class BothFriendServiceImplTest extends GraphContextSupport {

    private static long uid() {
        return ThreadLocalRandom.current().nextLong(1000000L, 1000000000000L);
    }

    @Test
    public void addListCheckUpdateDelete() {
        BothFriendService service = bean("bothFriendService", BothFriendService.class);
        long user = uid(), first = uid(), second = uid(), other = uid();
        long now = System.currentTimeMillis() / 1000;

        assertEquals(0, service.getBothFriendCount(user));
        // The add time goes in as milliseconds and is read back as seconds; the call returns the
        // number added, 2.
        assertEquals(2, service.addBothFriendList(user, new long[] { first, second }, now * 1000));
        // both sides are mutual friends now
        UserAttentions list = service.getBothFriendList(user);
        // The order of the two friends is not fixed, so they are compared as a set.
        assertEquals(ImmutableSet.of(first, second), ImmutableSet.of(list.getAttentions()[0], list.getAttentions()[1]));
        assertArrayEquals(new long[] { now, now }, list.getAddTimes());
        // Checked from the friends' side, which addBothFriendList also wrote.
        assertTrue(service.checkBothFriend(first, user));
        assertTrue(service.checkBothFriend(second, user));
        assertFalse(service.checkBothFriend(user, other));
        assertTrue(service.checkBothFriendFromDB(user, first));
        // The batch database check returns only the candidates that are mutual friends, so other
        // is dropped.
        assertEquals(ImmutableSet.of(first, second), service.checkBothFriendsFromDB(user, new long[] { first, second, other }));
        long userOfOne = uid();
        service.addBothFriendList(userOfOne, new long[] { 1L }, now * 1000);
        // A list of one entry, uid 1, also filters correctly.
        assertEquals(ImmutableSet.of(1L), service.checkBothFriendsFromDB(userOfOne, new long[] { other, 1L }));

        // the cached list is patched in place, newest first
        assertTrue(service.updateMC(user, new long[] { other }, now + 10, true));
        assertEquals(other, service.getBothFriendList(user).getAttentions()[0]);
        assertTrue(service.updateMC(user, new long[] { other }, now + 10, false));
        assertEquals(2, service.getBothFriendCount(user));

        assertNull(service.getBothFriendRelation(user, first));
        assertTrue(service.updateBothFriendRelation(user, first, "close"));
        assertEquals("close", service.getBothFriendRelation(user, first));
        // A pair that isn't mutual can't take a relation label.
        assertFalse(service.updateBothFriendRelation(user, other, "close"));

        // Returns the number removed; first's side is gone too, in cache and database.
        assertEquals(1, service.delBothFriendList(user, new long[] { first }));
        assertArrayEquals(new long[] { second }, service.getBothFriendList(user).getAttentions());
        assertFalse(service.checkBothFriend(first, user));
        assertFalse(service.checkBothFriendFromDB(first, user));
    }
}
