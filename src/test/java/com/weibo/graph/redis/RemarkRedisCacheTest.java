package com.weibo.graph.redis;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.weibo.graph.GraphContextSupport;

import java.util.Collections;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * Remarks written as hash fields (encoded by CodecHandler) are found by the readers, which name the
 * fields by the decimal target id.
 */
public class RemarkRedisCacheTest extends GraphContextSupport {

	@Test
	public void writtenRemarksAreReadBackByTarget() {
		RemarkRedisCache cache = bean("attentionRemarksRedisCache", RemarkRedisCache.class);
		long user = ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE);

		assertNull(cache.getRemark(user, 12L));
		assertTrue(cache.setRemarks(user, ImmutableMap.of(12L, "twelve", 13L, "十三")));
		assertEquals("twelve", cache.getRemark(user, 12L));
		assertEquals("", cache.getRemark(user, 14L));
		assertEquals(ImmutableMap.of(12L, "twelve", 13L, "十三"), cache.getRemarks(user));

		assertTrue(cache.updateRemarksIfExists(user, ImmutableMap.of(14L, "fourteen"), 600));
		assertTrue(cache.deleteRemarks(user, asList(12L), 600));
		assertEquals(ImmutableMap.of(13L, "十三", 14L, "fourteen"), cache.getRemarks(user));

		// a user with no remarks is cached as empty
		assertTrue(cache.setRemarks(user, Collections.<Long, String>emptyMap()));
		assertEquals(Collections.emptyMap(), cache.getRemarks(user));
	}
}
