/*
 * Integration tests for follower items, written and read through the follower service, with the
 * follower counter and memcached checked alongside. Users are random, so every test starts from
 * empty state. One test adds and removes followers and checks the counter, the ordering and the
 * existence checks. Another pairs a follower with a fan record written through FansHbaseRPC to
 * check the app origin. The last two check that memcached is refilled and kept in step, and that a
 * degraded service answers empty until it is restored.
 */
package com.weibo.graph.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.data.dao.FollowerDao;
import cn.galvevio.api.data.service.AggregateCounterService;
import cn.galvevio.api.data.service.FansHbaseRPC;

import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.memcache.FollowersMemcached;
import com.weibo.graph.model.Follower;
import com.weibo.graph.model.Followers;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * Follower items through FollowerServiceImpl (MariaDB, memcached, the follower counter).
 */
public class FollowerServiceTest extends GraphContextSupport {

	/**
	 * Random user in [1000000, 2^50), wrapped as an IdUser.
	 */
	private static IdUser user() {
		return new IdUser(ThreadLocalRandom.current().nextLong(1000000L, 1L << 50));
	}

	/**
	 * Builds a follower row whose time is given in milliseconds.
	 */
	private static Follower follower(IdUser source, IdUser target, long millis) {
		return Follower.followerFor(source, target, MillisecondsTime.time(millis));
	}

	@Test
	public void addListCountCheckRemove() {
		FollowerService followerService = bean("followerService", FollowerService.class);
		AggregateCounterService counter = bean("aggregateCounterService", AggregateCounterService.class);
		IdUser user = user(), first = user(), second = user(), third = user();

		// Before any add, the API counter has no entry (null) while getFollowersCounter reports 0.
		assertNull(counter.getApiFollowersCounter(user.userId()));
		assertEquals(0, counter.getFollowersCounter(user.userId()));
		assertTrue(followerService.addFollower(follower(user, first, 1400000000000L)));
		Followers many = Followers.forSource(user);
		many.add(follower(user, second, 1400000001000L));
		many.add(follower(user, third, 1400000002000L));
		// first repeats the row already added, so this batch adds only two new rows.
		many.add(follower(user, first, 1400000000000L));
		assertTrue(followerService.addFollowers(many));
		// one count for each row added
		assertEquals(Integer.valueOf(3), counter.getApiFollowersCounter(user.userId()));

		// Items come newest first: third (…2000 ms) is at index 0 and first (…0000 ms) is last at
		// index 2.
		Followers items = followerService.followersItems(user);
		assertEquals(third, items.get(0).target());
		assertEquals(first, items.get(2).target());
		assertEquals(3, followerService.followersCount(user));
		assertTrue(followerService.isExistingFollower(Follower.followerItem(user, second)));
		assertFalse(followerService.isExistingFollower(Follower.followerItem(user, user())));
		Followers uncertain = Followers.forSource(user);
		uncertain.add(Follower.followerItem(user, user()));
		uncertain.add(Follower.followerItem(user, first));
		// Only the existing pair is retained, so first is the single result.
		assertEquals(first, followerService.retainExistingFollowers(uncertain).get(0).target());

		assertTrue(followerService.removeFollower(Follower.followerItem(user, first)));
		Followers removing = Followers.forSource(user);
		removing.add(Follower.followerItem(user, second));
		assertTrue(followerService.removeFollowers(removing));
		// The counter was 3; two rows were removed, leaving 1.
		assertEquals(Integer.valueOf(1), counter.getApiFollowersCounter(user.userId()));
		assertEquals(1, followerService.followersCount(user));
		assertFalse(followerService.isExistingFollower(Follower.followerItem(user, first)));
	}

	@Test
	public void followersCarryTheirAppOrigins() {
		FollowerService followerService = bean("followerService", FollowerService.class);
		IdUser user = user(), fromApp = user(), unknown = user();
		assertTrue(followerService.addFollower(follower(user, fromApp, 1400000000000L)));
		assertTrue(followerService.addFollower(follower(user, unknown, 1400000001000L)));
		// Records fromApp as a fan of user with app origin 37, which is what followers(user) later
		// reports for that entry.
		assertTrue(bean("fansHbaseRPC", FansHbaseRPC.class).addFan(fromApp.userId(), user.userId(), 1400000000000L, 37, 0L));

		// Unlike followersItems, followers fills in app origins from the fan records.
		Followers followers = followerService.followers(user);
		assertEquals(unknown, followers.get(0).target());
		// unknown has no fan record, so it has no origin. Being the newer row, it is at index 0.
		assertNull(followers.get(0).appOrigin());
		assertEquals(Integer.valueOf(37), followers.get(1).appOrigin());
	}

	@Test
	public void cacheMissReloadsFromMariaDB() {
		FollowerService followerService = bean("followerService", FollowerService.class);
		FollowersMemcached memcached = bean("followersMemcached", FollowersMemcached.class);
		IdUser user = user(), target = user();
		// Written through the DAO only, so memcached does not hold this list yet.
		assertTrue(bean("followerDao", FollowerDao.class).addFollower(follower(user, target, 1400000000000L)));

		assertEquals(target, followerService.followersItems(user).get(0).target());
		// The service read loaded the one row and cached it.
		assertEquals(Integer.valueOf(1), memcached.featuredListCount(user.userId()));
		// later writes through the service keep the cached list in step
		assertTrue(followerService.addFollower(follower(user, user(), 1400000001000L)));
		// The cached count went from 1 to 2 after the service write.
		assertEquals(Integer.valueOf(2), memcached.featuredListCount(user.userId()));
	}

	@Test
	public void degradedServiceAnswersEmpty() {
		// Fetched as the implementation class to reach degradeService and restoreService.
		FollowerServiceImpl followerService = bean("followerService", FollowerServiceImpl.class);
		IdUser user = user(), target = user();
		assertTrue(followerService.addFollower(follower(user, target, 1400000000000L)));
		followerService.degradeService();
		try {
			assertTrue(followerService.followersItems(user).isEmpty());
			assertEquals(0, followerService.followersCount(user));
			assertFalse(followerService.isExistingFollower(Follower.followerItem(user, target)));
		} finally {
			// Restored in finally so that a failing assertion does not leave the shared bean
			// degraded.
			followerService.restoreService();
		}
		// The stored row is still there once the service is restored.
		assertEquals(1, followerService.followersCount(user));
	}
}
