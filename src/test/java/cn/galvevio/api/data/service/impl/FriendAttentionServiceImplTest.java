/*
 * Exercises FriendAttentionServiceImpl in two tests: seed users' recent follows and the attention
 * chains built from them, and a user's followings as cached in Redis and memcached. Follows are
 * written straight through FollowingDao, and the service's caches are then updated by explicit
 * calls, so each step states which store should hold what.
 */
package cn.galvevio.api.data.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.data.dao.FollowingDao;
import cn.galvevio.api.data.model.AttentionDynamicModel;
import cn.galvevio.api.data.model.AttentionModel;
import cn.galvevio.api.data.model.RecentAttentionsMcModel;
import cn.galvevio.api.data.storage.redis.FriendRedisCache;
import cn.galvevio.api.user.UserAttentions;

import com.google.common.collect.ImmutableSet;
import com.weibo.graph.GraphContextSupport;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang.ArrayUtils;
import org.junit.Test;

import reactor.tuple.Tuple3;

/**
 * Recent follows, the attention chain and the account-timeline mark through
 * FriendAttentionServiceImpl; and the followings it keeps in memcached and Redis.
 */
public class FriendAttentionServiceImplTest extends GraphContextSupport {

    private static long uid() {
        return ThreadLocalRandom.current().nextLong(1000000L, 1000000000000L);
    }

    private final FriendAttentionServiceImpl service = bean("friendAttentionService", FriendAttentionServiceImpl.class);
    private final FollowingDao followingDao = bean("followingDao", FollowingDao.class);

    @Test
    public void recentFollowsAttentionChainAndMark() {
        long viewer = uid(), b1 = uid(), b2 = uid(), b3 = uid(), hot = uid(), cool = uid();
        long[] seeds = { b1, b2, b3 };
        long now = System.currentTimeMillis() / 1000;
        for (long seed : seeds) {
            // FollowingDao takes the follow time in milliseconds.
            followingDao.addAttention(seed, hot, 1, "10.0.0.1", now * 1000);
            // the seeds' followings, read once, are cached (.fdult) for the chain to read
            assertTrue(ArrayUtils.contains(service.getFriends(seed).getAttentions(), hot));
            service.createRecentAttention(seed, now, new long[] { hot }, Collections.singletonList("0"));
        }
        followingDao.addAttention(b1, cool, 1, "10.0.0.1", (now - 100) * 1000);
        // b1's followings were cached by the getFriends call above, so that cached list is patched
        // with cool to match the database row.
        service.updateAttentionMCCache(b1, true, now - 100, new long[] { cool });
        service.createRecentAttention(b1, now - 100, new long[] { cool }, Collections.singletonList("3"));

        // hot is followed by all three seeds and counts 3; cool, followed by b1 alone, is credited
        // to b1.
        AttentionDynamicModel chain = service.getAttentionChainTimeLine(viewer, seeds, seeds);
        assertEquals(ImmutableSet.of(hot), chain.hotAttention.keySet());
        assertEquals(3, chain.hotAttention.get(hot).followerCount);
        assertEquals(b1, chain.coolAttention.get(cool).fromUid);
        // hot ranks ahead of cool.
        List<AttentionModel> ranked = service.getAttentionChainTimeLine(viewer, seeds, 10);
        assertEquals(hot, ranked.get(0).toUid);
        assertEquals(cool, ranked.get(1).toUid);

        // newest first; type 0 becomes 11 below 5,000,000 followers
        RecentAttentionsMcModel recent = service.getRecentAttentionFromMC(new long[] { b1 }).get(b1 + ".wfa");
        // hot was followed at now and cool at now - 100, so hot comes first.
        assertArrayEquals(new long[] { hot, cool }, recent.getAttentions());
        assertArrayEquals(new int[] { 11, 3 }, recent.getVerifiedTypes());

        Tuple3<Map<Long, AttentionModel>, Map<Long, AttentionModel>, List<Long>> chainNew = service
                .getAttentionChainTimeLineNew(viewer, seeds, seeds, 10);
        // This form splits cool and hot into separate maps and lists hot once for each seed that
        // followed it.
        assertEquals(ImmutableSet.of(cool), chainNew.getT1().keySet());
        assertEquals(ImmutableSet.of(hot), chainNew.getT2().keySet());
        assertEquals(Arrays.asList(hot, hot, hot), chainNew.getT3());
        assertEquals(1, service.getRecentAttentionCount(viewer, seeds, seeds));

        Map<Long, AttentionModel> byFriend = new HashMap<Long, AttentionModel>();
        // One model per seed keyed by fromUid; b1's lists both its targets and has a followerCount
        // of 2.
        for (AttentionModel model : service.getAttentionChainTimeLineGroupByFriend(viewer, seeds, seeds, 10)) {
            byFriend.put(model.fromUid, model);
        }
        assertEquals(ImmutableSet.of(b1, b2, b3), byFriend.keySet());
        assertEquals(ImmutableSet.of(hot, cool), ImmutableSet.copyOf(byFriend.get(b1).getOtherFromUids()));
        assertEquals(2, byFriend.get(b1).followerCount);

        // Only cool leaves b1's recent list.
        service.destroyRecentAttention(b1, now, new long[] { cool });
        assertArrayEquals(new long[] { hot },
                service.getRecentAttentionFromMC(new long[] { b1 }).get(b1 + ".wfa").getAttentions());

        // The mark reads 0 until set, then 1.
        assertEquals(0, service.getAccountTimeLineMark(viewer));
        assertTrue(service.setAccountTimeLineMark(viewer));
        assertEquals(1, service.getAccountTimeLineMark(viewer));
    }

    @Test
    public void followingsKeptInCachesAndChecked() {
        FriendRedisCache redis = bean("friendRedisCache", FriendRedisCache.class);
        long user = uid(), f1 = uid(), f2 = uid(), f3 = uid(), stranger = uid();
        long now = System.currentTimeMillis() / 1000;
        followingDao.addAttentions(user, new long[] { f1, f2 }, 1, "10.0.0.1", now * 1000);

        // a Redis miss reads the database and fills Redis
        assertEquals(-1, redis.getCount(user));
        assertEquals(2, service.getFriendAttentionsCount(user));
        assertEquals(2, redis.getCount(user));
        // Only the ids the user follows come back; f3 isn't followed yet.
        assertEquals(ImmutableSet.of(f1), service.checkFriends(user, f1, f3));
        UserAttentions cached = service.getFriends(user);
        assertEquals(2, cached.getAttentions().length);

        // a follow kept in step in both caches
        followingDao.addAttention(user, f3, 1, "10.0.0.1", (now + 1) * 1000);
        // Both caches are patched, so checks and reads show f3 without another database read,
        // newest first.
        assertTrue(service.updateAttentionRedisCache(user, true, now + 1, new long[] { f3 }));
        assertTrue(service.updateAttentionMCCache(user, true, now + 1, new long[] { f3 }));
        assertEquals(ImmutableSet.of(f3), service.checkFriends(user, f3));
        assertEquals(f3, service.getFriends(user).getAttentions()[0]);
        assertTrue(service.checkFriendFromMC(user, f3));

        // followers of f1 among user (in Redis) and stranger (read from the database)
        assertEquals(ImmutableSet.of(user), service.checkFollowers(f1, user, stranger));

        // an unfollow, then the caches dropped and read again
        followingDao.delAttention(user, f1);
        assertTrue(service.updateAttentionRedisCache(user, false, now, new long[] { f1 }));
        assertTrue(service.checkFriends(user, f1).isEmpty());
        assertTrue(service.clearCache(user));
        assertNull(redis.hgetAllFriends(user));
        assertEquals(2, service.getFriendAttentionsCount(user));
        assertArrayEquals(new long[] { f3, f2 }, service.getFriends(user).getAttentions());
    }
}
