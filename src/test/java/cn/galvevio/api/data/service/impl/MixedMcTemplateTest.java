package cn.galvevio.api.data.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.vika.memcached.CasValue;

import com.weibo.api.commons.memcache.CacheAble;
import com.weibo.graph.GraphContextSupport;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

/**
 * J9: the memcached client and MixedMcTemplate's two tiers, on the real servers.
 */
public class MixedMcTemplateTest extends GraphContextSupport {

	private static final String PREFIX = "mixedMcTemplateTest." + System.nanoTime();

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@SuppressWarnings("unchecked")
	private static CacheAble<byte[]> memcached(String name) {
		return bean(name, CacheAble.class);
	}

	@Test
	public void memcachedStoresAddsAndCasesWithDurations() {
		CacheAble<byte[]> mc = memcached("graphMemcached");
		String key = PREFIX + ".a";
		// 15 days, as MemcachedSupporter passes it: a duration, not a point in 1970
		assertTrue(mc.set(key, bytes("1"), new Date(1296000 * 1000L)));
		assertFalse(mc.add(key, bytes("2")));
		assertArrayEquals(bytes("1"), mc.get(key));

		CasValue<byte[]> casValue = mc.getCas(key);
		casValue.setValue(bytes("3"));
		assertTrue(mc.cas(key, casValue, new Date(60 * 1000L)));
		// the token is spent: a second cas with it fails
		casValue.setValue(bytes("4"));
		assertFalse(mc.cas(key, casValue));

		Map<String, byte[]> values = mc.getMulti(new String[] {key, PREFIX + ".missing"});
		assertEquals(1, values.size());
		assertArrayEquals(bytes("3"), values.get(key));

		assertTrue(mc.delete(key));
		assertNull(mc.get(key));
		assertNull(mc.getCas(key));
		assertTrue(mc.add(key, bytes("5"), new Date(60 * 1000L)));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void mixedTemplateFallsBackToBackupAndMirrorsWrites() {
		CacheAble<byte[]> mixed = bean("mixedMcTemplate", MixedMcTemplate.class);
		CacheAble<byte[]> current = memcached("graphMemcached");
		CacheAble<byte[]> backup = memcached("graphBackupMemcached");
		String key = PREFIX + ".m";

		assertTrue(mixed.set(key, bytes("1"), new Date(60 * 1000L)));
		assertArrayEquals(bytes("1"), backup.get(key));

		// a miss on the current tier is read from the backup and copied back
		assertTrue(current.delete(key));
		assertArrayEquals(bytes("1"), mixed.get(key));
		assertArrayEquals(bytes("1"), current.get(key));

		CasValue<byte[]> casValue = mixed.getCas(key);
		casValue.setValue(bytes("2"));
		assertTrue(mixed.cas(key, casValue));
		assertArrayEquals(bytes("2"), backup.get(key));

		assertTrue(mixed.delete(key));
		assertNull(current.get(key));
		assertNull(backup.get(key));
	}
}
