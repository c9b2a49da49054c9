package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.stream.events.local.TargetUser;
import com.weibo.graph.stream.events.unitevents.MaskEvent;

/**
 * Writes and reads a {@link MaskEvent}.
 */
public class MaskEventMessageJsonDuplexinglizer extends GraphEventMessageJsonDuplexinglizer<MaskEvent> {

    public MaskEventMessageJsonDuplexinglizer() {
        super(MaskEvent.class);
    }

    @Override
    protected void serializeParts(MaskEvent src, JsonObject message, JsonSerializationContext context) {
        addPart(message, TARGET, src.target(), TargetUser.class, context);
    }

    @Override
    protected MaskEvent deserialize(JsonObject message, JsonDeserializationContext context) {
        return common(message, MaskEvent.newBuilder(), context)
            .setTarget(part(message, TARGET, TargetUser.class, context))
            .build();
    }
}
