/*
 * Drives PrivatesRedisCache and two MutesRedisCache beans from the shared context against Redis,
 * each test on a random user. The privates() helper turns target and time pairs into a Privates
 * list, and targets() reduces a list to its target ids. The tests show that add and remove leave
 * an uncached user uncached, that reset creates the list even when it is empty, and that reads
 * come back newest first. They also show that the beans for the two mute scopes keep separate
 * lists and that the optional seconds argument sets the expiry.
 */
package com.weibo.graph.redis;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.Mute;
import com.weibo.graph.model.Mutes;
import com.weibo.graph.model.Private;
import com.weibo.graph.model.Privates;
import com.weibo.graph.model.Relation;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * The featured lists kept as Redis hashes (target id to time): read, add, remove, reset.
 */
public class FeaturedListRedisCacheTest extends GraphContextSupport {

	private static long uid() {
		return ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE);
	}

	/**
	 * @param targetsAndTimes target, time, target, time...
	 */
	private static Privates privates(long user, long... targetsAndTimes) {
		Privates privates = Privates.forSource(new IdUser(user));
		// Arguments are read in pairs, index i as target and i + 1 as time, so the varargs must
		// have an even length.
		for (int i = 0; i < targetsAndTimes.length; i += 2) {
			privates.add(Private.privateFor(new IdUser(user), new IdUser(targetsAndTimes[i]),
					MillisecondsTime.time(targetsAndTimes[i + 1])));
		}
		return privates;
	}

	private static List<Long> targets(List<? extends Relation> relations) {
		List<Long> targets = new ArrayList<Long>();
		for (Relation relation : relations) {
			targets.add(relation.target().userId());
		}
		return targets;
	}

	@Test
	public void listIsReadAndChangedOnlyOnceCached() {
		PrivatesRedisCache cache = bean("privatesRedisCache", PrivatesRedisCache.class);
		long user = uid();

		assertNull(cache.featuredList(user));
		assertNull(cache.featuredListCount(user));
		// Null from count and exists means the hash is absent, as opposed to the 0 and false seen
		// after an empty reset.
		assertNull(cache.existsInFeaturedList(user, 5L));
		// an uncached list stays uncached
		assertNull(cache.addToFeaturedList(user, privates(user, 5, 100)));
		// Remove on an uncached user also answers null and creates nothing.
		assertNull(cache.removeFromFeaturedList(user, asList(5L)));
		assertNull(cache.featuredList(user));

		// an empty list is cached as empty
		assertTrue(cache.resetFeaturedList(user, privates(user)));
		// An empty reset still stores something, so count is 0 and the list is empty rather than
		// null.
		assertEquals(Integer.valueOf(0), cache.featuredListCount(user));
		assertTrue(cache.featuredList(user).isEmpty());
		assertFalse(cache.existsInFeaturedList(user, 5L));

		// With times 100, 200 and 100, target 3 (200) comes first. Targets 5 and 7 tie at 100 and
		// follow in ascending id order.
		assertTrue(cache.addToFeaturedList(user, privates(user, 5, 100, 3, 200, 7, 100)));
		Privates privates = cache.featuredList(user);
		// newest first, ties by target id, times kept
		assertEquals(asList(3L, 5L, 7L), targets(privates));
		assertEquals(200L, privates.get(0).time().timestamp());
		assertTrue(cache.existsInFeaturedList(user, 3L));

		// Target 8 is not in the list, yet the call still returns true; only 3 is removed, so the
		// count goes from 3 to 2.
		assertTrue(cache.removeFromFeaturedList(user, asList(3L, 8L)));
		assertEquals(Integer.valueOf(2), cache.featuredListCount(user));
		assertFalse(cache.existsInFeaturedList(user, 3L));

		// reset replaces the whole list
		assertTrue(cache.resetFeaturedList(user, privates(user, 9, 300)));
		// Targets 5 and 7, left from before, are gone after the reset, not merged with 9.
		assertEquals(asList(9L), targets(cache.featuredList(user)));

		assertTrue(cache.deleteFeaturedList(user));
		assertNull(cache.featuredList(user));
	}

	@Test
	public void eachScopeKeepsItsOwnList() {
		MutesRedisCache followings = bean("mutesForFollowingsRedisCache", MutesRedisCache.class);
		MutesRedisCache biFollowings = bean("mutesForBiFollowingsRedisCache", MutesRedisCache.class);
		long user = uid();
		Mutes mutes = Mutes.forSource(new IdUser(user));
		mutes.add(Mute.maskFor(new IdUser(user), new IdUser(6L), Mute.Scope.FOLLOWINGS, MillisecondsTime.time(100L)));

		// Only the followings-scope bean is reset for this user.
		assertTrue(followings.resetFeaturedList(user, mutes));
		assertEquals(Mute.Scope.FOLLOWINGS, followings.featuredList(user).get(0).scope());
		// The bi-followings bean has its own key for the same user, so it still reads uncached.
		assertNull(biFollowings.featuredList(user));
	}

	@Test
	public void listExpiresAfterTheGivenSeconds() throws InterruptedException {
		PrivatesRedisCache cache = bean("privatesRedisCache", PrivatesRedisCache.class);
		long user = uid();

		// Both the reset and the add pass a one-second expiry, so after the 1.1 s sleep the whole
		// hash is gone.
		assertTrue(cache.resetFeaturedList(user, privates(user, 5, 100), 1));
		assertTrue(cache.addToFeaturedList(user, privates(user, 6, 100), 1));
		Thread.sleep(1100);
		assertNull(cache.featuredList(user));
	}
}
