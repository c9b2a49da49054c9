package com.weibo.graph.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/**
 * The rules of the relation lists and scopes that the mute, block, private and follower caches
 * and services rest on.
 */
public class RelationsTest {

    private final IdUser source = new IdUser(11L);
    private final MillisecondsTime time = MillisecondsTime.convertAndTimeSeconds(1400000000L);

    @Test
    public void listsFindAndRemoveByTargetIdAndKeepOneSource() {
        final Blocks blocks = Blocks.forSource(source);
        blocks.add(Block.blockFor(source, new IdUser(21L), time));
        blocks.add(Block.blockFor(source, new IdUser(22L), time));
        assertTrue(blocks.contains(22L));
        assertTrue(blocks.contains(new IdUser(21L)));
        // an item without time is the same block
        assertTrue(blocks.contains(Block.blockItem(source, new IdUser(21L))));
        assertFalse(blocks.contains(23L));
        assertEquals(1, blocks.indexOf(22L));
        assertTrue(blocks.remove(21L));
        assertFalse(blocks.remove(21L));
        assertEquals(Arrays.asList(Block.blockItem(source, new IdUser(22L))), blocks);
        try {
            blocks.add(Block.blockFor(new IdUser(12L), new IdUser(21L), time));
            fail("a block of another source");
        } catch (IllegalArgumentException expected) {
        }
        // a private is not a block of the same users
        assertFalse(Privates.forSource(source).contains(Block.blockItem(source, new IdUser(22L))));
    }

    @Test
    public void mutesAreOfAScopeAndGroupedByScope() {
        final Mutes mutes = Mutes.forSource(source);
        mutes.add(Mute.maskFor(source, new IdUser(21L), Mute.Scope.FOLLOWINGS, time));
        mutes.add(Mute.maskFor(source, new IdUser(22L), Mute.Scope.BI_FOLLOWINGS, time));
        mutes.add(Mute.maskFor(source, new IdUser(23L), Mute.Scope.FOLLOWINGS, time));
        assertTrue(mutes.contains(Mute.maskItem(source, new IdUser(22L), Mute.Scope.BI_FOLLOWINGS)));
        assertFalse(mutes.contains(Mute.maskItem(source, new IdUser(22L), Mute.Scope.FOLLOWINGS)));

        final Map<Mute.Scope, Mutes> excludes = mutes.excludes();
        assertEquals(2, excludes.size());
        assertEquals(Arrays.asList(mutes.get(0), mutes.get(2)), excludes.get(Mute.Scope.FOLLOWINGS));
        assertEquals(source, excludes.get(Mute.Scope.BI_FOLLOWINGS).source());
        // flag 2 marks secret follows in the same rows, so it is no scope
        assertNull(Mute.Scope.getByUniqueId((byte) 2));
    }
}
