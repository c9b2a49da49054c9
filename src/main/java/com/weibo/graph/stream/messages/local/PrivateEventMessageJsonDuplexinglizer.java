/*
 * Binds PrivateEvent to the shared one-target writer and reader, with the target written and read
 * as TargetUser and each read starting from a new PrivateEvent builder.
 */
package com.weibo.graph.stream.messages.local;

import com.weibo.graph.stream.events.local.TargetUser;
import com.weibo.graph.stream.events.unitevents.PrivateEvent;

/**
 * Writes and reads a {@link PrivateEvent}.
 */
public class PrivateEventMessageJsonDuplexinglizer extends UnitEventMessageJsonDuplexinglizer<PrivateEvent, TargetUser, PrivateEvent.Builder> {

    public PrivateEventMessageJsonDuplexinglizer() {
        super(PrivateEvent.class, TargetUser.class);
    }

    @Override
    protected PrivateEvent.Builder newBuilder() {
        return PrivateEvent.newBuilder();
    }
}
