/*
 * Exercises FriendServiceImpl as the test context wires it, one scenario per test, each with fresh
 * random users. Follows are created through the service with the fixed APP and IP, and their
 * effects are read back through its getters. The followed users' fan rows are also read straight
 * from FansHbaseRPC through fanRow. Two tests change shared state to steer a path: one swaps the
 * service's FollowingDao for a proxy, the other opens a switcher by reflection, and each restores
 * the original in a finally block.
 */
package cn.galvevio.api.data.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.data.dao.FollowingDao;
import cn.galvevio.api.data.model.AttentionResult;
import cn.galvevio.api.data.service.BothFriendService;
import cn.galvevio.api.data.service.FansHbaseRPC;
import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.user.UserFriendShipCarrier;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;
import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.LogCapture;
import com.weibo.graph.model.Mute;
import com.weibo.platform.commons.switcher.Switcher;
import com.weibo.platform.commons.switcher.SwitcherManagerFactoryLoader;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/**
 * Follows, followers, mutual follows, sources, mutes, secret follows and remarks through
 * FriendServiceImpl as the context joins it: MariaDB rows, fan rows in the key-list store, counters
 * and caches in Redis and memcached.
 */
public class FriendServiceImplTest extends GraphContextSupport {

    /**
     * Every follow carries this app id and IP; the app id is checked later as the source of each
     * relation.
     */
    private static final int APP = 7;
    private static final String IP = "10.1.2.3";

    private final FriendServiceImpl service = bean("friendService", FriendServiceImpl.class);
    private final FansHbaseRPC fans = bean("fansHbaseRPC", FansHbaseRPC.class);
    /**
     * Fixed in seconds when the instance is built, so one test's follow times can be compared
     * exactly.
     */
    private final long now = System.currentTimeMillis() / 1000;

    static long uid() {
        return ThreadLocalRandom.current().nextLong(1000000000L, 900000000000L);
    }

    /**
     * Order-free comparison, since the service's arrays carry no fixed order here.
     */
    static Set<Long> set(long... uids) {
        return Sets.newHashSet(Longs.asList(uids));
    }

    /**
     * The followers in uid's fan row of the key-list store.
     */
    private Set<Long> fanRow(long uid) {
        // A row that reads back null counts as empty, so a user whose fans are all gone compares
        // equal to an empty set.
        UserAttentions row = fans.getFansByCount(uid, 0, 100);
        return row == null ? Collections.<Long>emptySet() : set(row.getAttentions());
    }

    @Test
    public void followThenUnfollow() {
        long a = uid(), b = uid(), c = uid(), d = uid(), x = uid();
        // follow one and many
        assertTrue(service.createAttention(a, b, APP, IP, now - 30));
        assertTrue(service.createAttentions(a, new long[] {c, d}, APP, IP, now - 20));
        // A user can't follow itself.
        assertFalse(service.createAttention(a, a, APP, IP, now));

        // followings, counts, add times, paging
        assertEquals(set(b, c, d), set(service.getFriendUids(a, false)));
        // With true the user's own uid is added to its followings.
        assertEquals(set(b, c, d, a), set(service.getFriendUids(a, true)));
        assertEquals(3, service.getFriendsCount(a));
        assertEquals(3, service.getFollowingCountInDb(a));
        // The add time comes back in the seconds given; a uid not followed gives 0.
        assertEquals(now - 30, service.getAddFriendTime(a, b));
        assertEquals(0, service.getAddFriendTime(a, x));
        AttentionResult<long[]> page = service.getFriends(a, 1, 1);
        assertEquals(1, page.getAttentions().length);
        assertEquals(3, page.getTotalNumber());
        // Cursor 1, count 1 over three followings gives one uid, total 3 and next cursor 1 + 1 =
        // 2.
        assertEquals(2, page.getNextCursor());
        // Between now - 25 and now: c and d (now - 20) count, b (now - 30) doesn't.
        assertEquals(2, service.getAttentionCount(a, now - 25, now));

        // checks
        assertEquals(set(b, c), service.checkFriends(a, set(b, c, x)));
        assertTrue(service.isFriend(a, b));
        assertFalse(service.isFriend(b, a));

        // the followed users' fans, from the fan rows
        assertArrayEquals(new long[] {a}, service.getFollowerUids(b));
        assertArrayEquals(new long[] {a}, service.getFollowers(c, 0, 10).getAttentions());
        assertEquals(1, service.getFollowersCount(d));
        assertEquals(1, service.getAllFollowersCount(d));
        assertEquals(set(a), service.checkFollowers(b, set(a, x)));
        // Each target maps to its followers among the candidates; x follows neither.
        assertEquals(ImmutableMap.of(b, set(a), c, set(a)), service.batchCheckFollowers(set(b, c), set(a, x)));
        // The fan window is given in milliseconds, a minute either side of now.
        UserFriendShipCarrier window = service.getFans(b, (now - 60) * 1000, (now + 60) * 1000, 0, 10);
        assertEquals(1, window.getCount());
        assertEquals(a, window.getToUidsAttributes()[0].getUid());
        assertArrayEquals(new long[] {a}, service.getFollowersForeMost(b, 0, 2).getAttentions());

        // the source app of each relation
        assertEquals(ImmutableMap.of(b, APP, c, APP), service.getFriendSources(a, new long[] {b, c, x}));
        assertEquals(ImmutableMap.of(a, APP), service.getFollowerSources(b, new long[] {a}));

        // unfollow one, then many (x was never followed, so the add times of the fan rows are
        // looked up in the targets' rows)
        assertTrue(service.destroyAttention(a, b));
        // Returns the number removed: c and d; x was never followed.
        assertEquals(2, service.destroyAttentions(a, new long[] {c, d, x}));
        assertEquals(0, service.getFriendUids(a, false).length);
        assertEquals(0, service.getFriendsCount(a));
        assertEquals(0, service.getFollowingCountInDb(a));
        assertFalse(service.isFriend(a, c));
        for (long target : new long[] {b, c, d}) {
            assertEquals(0, service.getFollowerUids(target).length);
            assertEquals(0, service.getAllFollowersCount(target));
            assertEquals(Collections.emptySet(), fanRow(target));
        }
        // The relation's source goes with it.
        assertEquals(Collections.emptyMap(), service.getFollowerSources(b, new long[] {a}));
    }

    /**
     * The fan row is deleted when the follow time is not read from the database but from the
     * followed user's fan row.
     */
    @Test
    public void unfollowFindsTheFollowTimeInTheFollowedUsersFanRow() {
        long a = uid(), b = uid();
        assertTrue(service.createAttention(a, b, APP, IP, now));
        final FollowingDao dao = bean("followingDao", FollowingDao.class);
        // The proxy forwards every call to the real dao except getFollowings, which throws, so
        // destroyAttention can't read the follow time from the database; unwrapping
        // InvocationTargetException hands callers the dao's own exception, not the reflection
        // wrapper.
        service.setFollowingDao((FollowingDao) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FollowingDao.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("getFollowings")) {
                            throw new IllegalStateException("database not answering");
                        }
                        try {
                            return method.invoke(dao, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                }));
        try {
            assertTrue(service.destroyAttention(a, b));
        } finally {
            // Restores the real dao even if the assertion fails, so later tests on this bean use
            // it.
            service.setFollowingDao(dao);
        }
        assertEquals(Collections.emptySet(), fanRow(b));
    }

    /**
     * The earliest followers come oldest first from the cached follower list, and the ones
     * past count stay cached when an earlier one unfollows.
     */
    @Test
    public void earliestFollowersComeOldestFirstAndOutliveAnUnfollow() {
        long y = uid(), f1 = uid(), f2 = uid(), f3 = uid();
        service.createAttention(f1, y, APP, IP, now - 30);
        service.createAttention(f2, y, APP, IP, now - 20);
        service.createAttention(f3, y, APP, IP, now - 10);
        // Reading the followers first fills the cached follower list that getFollowersForeMost
        // reads.
        service.getFollowers(y, 0, 10);
        assertArrayEquals(new long[] {f1, f2}, service.getFollowersForeMost(y, 0, 2).getAttentions());

        service.destroyAttention(f1, y);
        assertArrayEquals(new long[] {f2}, service.getFollowersForeMost(y, 0, 1).getAttentions());
        // f3 was past count 2 before f1 left and is still returned once f2 moves up.
        assertArrayEquals(new long[] {f2, f3}, service.getFollowersForeMost(y, 0, 2).getAttentions());
    }

    @Test
    public void pagesOfFollowingsCarryTheirOwnAddTimes() {
        long a = uid(), b = uid(), c = uid(), d = uid();
        service.createAttention(a, b, APP, IP, now - 300);
        service.createAttention(a, c, APP, IP, now - 200);
        service.createAttention(a, d, APP, IP, now - 100);
        AttentionResult<long[]> all = service.getFriendsWithPage(a, 0, 10);
        assertEquals(3, all.getTotalNumber());
        // Cursor 1, count 2 over three followings: each uid comes with its own add time, matching
        // the single-pair lookup.
        AttentionResult<long[]> page = service.getFriendsWithPage(a, 1, 2);
        assertEquals(2, page.getAttentions().length);
        assertEquals(2, page.getAddTime().length);
        for (int i = 0; i < 2; i++) {
            assertEquals(service.getAddFriendTime(a, page.getAttentions()[i]), page.getAddTime()[i]);
        }
    }

    /**
     * Users made to follow one user, then unfollow it; the fan rows hold milliseconds.
     */
    @Test
    public void reverseFollowsAndTheFanRowReconcile() {
        long b = uid(), a1 = uid(), a2 = uid(), stale = uid();
        service.createAttention(b, a1, APP, IP, now);
        // a1 and a2 are made to follow b; the time passed is 0, yet the fan row's times below are
        // near the current time in milliseconds.
        assertEquals(2, service.createFollowers(b, new long[] {a1, a2}, APP, IP, 0));
        assertTrue(service.isFriend(a1, b));
        assertEquals(set(a1, a2), set(service.getFollowerUids(b)));
        UserAttentions row = fans.getFansByCount(b, 0, 10);
        for (long time : row.getAddTimes()) {
            assertTrue(time + " is not now in ms", Math.abs(time - now * 1000) < 60000);
        }
        // a1 and b now follow each other, since a time that is now
        assertTrue(service.isBothFriend(a1, b));
        UserAttentions mutual = bean("bothFriendService", BothFriendService.class).getBothFriendList(a1);
        // The mutual list holds the start of a1 and b's mutual follow in seconds, within a minute
        // of now.
        assertTrue(Math.abs(mutual.getAddTimes()[Longs.indexOf(mutual.getAttentions(), b)] - now) < 60);

        // Returns 2; the fan row empties and the mutual follow with a1 ends.
        assertEquals(2, service.destroyFollowers(b, new long[] {a1, a2}));
        assertFalse(service.isFriend(a2, b));
        assertEquals(Collections.emptySet(), fanRow(b));
        assertFalse(service.isBothFriend(a1, b));

        // a fan column that no follow confirms is deleted by the reconcile
        service.createAttention(a1, b, APP, IP, now);
        // A fan column written straight into b's row, with no follow behind it.
        assertTrue(fans.addFan(stale, b, now * 1000, APP, 0));
        assertEquals(set(a1, stale), fanRow(b));
        // The reconcile keeps a1, whose follow exists, and deletes stale.
        service.checkFollowingFansDiff(b);
        assertEquals(set(a1), fanRow(b));
    }

    /**
     * Mutual follows once both follow.
     */
    @Test
    public void mutualFollows() {
        long a = uid(), b = uid(), c = uid();
        service.createAttentions(a, new long[] {b, c}, APP, IP, now);
        // One-way follows aren't mutual; b following back makes the pair mutual from both sides.
        assertFalse(service.isBothFriend(a, b));
        service.createAttention(b, a, APP, IP, now);
        assertTrue(service.isBothFriend(a, b));
        assertTrue(service.isBothFriend(b, a));
        assertEquals(set(b), service.checkBothFriends(a, set(b, c)));
        assertArrayEquals(new long[] {b}, service.getBothFriendUids(a));
        assertEquals(1, service.getBothFriendCount(b));
        assertArrayEquals(new long[] {b}, service.getBothFriends(a, 0, 10).getAttentions());
        assertTrue(service.updateBothFriendRelation(a, b, "family"));
        assertEquals("family", service.getBothFriendRelation(a, b));

        // One side unfollowing ends the mutual follow for both.
        service.destroyAttention(b, a);
        assertFalse(service.isBothFriend(a, b));
        assertEquals(0, service.getBothFriendUids(b).length);
    }

    /**
     * Muted followings leave the feed friend list, and come back when unmuted.
     */
    @Test
    public void mutedFollowings() {
        long a = uid(), b = uid(), c = uid();
        int followings = Mute.Scope.FOLLOWINGS.uniqueId();
        service.createAttentions(a, new long[] {b, c}, APP, IP, now);
        // The one-argument form includes a itself.
        assertEquals(set(b, c, a), set(service.getFilteredFriendIds(a)));

        // Mutes c in the followings scope; the single check sees it at once.
        service.addFiltered(a, c, now, followings);
        assertTrue(service.checkFiltered(a, c, followings));
        // the batch form reads the scope's list on the mute service's pool and waits 100 ms for
        // it; a read not back by then counts as no mute, so it is asked again while the JVM warms
        Set<Long> muted = Collections.emptySet();
        for (int i = 0; i < 20 && muted.isEmpty(); i++) {
            muted = service.checkFiltered(a, set(b, c), followings);
        }
        assertEquals(set(c), muted);
        // c is in the mute list and leaves both the feed friend list and the ultimate friend list,
        // which here exclude a itself.
        assertArrayEquals(new long[] {c}, service.getFilteredIds(a, followings).getAttentions());
        assertArrayEquals(new long[] {b}, service.getFilteredFriendIds(a, false));
        assertArrayEquals(new long[] {b}, service.getUltimateFriendIds(a, false, false));

        service.delFiltered(a, c, now, followings);
        // Unmuting puts c back in the feed friend list.
        assertFalse(service.checkFiltered(a, c, followings));
        assertEquals(set(b, c), set(service.getFilteredFriendIds(a, false)));
    }

    /**
     * With graph.getAllFriendsWithoutSecret open the feed friend list is the whole following list,
     * and nothing is cached.
     */
    @Test
    public void allFriendsSwitcherSkipsMutesAndTheCache() throws Exception {
        long a = uid(), b = uid(), c = uid();
        service.createAttentions(a, new long[] {b, c}, APP, IP, now);
        service.addFiltered(a, c, now, Mute.Scope.FOLLOWINGS.uniqueId());
        // Registered closed by default; its state is the private AtomicBoolean open, set directly
        // through reflection below.
        Switcher switcher = SwitcherManagerFactoryLoader.getSwitcherManagerFactory().getSwitcherManager()
                .registerSwitcher("graph.getAllFriendsWithoutSecret.switcher", false);
        Field state = Switcher.class.getDeclaredField("open");
        state.setAccessible(true);
        AtomicBoolean open = (AtomicBoolean) state.get(switcher);
        open.set(true);
        // The call must return every following plus a even though c is muted, and no "memcache set
        // null" entry may appear in the api log while it runs.
        try (LogCapture log = new LogCapture("api")) {
            assertEquals(set(b, c, a), set(service.getFilteredFriendIds(a, true)));
            assertNull(log.find("memcache set null"));
        } finally {
            open.set(false);
        }
        // Closed again, the mute on c applies and c is dropped.
        assertEquals(set(b, a), set(service.getFilteredFriendIds(a, true)));
    }

    /**
     * Secret follows.
     */
    @Test
    public void secretFollows() {
        long a = uid(), b = uid(), s = uid(), t = uid();
        service.createAttention(a, b, APP, IP, now);
        assertTrue(service.addSecretAttention(a, s, now));
        assertTrue(service.addSecretAttentionBatch(a, new long[] {t}, now));
        assertTrue(service.checkSecretAttention(a, s));
        // Only secret follows match; b is an ordinary follow.
        assertEquals(set(s, t), service.checkSecretAttentionBatch(a, new long[] {s, t, b}));
        assertEquals(2, service.getSecretAttentionCount(a));
        assertEquals(set(s, t), set(service.getSecretAttentionIds(a).getAttentions()));
        // Cursor 1, count 1 over two secret follows returns one id.
        assertEquals(1, service.getPartitionSecretAttentionIds(a, 1, 1).getAttentions().length);
        // With the last flag true, secret follows join the ordinary ones.
        assertEquals(set(b, s, t), set(service.getUltimateFriendIds(a, false, true)));

        assertTrue(service.delSecretAttention(a, s, now));
        assertTrue(service.delSecretAttentionBatch(a, new long[] {t}, now));
        assertFalse(service.checkSecretAttention(a, s));
        assertEquals(0, service.getSecretAttentionCount(a));
        // With both secret follows deleted only the ordinary follow b is left.
        assertArrayEquals(new long[] {b}, service.getUltimateFriendIds(a, false, true));
    }

    /**
     * Remarks on followings.
     */
    @Test
    public void remarks() {
        long a = uid(), b = uid(), c = uid();
        service.createAttentions(a, new long[] {b, c}, APP, IP, now);
        assertTrue(service.addRemark(a, b, "old friend", now));
        assertEquals("old friend", service.getRemark(a, b));
        assertTrue(service.updateRemark(a, b, "colleague"));
        // Only followings with a remark appear; c has none.
        assertEquals(ImmutableMap.of(b, "colleague"), service.getRemarks(a, new long[] {b, c}));
        assertTrue(service.delRemark(a, b));
        // A deleted remark reads back as null.
        assertNull(service.getRemark(a, b));
    }
}
