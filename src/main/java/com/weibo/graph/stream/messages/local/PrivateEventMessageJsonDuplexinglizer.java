package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.stream.events.local.TargetUser;
import com.weibo.graph.stream.events.unitevents.PrivateEvent;

/**
 * Writes and reads a {@link PrivateEvent}.
 */
public class PrivateEventMessageJsonDuplexinglizer extends GraphEventMessageJsonDuplexinglizer<PrivateEvent> {

    public PrivateEventMessageJsonDuplexinglizer() {
        super(PrivateEvent.class);
    }

    @Override
    protected void serializeParts(PrivateEvent src, JsonObject message, JsonSerializationContext context) {
        addPart(message, TARGET, src.target(), TargetUser.class, context);
    }

    @Override
    protected PrivateEvent deserialize(JsonObject message, JsonDeserializationContext context) {
        return common(message, PrivateEvent.newBuilder(), context)
            .setTarget(part(message, TARGET, TargetUser.class, context))
            .build();
    }
}
