/*
 * Tests two string storages. The Redis one splits a key such as "owner.frmk.12" into hash
 * "owner.frmk" and field "12", and a blank value deletes the field. The one kept in the JVM stores
 * whole keys and finds them for getAll by substring.
 */
package cn.galvevio.api.data.storage.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.weibo.graph.GraphContextSupport;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * Keys kept as fields of Redis hashes, and the in-JVM stand-in.
 */
public class RemarkRedisStorageTest extends GraphContextSupport {

	@Test
	@SuppressWarnings("unchecked")
	public void remarkStorageKeepsEachKeyAsAFieldOfTheOwnersHash() {
		// The bean has a raw generic type, hence the unchecked suppression.
		RemarkRedisStorage<String> storage = bean("remarkRedisStorage", RemarkRedisStorage.class);
		long owner = ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE);
		String hash = owner + ".frmk";

		assertTrue(storage.set(hash + ".12", "twelve"));
		assertTrue(storage.set(hash + ".13", "thirteen"));
		assertEquals("twelve", storage.get(hash + ".12"));
		assertEquals(ImmutableMap.of(hash + ".12", "twelve", hash + ".13", "thirteen"),
				storage.getMulti(new String[] {hash + ".12", hash + ".13", hash + ".14"}));
		// getAll returns the fields keyed by the part after the hash name.
		assertEquals(ImmutableMap.of("12", "twelve", "13", "thirteen"), storage.getAll(hash));

		// a blank value deletes the field
		assertTrue(storage.set(hash + ".12", " "));
		// After a blank write, the field is gone.
		assertNull(storage.get(hash + ".12"));
		assertTrue(storage.delete(hash + ".13"));
		// With both fields removed, the hash reads as empty.
		assertTrue(storage.getAll(hash).isEmpty());
	}

	@Test
	public void localStorageKeepsFullKeysAndFindsThemBySubstring() {
		LocalStringRedisStorage storage = bean("localStringRedisStorage", LocalStringRedisStorage.class);
		String owner = "lsrs" + System.nanoTime();
		// Needs no server.
		assertTrue(storage.isAlive());

		assertTrue(storage.set(owner + ".1", "one"));
		assertTrue(storage.set(owner + ".2", "two"));
		assertEquals("one", storage.get(owner + ".1"));
		// The unknown ".3" key is left out.
		assertEquals(ImmutableMap.of(owner + ".1", "one"), storage.getMulti(new String[] {owner + ".1", owner + ".3"}));
		// Unlike the hash storage, getAll here returns the full keys.
		assertEquals(ImmutableMap.of(owner + ".1", "one", owner + ".2", "two"), storage.getAll(owner));

		// An empty value removes the entry, as the empty getAll below shows.
		assertTrue(storage.set(owner + ".1", ""));
		assertTrue(storage.delete(owner + ".2"));
		assertTrue(storage.getAll(owner).isEmpty());
	}
}
