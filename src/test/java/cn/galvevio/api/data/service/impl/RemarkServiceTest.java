/*
 * Tests the remark service against live MariaDB and Redis, with beans taken from the shared
 * context and random user ids so that runs never meet earlier data. Attention remarks are checked
 * through write, read and delete, with the cache bean read directly to see when the service fills
 * or patches the Redis hash. Fan and none remarks are checked the same way, along with a
 * cache-only patch that leaves the database untouched.
 */
package cn.galvevio.api.data.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.commons.redis.jedis.JedisPort;
import cn.galvevio.api.data.service.RemarkService;
import cn.galvevio.api.data.storage.StorageAble;

import com.google.common.collect.ImmutableMap;
import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.redis.RemarkRedisCache;
import com.weibo.graph.service.unit.DefaultCompoundingKeyResolver;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * Attention, fan and none remarks through RemarkServiceImpl (MariaDB via AliasDao, Redis via
 * RemarkRedisCache).
 */
public class RemarkServiceTest extends GraphContextSupport {

	/**
	 * Ids are drawn from 1,000,000 up to but not including 2^50, so each test starts with a user
	 * that has no remarks and no cached hash.
	 */
	private static long uid() {
		return ThreadLocalRandom.current().nextLong(1000000L, 1L << 50);
	}

	/** Drops the user's cached attention remarks. */
	private static void dropAttentionCache(long user) {
		// Builds the same key the attention cache uses, from the friendlist_remark_attention type
		// and the user id, and deletes it so the next read has to go back to MariaDB.
		bean("graphRedis", JedisPort.class).del(
				new DefaultCompoundingKeyResolver(StorageAble.Type.friendlist_remark_attention).resolveSingleStringKey(user));
	}

	@Test
	public void attentionRemarksSetReadDelete() {
		RemarkService remarkService = bean("remarkService", RemarkService.class);
		// Read directly, to see whether the service has loaded or patched the user's hash.
		RemarkRedisCache cache = bean("attentionRemarksRedisCache", RemarkRedisCache.class);
		long user = uid(), first = uid(), second = uid();

		assertTrue(remarkService.updateAttentionRemark(user, first, "old friend", null));
		assertTrue(remarkService.updateAttentionRemark(user, second, "colleague", 1400000000000L));
		// the first read loads all the user's remarks from MariaDB into Redis
		assertNull(cache.getRemarks(user));
		assertEquals("old friend", remarkService.getAttentionRemark(user, first));
		// A read of one id fills the hash with every remark the user has, not just the one asked
		// for.
		assertEquals(ImmutableMap.of(first, "old friend", second, "colleague"), cache.getRemarks(user));
		// An id with no remark gives null rather than an empty string.
		assertNull(remarkService.getAttentionRemark(user, uid()));

		// a new text replaces the old one, in MariaDB and in the cached hash
		assertTrue(remarkService.updateAttentionRemark(user, first, "best friend", null));
		assertEquals("best friend", remarkService.getAttentionRemark(user, first));
		// Delete returns true while a remark exists and false on the repeat, so the result tells
		// whether anything was removed.
		assertTrue(remarkService.deleteAttentionRemark(user, second, null));
		assertFalse(remarkService.deleteAttentionRemark(user, second, null));
		// Both the update and the delete reached the cached hash without a reload.
		assertEquals(Collections.singletonMap(first, "best friend"), cache.getRemarks(user));

		dropAttentionCache(user);
		assertEquals(Collections.singletonMap(first, "best friend"),
				remarkService.getSpecifiedAttentionRemarks(user, Arrays.asList(first, second)));
		// A specified lookup on a cold cache also refills the hash.
		assertNotNull(cache.getRemarks(user));
	}

	@Test
	public void specifiedRemarksLeaveOutIdsWithoutRemarkOnCacheHitToo() {
		RemarkService remarkService = bean("remarkService", RemarkService.class);
		long user = uid(), remarked = uid(), unremarked = uid();
		assertTrue(remarkService.updateAttentionRemark(user, remarked, "neighbour", null));

		// The first call runs on a cold cache and loads from MariaDB. The second is served from
		// the hash that the first call filled, and both must leave out the unremarked id.
		Map<Long, String> fromMariaDB = remarkService.getSpecifiedAttentionRemarks(user, Arrays.asList(remarked, unremarked));
		Map<Long, String> fromRedis = remarkService.getSpecifiedAttentionRemarks(user, Arrays.asList(remarked, unremarked));
		assertEquals(Collections.singletonMap(remarked, "neighbour"), fromMariaDB);
		assertEquals(fromMariaDB, fromRedis);
	}

	@Test
	public void fanAndNoneRemarks() {
		// Taken as the implementation class to reach the fan and none methods.
		RemarkServiceImpl remarkService = bean("remarkService", RemarkServiceImpl.class);
		long user = uid(), fan = uid(), stranger = uid();

		assertTrue(remarkService.updateFanRemark(user, fan, "fan club"));
		assertEquals("fan club", remarkService.getFanRemark(user, fan));
		assertEquals(Collections.singletonMap(fan, "fan club"),
				remarkService.getSpecifiedFanRemarks(user, Arrays.asList(fan, stranger)));
		// the relations are kept apart
		assertNull(remarkService.getNoneRemark(user, fan));
		assertTrue(remarkService.deleteFanRemark(user, fan));
		assertNull(remarkService.getFanRemark(user, fan));

		assertTrue(remarkService.updateNoneRemark(user, stranger, "met once", 1400000000000L));
		assertEquals("met once", remarkService.getNoneRemark(user, stranger));
		assertEquals(Collections.singletonMap(stranger, "met once"),
				remarkService.getSpecifiedNoneRemarks(user, Arrays.asList(stranger, fan)));
		// patching the cache alone leaves MariaDB as it was
		remarkService.updateNoneRemarksCache(user, stranger, null, null);
		// Patching the cache with nulls hides the remark from reads, yet the delete below still
		// finds the row.
		assertNull(remarkService.getNoneRemark(user, stranger));
		assertTrue(remarkService.deleteNoneRemark(user, stranger, null));
		// The repeat delete finds nothing and returns false.
		assertFalse(remarkService.deleteNoneRemark(user, stranger, null));
	}
}
