/*
 * Converts a MaskEvent to and from JSON in the unit-event format with a TargetUser payload, adding
 * no keys.
 */
package com.weibo.graph.stream.messages.local;

import com.weibo.graph.stream.events.local.TargetUser;
import com.weibo.graph.stream.events.unitevents.MaskEvent;

/**
 * Writes and reads a {@link MaskEvent}.
 */
public class MaskEventMessageJsonDuplexinglizer extends UnitEventMessageJsonDuplexinglizer<MaskEvent, TargetUser, MaskEvent.Builder> {

    public MaskEventMessageJsonDuplexinglizer() {
        super(MaskEvent.class, TargetUser.class);
    }

    @Override
    protected MaskEvent.Builder newBuilder() {
        // A new builder is made for each message read.
        return MaskEvent.newBuilder();
    }
}
