package cn.galvevio.api.data.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.vika.memcached.CasValue;

import com.weibo.api.commons.memcache.CacheAble;
import com.weibo.graph.GraphContextSupport;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;

/**
 * MixedMcTemplate's two tiers over the memcached clients, on the real servers.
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

		// a key already gone from the current tier is still deleted from the backup
		assertTrue(mixed.set(key, bytes("3")));
		assertTrue(current.delete(key));
		assertTrue(mixed.delete(key));
		assertNull(mixed.get(key));
	}
}
