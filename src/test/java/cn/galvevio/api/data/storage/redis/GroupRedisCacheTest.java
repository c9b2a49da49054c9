/*
 * Tests the reverse group-member lists in Redis, kept one per user and flag, through push, paging,
 * count and removal. It also tests the marker that stands while a list is being rebuilt: it is
 * present between start and end, expires within ten minutes and is kept per flag.
 */
package cn.galvevio.api.data.storage.redis;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.data.storage.StorageAble;
import cn.galvevio.api.data.storage.StorageAble.Type;

import com.weibo.graph.GraphContextSupport;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Reverse group membership lists in Redis, one per (user, flag), and the rebuild marker.
 */
public class GroupRedisCacheTest extends GraphContextSupport {

	@Test
	public void listsArePushedPagedCountedAndRemovedPerFlag() {
		GroupRedisCache cache = bean("groupRedisCache", GroupRedisCache.class);
		// A random positive id keeps the lists clear of other runs.
		long toUid = ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE);

		assertFalse(cache.existKeyForGrouMemberReverse(toUid, 1));
		assertTrue(cache.addGroupMemberReverse(toUid, 1, "11|101", "12|102"));
		assertTrue(cache.addGroupMemberReverse(toUid, 1, "13|103"));
		// Flag 2 gets its own list and leaves flag 1 alone.
		assertTrue(cache.addGroupMemberReverse(toUid, 2, "14|104"));
		assertTrue(cache.existKeyForGrouMemberReverse(toUid, 1));

		// newest first; count 0 from cursor 0 reads the whole list
		assertEquals(asList("13|103", "12|102", "11|101"), cache.getGroupMemberReverse(toUid, 0, 0, 1));
		// The arguments are user, cursor, count and flag: cursor 1 with count 1 gives the
		// second-newest entry.
		assertEquals(asList("12|102"), cache.getGroupMemberReverse(toUid, 1, 1, 1));
		// The count ignores the entry under flag 2.
		assertEquals(3, cache.groupMemberReverseCounter(toUid, 1));
		// A count past the list's size returns only what exists.
		assertEquals(asList("14|104"), cache.getGroupMemberReverse(toUid, 0, 10, 2));

		// Removal matches the exact stored string.
		assertTrue(cache.delGroupMemberReverse(toUid, 1, "12|102"));
		assertEquals(asList("13|103", "11|101"), cache.getGroupMemberReverse(toUid, 0, 10, 1));
		assertEquals(2, cache.groupMemberReverseCounter(toUid, 1));
	}

	@Test
	public void cachingMarkerStandsFromStartToEnd() {
		GroupRedisCache cache = bean("groupRedisCache", GroupRedisCache.class);
		long toUid = ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE);

		// No marker before the rebuild starts.
		assertFalse(cache.setCaching(toUid, 1));
		cache.startSetCaching(toUid, 1);
		assertTrue(cache.setCaching(toUid, 1));
		try (Jedis redis = new Jedis(System.getProperty("graph.redis.host", "127.0.0.1"),
				Integer.getInteger("graph.redis.port", 6379))) {
			// The marker key is built from "uid.flag" and the caching type.
			long ttl = redis.ttl(StorageAble.getCacheKey(toUid + ".1", Type.group_member_reverse_set_caching));
			// Redis gives -1 for a key with no expiry and -2 for a missing key, so both fail this
			// check.
			assertTrue("the marker lives ten minutes: " + ttl, ttl > 0 && ttl <= 600);
		}
		// The marker is kept per flag.
		assertFalse(cache.setCaching(toUid, 2));
		cache.endSetCaching(toUid, 1);
		// Ending the rebuild removes the marker.
		assertFalse(cache.setCaching(toUid, 1));
	}
}
