/*
 * Integration tests for privates (secret follows) through the private service, which reads and
 * writes MariaDB, a Redis cache, memcached and a per-user counter hash in Redis. One test checks
 * that the counter moves by the rows actually added or removed, not by the number of entries
 * given. Another seeds rows through the DAO to check how each cache is refilled on a miss and
 * which cache answers first. The last checks that a degraded service answers empty and recovers
 * after restoreService.
 */
package com.weibo.graph.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.data.dao.PrivateDao;
import cn.galvevio.api.data.storage.StorageAble;

import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.memcache.PrivatesMemcached;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.Private;
import com.weibo.graph.model.Privates;
import com.weibo.graph.redis.PrivatesRedisCache;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Privates (secret follows) through PrivateServiceImpl (MariaDB, Redis, memcached, the user
 * counter).
 */
public class PrivateServiceTest extends GraphContextSupport {

	/**
	 * Random user in [1000000, 2^50), wrapped as an IdUser.
	 */
	private static IdUser user() {
		return new IdUser(ThreadLocalRandom.current().nextLong(1000000L, 1L << 50));
	}

	/**
	 * Builds a private stamped with the current time.
	 */
	private static Private secret(IdUser source, IdUser target) {
		return Private.privateFor(source, target, MillisecondsTime.current());
	}

	/** The user-count service's secret-follow counter of the user. */
	private static String counted(IdUser user) {
		// Reads the field named by attention_uid_secret from the hash "<uid>.uec".
		// Try-with-resources returns the connection to the pool, and hget returns null when the
		// field is absent.
		try (Jedis jedis = bean("graphJedisPool", JedisPool.class).getResource()) {
			return jedis.hget(user.userId() + ".uec", StorageAble.Type.attention_uid_secret.name());
		}
	}

	@Test
	public void addListCountCheckRemove() {
		PrivateService privateService = bean("privateService", PrivateService.class);
		IdUser user = user(), first = user(), second = user(), third = user();

		assertTrue(privateService.addPrivate(secret(user, first)));
		Privates many = Privates.forSource(user);
		many.add(secret(user, second));
		many.add(secret(user, third));
		many.add(secret(user, first));
		// first is already stored, so only second and third are new rows.
		assertTrue(privateService.addPrivates(many));
		// the counter moved by the rows added, not by the entries given
		assertEquals("3", counted(user));

		assertEquals(3, privateService.privates(user).size());
		assertEquals(3, privateService.privatesCount(user));
		assertTrue(privateService.isExistingPrivate(Private.privateItem(user, second)));
		assertFalse(privateService.isExistingPrivate(Private.privateItem(user, user())));
		Privates uncertain = Privates.forSource(user);
		uncertain.add(Private.privateItem(user, user()));
		uncertain.add(Private.privateItem(user, third));
		// The random target is dropped, leaving only third.
		assertEquals(third, privateService.retainExistingPrivates(uncertain).get(0).target());

		assertTrue(privateService.removePrivate(Private.privateItem(user, first)));
		Privates removing = Privates.forSource(user);
		removing.add(Private.privateItem(user, second));
		// A target that was never stored. The counter drops from 3 to 1, so only the two real rows
		// count.
		removing.add(Private.privateItem(user, user()));
		assertTrue(privateService.removePrivates(removing));
		assertEquals("1", counted(user));
		assertEquals(1, privateService.privatesCount(user));
		assertFalse(privateService.isExistingPrivate(Private.privateItem(user, first)));
	}

	@Test
	public void cacheMissReloadsFromMariaDB() {
		PrivateService privateService = bean("privateService", PrivateService.class);
		PrivatesRedisCache redisCache = bean("privatesRedisCache", PrivatesRedisCache.class);
		PrivatesMemcached memcached = bean("privatesMemcached", PrivatesMemcached.class);
		IdUser user = user(), target = user();
		// Written through the DAO only, so neither cache holds the list yet.
		assertTrue(bean("privateDao", PrivateDao.class).addPrivate(secret(user, target)));

		assertEquals(target, privateService.privates(user).get(0).target());
		// Redis is refilled with any list; memcached only with lists of more than one
		assertEquals(Integer.valueOf(1), redisCache.featuredListCount(user.userId()));
		assertNull(memcached.featuredList(user.userId()));

		// A second row makes the list long enough for memcached. Dropping Redis forces a reload.
		assertTrue(bean("privateDao", PrivateDao.class).addPrivate(secret(user, user())));
		redisCache.deleteFeaturedList(user.userId());
		assertEquals(2, privateService.privatesCount(user));
		// The count read refilled memcached with both rows.
		assertEquals(Integer.valueOf(2), memcached.featuredListCount(user.userId()));
		// memcached answers first when it holds the list
		redisCache.deleteFeaturedList(user.userId());
		assertEquals(2, privateService.privates(user).size());
		// Redis stays empty, because the list came from memcached.
		assertNull(redisCache.featuredList(user.userId()));
	}

	@Test
	public void degradedServiceAnswersEmpty() {
		// The implementation class is needed for degradeService and restoreService.
		PrivateServiceImpl privateService = bean("privateService", PrivateServiceImpl.class);
		IdUser user = user(), target = user();
		assertTrue(privateService.addPrivate(secret(user, target)));
		privateService.degradeService();
		try {
			assertTrue(privateService.privates(user).isEmpty());
			assertEquals(0, privateService.privatesCount(user));
			assertFalse(privateService.isExistingPrivate(Private.privateItem(user, target)));
		} finally {
			// Restored in finally so that later tests get a working shared bean.
			privateService.restoreService();
		}
		// The private written before degrading can still be found.
		assertTrue(privateService.isExistingPrivate(Private.privateItem(user, target)));
	}
}
