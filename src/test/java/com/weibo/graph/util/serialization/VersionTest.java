/*
 * Checks that Version.tag stores its three numbers as one byte each, prints them dotted and reads
 * back equal from those bytes. It also checks that versions compare part by part and that tag
 * refuses any number outside 0 to 127 with IllegalArgumentException.
 */
package com.weibo.graph.util.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Version tags, as the cache converters write them as headers.
 */
public class VersionTest {

	@Test
	public void tagsRoundTripThroughTheirBytes() {
		Version version = Version.tag(2, 0, 1);
		assertArrayEquals(new byte[] {2, 0, 1}, version.bytes());
		assertEquals("2.0.1", version.string());
		assertEquals(version, Version.from(version.bytes()));
		// 2.0.1 is above 1.9.9 because the first part alone decides here.
		assertTrue(version.compareTo(Version.tag(1, 9, 9)) > 0);
	}

	@Test
	public void tagRejectsNumbersOutOf0To127() {
		// Each case breaks exactly one part: one too large, one just above 127 and one negative.
		for (int[] parts : new int[][] {{256, 0, 0}, {0, 128, 0}, {0, 0, -1}}) {
			try {
				Version.tag(parts[0], parts[1], parts[2]);
				fail("accepted " + parts[0] + "." + parts[1] + "." + parts[2]);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
