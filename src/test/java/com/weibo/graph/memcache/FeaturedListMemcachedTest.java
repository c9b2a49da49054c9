/*
 * Drives BlocksMemcached and FollowersMemcached from the shared context against memcached, each
 * test on a random user so keys from earlier runs are not seen. The blocks() helper builds a
 * Blocks list whose times are the target ids in seconds, and targets() reduces any relation list
 * to its target ids for comparison. The tests show that reads, checks and adds only work once a
 * reset has written the blob, how adds order the list, and that a blob whose cached-at seconds are
 * more than fifteen days old reads as absent.
 */
package com.weibo.graph.memcache;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.galvevio.api.commons.util.SecondTimer;
import cn.galvevio.api.data.storage.StorageAble;

import com.weibo.api.commons.memcache.CacheAble;
import com.weibo.graph.GraphContextSupport;
import com.weibo.graph.model.Block;
import com.weibo.graph.model.Blocks;
import com.weibo.graph.model.Follower;
import com.weibo.graph.model.Followers;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.Relation;
import com.weibo.graph.service.unit.BlocksConverter;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * The featured lists kept as one memcached blob per user: read, add, remove, reset, and the
 * converters' enforced expiry.
 */
public class FeaturedListMemcachedTest extends GraphContextSupport {

	private static long uid() {
		// A positive id drawn from nearly the whole long range, so collisions with lists cached by
		// other runs are very unlikely.
		return ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE);
	}

	private static Blocks blocks(long user, long... targets) {
		Blocks blocks = Blocks.forSource(new IdUser(user));
		for (long target : targets) {
			// The time in milliseconds is the target id times 1000, so target 7 carries timestamp
			// 7000, which is checked after the add.
			blocks.add(Block.blockFor(new IdUser(user), new IdUser(target), MillisecondsTime.time(target * 1000L)));
		}
		return blocks;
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
		BlocksMemcached cache = bean("blocksMemcached", BlocksMemcached.class);
		long user = uid();

		// Before any reset every call answers null rather than false or an empty list; null means
		// "not cached".
		assertNull(cache.featuredList(user));
		assertNull(cache.existsInFeaturedList(user, 5L));
		assertNull(cache.addToFeaturedList(user, blocks(user, 5)));
		// The add above did not create an entry: only reset writes a new blob.
		assertNull(cache.featuredList(user));

		assertTrue(cache.resetFeaturedList(user, blocks(user, 5)));
		// new targets go to the head, ones already there are skipped
		assertTrue(cache.addToFeaturedList(user, blocks(user, 6, 7, 5)));
		Blocks blocks = cache.featuredList(user);
		// Starting from [5], the add of 6, 7, 5 puts 6 at the head, then 7 ahead of it, and skips
		// 5, which gives [7, 6, 5].
		assertEquals(asList(7L, 6L, 5L), targets(blocks));
		assertEquals(7000L, blocks.get(0).time().timestamp());
		assertEquals(Integer.valueOf(3), cache.featuredListCount(user));
		assertTrue(cache.existsInFeaturedList(user, 6L));

		// Removal is by target id, and the remaining order is kept.
		assertTrue(cache.removeFromFeaturedList(user, asList(6L)));
		assertEquals(asList(7L, 5L), targets(cache.featuredList(user)));
		assertFalse(cache.existsInFeaturedList(user, 6L));

		// After delete the list reads as uncached (null) again, not as empty.
		assertTrue(cache.deleteFeaturedList(user));
		assertNull(cache.featuredList(user));
	}

	@Test
	public void followersRoundTripThroughTheirConverter() {
		FollowersMemcached cache = bean("followersMemcached", FollowersMemcached.class);
		long user = uid();
		Followers followers = Followers.forSource(new IdUser(user));
		followers.add(Follower.followerFor(new IdUser(user), new IdUser(8L), MillisecondsTime.time(800L)));
		followers.add(Follower.followerFor(new IdUser(user), new IdUser(9L), MillisecondsTime.time(900L)));

		// FollowersMemcached goes through its own converter, so this round trip shows that times
		// survive it: target 9 keeps 900 ms.
		assertTrue(cache.resetFeaturedList(user, followers));
		assertTrue(cache.removeFromFeaturedList(user, asList(8L)));
		Followers cached = cache.featuredList(user);
		assertEquals(asList(9L), targets(cached));
		assertEquals(900L, cached.get(0).time().timestamp());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void listCachedMoreThanFifteenDaysAgoReadsAsMissing() {
		BlocksMemcached cache = bean("blocksMemcached", BlocksMemcached.class);
		CacheAble<byte[]> memcached = bean("graphMemcached", CacheAble.class);
		long user = uid();
		// The key is built the same way BlocksMemcached builds it for this user, so raw bytes
		// written here are what featuredList reads.
		String key = StorageAble.getCacheKey(user, StorageAble.Type.friendlist_blacklist);
		byte[] bytes = new BlocksConverter().to(blocks(user, 5));

		// the cached-at seconds follow the 3-byte version
		ByteBuffer.wrap(bytes).putLong(3, SecondTimer.currentTimeSeconds() - 15 * 24 * 3600L + 60);
		// Cached-at is 60 seconds short of fifteen days ago, so the blob is still within the limit
		// and reads back.
		assertTrue(memcached.set(key, bytes));
		assertEquals(asList(5L), targets(cache.featuredList(user)));

		// Cached-at is now 60 seconds beyond fifteen days, so the converter's expiry makes the
		// same bytes read as missing.
		ByteBuffer.wrap(bytes).putLong(3, SecondTimer.currentTimeSeconds() - 15 * 24 * 3600L - 60);
		assertTrue(memcached.set(key, bytes));
		assertNull(cache.featuredList(user));
		// An add onto an expired blob also returns null, as it does for an absent one.
		assertNull(cache.addToFeaturedList(user, blocks(user, 6)));
	}
}
