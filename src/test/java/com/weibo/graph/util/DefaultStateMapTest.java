package com.weibo.graph.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * One atomic state slot per key; key names are unique.
 */
public class DefaultStateMapTest {

	@Test
	public void eachKeyHasOneSlot() {
		StateKey<String> key = new StateKey<String>("defaultStateMapTest." + System.nanoTime());
		StateMap map = new DefaultStateMap();
		State<String> state = map.state(key);
		assertSame(state, map.state(key));
		assertSame(key, state.key());

		assertNull(state.setIfAbsent("first"));
		assertEquals("first", state.setIfAbsent("second"));
		assertEquals("first", state.getAndRemove());
		assertNull(state.get());
		// removed from the map: the key gets a new slot
		assertNotSame(state, map.state(key));

		try {
			new StateKey<Integer>(key.name());
			fail("a second key took the name " + key.name());
		} catch (IllegalArgumentException expected) {
		}
	}
}
