/*
 * Converts a FollowerEvent to and from JSON in the unit-event format with a TargetUser payload and
 * no extra keys.
 */
package com.weibo.graph.stream.messages.local;

import com.weibo.graph.stream.events.local.TargetUser;
import com.weibo.graph.stream.events.unitevents.FollowerEvent;

/**
 * Writes and reads a {@link FollowerEvent}.
 */
public class FollowerEventMessageJsonDuplexinglizer extends UnitEventMessageJsonDuplexinglizer<FollowerEvent, TargetUser, FollowerEvent.Builder> {

    public FollowerEventMessageJsonDuplexinglizer() {
        super(FollowerEvent.class, TargetUser.class);
    }

    @Override
    protected FollowerEvent.Builder newBuilder() {
        // The base class asks for a new builder each time it reads a message.
        return FollowerEvent.newBuilder();
    }
}
