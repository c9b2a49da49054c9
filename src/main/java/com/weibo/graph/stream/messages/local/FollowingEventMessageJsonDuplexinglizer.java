package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.stream.events.local.TargetUser;
import com.weibo.graph.stream.events.unitevents.FollowingEvent;

/**
 * Writes and reads a {@link FollowingEvent}, with its noticing flag when set.
 */
public class FollowingEventMessageJsonDuplexinglizer extends GraphEventMessageJsonDuplexinglizer<FollowingEvent> {

    public static final String NOTICING = "noticing";

    public FollowingEventMessageJsonDuplexinglizer() {
        super(FollowingEvent.class);
    }

    @Override
    protected void serializeParts(FollowingEvent src, JsonObject message, JsonSerializationContext context) {
        addPart(message, TARGET, src.target(), TargetUser.class, context);
        addPart(message, NOTICING, src.noticing(), Boolean.class, context);
    }

    @Override
    protected FollowingEvent deserialize(JsonObject message, JsonDeserializationContext context) {
        return common(message, FollowingEvent.newBuilder(), context)
            .setTarget(part(message, TARGET, TargetUser.class, context))
            .setNoticing(part(message, NOTICING, Boolean.class, context))
            .build();
    }
}
