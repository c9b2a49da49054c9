/*
 * Integration tests for mutes, each filed under a scope, through the mute service, with MariaDB
 * rows and one Redis cache bean per scope. Mutes in different scopes of the same pair are kept
 * apart for counts, checks and retain. A BI_FOLLOWINGS mute is expected to also write a reverse
 * mute for the target under BI_DIRECTIONAL_BI_FOLLOWINGS, and removing it removes both.
 * accumulatedMutes collects a user's mutes across the scopes that a scope accumulates. The
 * degraded service answers empty until it is restored.
 */
package com.weibo.graph.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.data.dao.MutesDao;

import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.Mute;
import com.weibo.graph.model.Mute.Scope;
import com.weibo.graph.model.Mutes;
import com.weibo.graph.redis.MutesRedisCache;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * Mutes by scope through MuteServiceImpl (MariaDB, one Redis cache per scope).
 */
public class MuteServiceTest extends GraphContextSupport {

	/**
	 * Random user in [1000000, 2^50), wrapped as an IdUser.
	 */
	private static IdUser user() {
		return new IdUser(ThreadLocalRandom.current().nextLong(1000000L, 1L << 50));
	}

	/**
	 * Builds a mute stamped with the current time.
	 */
	private static Mute mute(IdUser source, IdUser target, Scope scope) {
		return Mute.maskFor(source, target, scope, MillisecondsTime.current());
	}

	/**
	 * Collects the muted uids, so that the assertion ignores list order.
	 */
	private static Set<Long> targets(Mutes mutes) {
		Set<Long> targets = new HashSet<Long>();
		for (Mute mute : mutes) {
			targets.add(mute.target().userId());
		}
		return targets;
	}

	@Test
	public void muteListCountCheckUnmute() {
		// The implementation class is needed for degradeService and restoreService.
		MuteServiceImpl muteService = bean("muteService", MuteServiceImpl.class);
		IdUser user = user(), first = user(), second = user(), third = user();

		assertTrue(muteService.addMute(mute(user, first, Scope.FOLLOWINGS)));
		Mutes many = Mutes.forSource(user);
		many.add(mute(user, second, Scope.FOLLOWINGS));
		many.add(mute(user, third, Scope.FOLLOWINGS));
		assertTrue(muteService.addMutes(many));

		assertEquals(3, muteService.mutes(user, Scope.FOLLOWINGS).size());
		assertEquals(3, muteService.mutesCount(user, Scope.FOLLOWINGS));
		// The FOLLOWINGS mutes do not count toward BI_FOLLOWINGS.
		assertEquals(0, muteService.mutesCount(user, Scope.BI_FOLLOWINGS));
		assertTrue(muteService.isExistingMute(Mute.maskItem(user, second, Scope.FOLLOWINGS)));
		assertFalse(muteService.isExistingMute(Mute.maskItem(user, second, Scope.BI_FOLLOWINGS)));

		Mutes uncertain = Mutes.forSource(user);
		uncertain.add(Mute.maskItem(user, first, Scope.FOLLOWINGS));
		uncertain.add(Mute.maskItem(user, first, Scope.BI_FOLLOWINGS));
		uncertain.add(Mute.maskItem(user, user(), Scope.FOLLOWINGS));
		// Only first under FOLLOWINGS exists. The same target under BI_FOLLOWINGS and a random
		// target are dropped, leaving 1.
		assertEquals(1, muteService.retainExistingMutes(uncertain).size());

		assertTrue(muteService.removeMute(Mute.maskItem(user, first, Scope.FOLLOWINGS)));
		Mutes removing = Mutes.forSource(user);
		removing.add(Mute.maskItem(user, second, Scope.FOLLOWINGS));
		assertTrue(muteService.removeMutes(removing));
		assertEquals(Collections.singleton(third.userId()), targets(muteService.mutes(user, Scope.FOLLOWINGS)));
		assertFalse(muteService.isExistingMute(Mute.maskItem(user, first, Scope.FOLLOWINGS)));

		// the cache was kept in step: after dropping it, MariaDB gives the same and refills it
		MutesRedisCache cache = bean("mutesForFollowingsRedisCache", MutesRedisCache.class);
		// Each scope has its own cache bean. This one belongs to FOLLOWINGS.
		cache.deleteFeaturedList(user.userId());
		assertEquals(1, muteService.mutesCount(user, Scope.FOLLOWINGS));
		// The count read loaded the list from MariaDB and refilled the cache with its single row.
		assertEquals(Integer.valueOf(1), cache.featuredListCount(user.userId()));
	}

	@Test
	public void biDirectionalScopeKeepsTheReverseMute() {
		MuteServiceImpl muteService = bean("muteService", MuteServiceImpl.class);
		IdUser user = user(), target = user(), followed = user();

		assertTrue(muteService.addMute(mute(user, target, Scope.BI_FOLLOWINGS)));
		assertTrue(muteService.addMute(mute(user, followed, Scope.FOLLOWINGS)));
		// the target holds the reverse mute, in MariaDB and in its scope's cache
		assertTrue(muteService.isExistingMute(Mute.maskItem(target, user, Scope.BI_DIRECTIONAL_BI_FOLLOWINGS)));
		// The reverse row is read straight from the DAO, bypassing the caches.
		assertEquals(1, bean("mutesDao", MutesDao.class).mutes(target, Scope.BI_DIRECTIONAL_BI_FOLLOWINGS).size());
		assertNotNull(bean("mutesForBiDirectionalBiFollowingsRedisCache", MutesRedisCache.class).featuredList(target.userId()));

		// read each scope once so the parallel read below is served by the caches within its limit
		for (Scope scope : Scope.BI_FOLLOWINGS.accumulativeScopes()) {
			muteService.mutes(user, scope);
		}
		// A FOLLOWINGS mute shows up among the BI_FOLLOWINGS mutes, so the accumulated scopes of
		// BI_FOLLOWINGS include FOLLOWINGS.
		Mutes accumulated = muteService.accumulatedMutes(user, Scope.BI_FOLLOWINGS);
		assertEquals(2, accumulated.size());
		assertTrue(accumulated.contains(Mute.maskItem(user, target, Scope.BI_FOLLOWINGS)));
		assertTrue(accumulated.contains(Mute.maskItem(user, followed, Scope.FOLLOWINGS)));

		// Removing the forward mute also removes the target's reverse mute from both the service
		// and MariaDB.
		assertTrue(muteService.removeMute(Mute.maskItem(user, target, Scope.BI_FOLLOWINGS)));
		assertFalse(muteService.isExistingMute(Mute.maskItem(target, user, Scope.BI_DIRECTIONAL_BI_FOLLOWINGS)));
		assertEquals(0, bean("mutesDao", MutesDao.class).mutes(target, Scope.BI_DIRECTIONAL_BI_FOLLOWINGS).size());
	}

	@Test
	public void degradedServiceAnswersEmpty() {
		// The implementation class is needed for degradeService and restoreService.
		MuteServiceImpl muteService = bean("muteService", MuteServiceImpl.class);
		IdUser user = user(), target = user();
		assertTrue(muteService.addMute(mute(user, target, Scope.FOLLOWINGS)));
		muteService.degradeService();
		try {
			assertTrue(muteService.mutes(user, Scope.FOLLOWINGS).isEmpty());
			assertTrue(muteService.accumulatedMutes(user, Scope.FOLLOWINGS).isEmpty());
			assertFalse(muteService.isExistingMute(Mute.maskItem(user, target, Scope.FOLLOWINGS)));
		} finally {
			// Restored in finally so that a failed assertion cannot leave the shared bean
			// degraded.
			muteService.restoreService();
		}
		// The mute stored before degrading is still counted.
		assertEquals(1, muteService.mutesCount(user, Scope.FOLLOWINGS));
	}
}
