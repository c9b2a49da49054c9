package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.stream.events.local.TargetUser;
import com.weibo.graph.stream.events.unitevents.FollowerEvent;

/**
 * Writes and reads a {@link FollowerEvent}.
 */
public class FollowerEventMessageJsonDuplexinglizer extends GraphEventMessageJsonDuplexinglizer<FollowerEvent> {

    public FollowerEventMessageJsonDuplexinglizer() {
        super(FollowerEvent.class);
    }

    @Override
    protected void serializeParts(FollowerEvent src, JsonObject message, JsonSerializationContext context) {
        addPart(message, TARGET, src.target(), TargetUser.class, context);
    }

    @Override
    protected FollowerEvent deserialize(JsonObject message, JsonDeserializationContext context) {
        return common(message, FollowerEvent.newBuilder(), context)
            .setTarget(part(message, TARGET, TargetUser.class, context))
            .build();
    }
}
