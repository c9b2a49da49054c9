package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.stream.events.local.TargetUser;
import com.weibo.graph.stream.events.unitevents.IntimateEvent;

/**
 * Writes and reads an {@link IntimateEvent}.
 */
public class IntimateEventMessageJsonDuplexinglizer extends GraphEventMessageJsonDuplexinglizer<IntimateEvent> {

    public IntimateEventMessageJsonDuplexinglizer() {
        super(IntimateEvent.class);
    }

    @Override
    protected void serializeParts(IntimateEvent src, JsonObject message, JsonSerializationContext context) {
        addPart(message, TARGET, src.target(), TargetUser.class, context);
    }

    @Override
    protected IntimateEvent deserialize(JsonObject message, JsonDeserializationContext context) {
        return common(message, IntimateEvent.newBuilder(), context)
            .setTarget(part(message, TARGET, TargetUser.class, context))
            .build();
    }
}
