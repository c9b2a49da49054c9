/*
 * Converts a FollowingEvent to and from JSON in the unit-event format plus an optional boolean
 * under "noticing". The flag is written only when it is non-null and is read back through the
 * context as Boolean.
 */
package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.stream.events.local.TargetUser;
import com.weibo.graph.stream.events.unitevents.FollowingEvent;

/**
 * Writes and reads a {@link FollowingEvent}, with its noticing flag when set.
 */
public class FollowingEventMessageJsonDuplexinglizer extends UnitEventMessageJsonDuplexinglizer<FollowingEvent, TargetUser, FollowingEvent.Builder> {

    public static final String NOTICING = "noticing";

    public FollowingEventMessageJsonDuplexinglizer() {
        super(FollowingEvent.class, TargetUser.class);
    }

    @Override
    protected FollowingEvent.Builder newBuilder() {
        return FollowingEvent.newBuilder();
    }

    @Override
    protected void serializeParts(FollowingEvent src, JsonObject message, JsonSerializationContext context) {
        super.serializeParts(src, message, context);
        // A null flag is left out, so no noticing key is written.
        addPart(message, NOTICING, src.noticing(), Boolean.class, context);
    }

    @Override
    protected FollowingEvent deserialize(JsonObject message, JsonDeserializationContext context) {
        // Unlike the block position, a missing or JSON-null flag is handed to setNoticing as null
        // and not skipped.
        return builder(message, context).setNoticing(part(message, NOTICING, Boolean.class, context)).build();
    }
}
