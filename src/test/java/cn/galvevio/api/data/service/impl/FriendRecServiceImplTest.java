/*
 * Checks FriendRecService's two views of a user's follows since a time. Added users come from
 * follows made through FriendServiceImpl. Deleted users come from a record the test writes with
 * recDeletedAttentions after each unfollow, and the since-time may be given in seconds or
 * milliseconds.
 */
package cn.galvevio.api.data.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.data.service.FriendRecService;

import com.google.common.collect.ImmutableSet;
import com.weibo.graph.GraphContextSupport;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * The follows a user added since a time (its followings through FriendServiceImpl) and the
 * ones it ended (recorded for 7 days in memcached).
 */
public class FriendRecServiceImplTest extends GraphContextSupport {

    private final FriendServiceImpl friends = bean("friendService", FriendServiceImpl.class);
    private final FriendRecService service = bean("friendRecService", FriendRecService.class);
    private final long now = System.currentTimeMillis() / 1000;

    private static long uid() {
        return ThreadLocalRandom.current().nextLong(1000000000L, 900000000000L);
    }

    @Test
    public void addedAndDeletedSince() {
        long user = uid(), early = uid(), late = uid();
        friends.createAttention(user, early, 1, "10.0.0.1", now - 100);
        friends.createAttention(user, late, 1, "10.0.0.1", now - 50);

        // late (now - 50) is after now - 60 and early (now - 100) is before it.
        assertEquals(ImmutableSet.of(late), service.getAddedUsers(user, now - 60));
        // The same query in milliseconds reaches back past both follows.
        assertEquals(ImmutableSet.of(early, late), service.getAddedUsers(user, (now - 200) * 1000));

        friends.destroyAttention(user, early);
        assertTrue(service.recDeletedAttentions(user, new long[] { early }));
        assertEquals(ImmutableSet.of(early), service.getDeletedUsers(user, now - 10));
        assertEquals(ImmutableSet.of(early), service.getDeletedUsers(user, (now - 10) * 1000));
        // Inside the record's span but after both deletes: an empty set, not null.
        assertEquals(ImmutableSet.of(), service.getDeletedUsers(user, now + 10));
        // before the 7 days the record covers: not known
        assertNull(service.getDeletedUsers(user, now - 8 * 24 * 3600));

        friends.destroyAttention(user, late);
        assertTrue(service.recDeletedAttentions(user, new long[] { late }));
        // Records add up: both deletes are now listed.
        assertEquals(ImmutableSet.of(early, late), service.getDeletedUsers(user, now - 10));
    }

    @Test
    public void unknownUntilRecorded() {
        long user = uid();
        // a miss is not known, and starts an empty record from now on
        assertNull(service.getDeletedUsers(user, now));
        // The second read hits the record started by the miss and finds it empty.
        assertEquals(ImmutableSet.of(), service.getDeletedUsers(user, now));
        // Recording an empty array returns false.
        assertEquals(false, service.recDeletedAttentions(user, new long[0]));
    }
}
