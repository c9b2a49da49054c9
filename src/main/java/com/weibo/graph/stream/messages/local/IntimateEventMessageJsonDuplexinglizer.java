/*
 * Converts an IntimateEvent to and from JSON in the unit-event format with a TargetUser payload
 * and no extra keys.
 */
package com.weibo.graph.stream.messages.local;

import com.weibo.graph.stream.events.local.TargetUser;
import com.weibo.graph.stream.events.unitevents.IntimateEvent;

/**
 * Writes and reads an {@link IntimateEvent}.
 */
public class IntimateEventMessageJsonDuplexinglizer extends UnitEventMessageJsonDuplexinglizer<IntimateEvent, TargetUser, IntimateEvent.Builder> {

    public IntimateEventMessageJsonDuplexinglizer() {
        super(IntimateEvent.class, TargetUser.class);
    }

    @Override
    protected IntimateEvent.Builder newBuilder() {
        // A new builder is made for each message read.
        return IntimateEvent.newBuilder();
    }
}
