/*
 * Tests FollowingDao on rows keyed by the follower. The first test covers one user's follows:
 * single and batch adds, counts, the target-to-seconds map, ordered lookups and deletes. The
 * second test writes the rows of 20 random followers of one user over their shards, then checks
 * and removes them. Add times go in as milliseconds and come back in seconds.
 */
package cn.galvevio.api.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.user.UserFriendShipAttributes;
import cn.galvevio.api.user.UserFriendShipCarrier;

import com.google.common.collect.ImmutableMap;
import com.weibo.graph.GraphContextSupport;

import java.util.Collections;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * Follow rows of FollowingDaoImpl (attention_xx, by follower): one follower's rows, and the rows of
 * many followers of one user written over their shards.
 */
public class FollowingDaoTest extends GraphContextSupport {

    /**
     * Ids are drawn from a wide range so that rows from different tests and shards rarely meet.
     */
    private static long uid() {
        return ThreadLocalRandom.current().nextLong(1000000L, 1000000000000L);
    }

    private final FollowingDao dao = bean("followingDao", FollowingDao.class);
    /**
     * Milliseconds cut to a whole second, so now / 1000 is exact in the expected maps.
     */
    private final long now = System.currentTimeMillis() / 1000 * 1000;

    @Test
    public void followingsOfOneUser() {
        long user = uid(), first = uid(), second = uid(), third = uid();
        assertTrue(dao.addAttention(user, first, 3, "10.0.0.1", now - 2000));
        // The follow already exists, so this returns false and the stored time stays at now -
        // 2000, as the map below shows.
        assertFalse(dao.addAttention(user, first, 3, "10.0.0.1", now));
        // first is already followed, so only second and third are written (app id 4), which gives
        // 2.
        assertEquals(2, dao.addAttentions(user, new long[] { second, third, first }, 4, "10.0.0.1", now));
        assertEquals(3, dao.getAttentionsCount(user));
        // Target uid mapped to add time in seconds: first keeps (now - 2000) / 1000 and the batch
        // rows have now / 1000.
        assertEquals(ImmutableMap.of(first, (now - 2000) / 1000, second, now / 1000, third, now / 1000), dao.getAttentions(user));
        assertTrue(dao.checkFriend(user, second));

        // in the order asked, add times in seconds; those not followed are left out
        UserFriendShipCarrier asked = dao.getFollowings(user, new long[] { third, uid(), first });
        // The random uid is not followed, so 2 of the 3 come back; third is at index 0 because it
        // was asked first, and it carries app id 4 from the batch.
        assertEquals(2, asked.getCount());
        UserFriendShipAttributes firstAsked = asked.getToUidsAttributes()[0];
        assertEquals(third, firstAsked.getUid());
        assertEquals(4, firstAsked.getAppId());
        assertEquals(first, asked.getToUidsAttributes()[1].getUid());
        assertEquals((now - 2000) / 1000, asked.getToUidsAttributes()[1].getAddTime());
        // Passing false puts first, added 2 seconds before second, at index 0.
        assertEquals(first, dao.getFollowingsOrderByTime(user, new long[] { first, second }, false).getToUidsAttributes()[0].getUid());
        // first, the oldest of the three follows, is at index 2 of the friends' attributes.
        assertEquals(first, dao.getFriendsAttributes(user).getToUidsAttributes()[2].getUid());

        assertTrue(dao.delAttention(user, first));
        // first was already removed, so only second and third are deleted.
        assertEquals(2, dao.delAttentions(user, new long[] { first, second, third }));
        assertFalse(dao.checkFriend(user, second));
    }

    @Test
    public void followersOfOneUserOverShards() {
        long star = uid();
        long[] followers = new long[20];
        for (int i = 0; i < followers.length; i++) {
            followers[i] = uid();
        }
        // Each of the 20 followers gets a row to star in its own table, and all 20 are counted.
        assertEquals(20, dao.addAttentionsUninterruptibly(followers, star, 1, "10.0.0.1", now));
        for (long follower : followers) {
            // Every follower's map holds exactly one target, star.
            assertEquals(Collections.singleton(star), dao.getAttentions(follower).keySet());
        }
        assertEquals(20, dao.delAttentionsUninterruptibly(followers, star));
        // After the delete, a follower taken at random has no follows left.
        assertEquals(0, dao.getAttentionsCount(followers[7]));
    }
}
