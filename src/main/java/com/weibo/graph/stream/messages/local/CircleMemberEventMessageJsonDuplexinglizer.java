package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.model.Circle;
import com.weibo.graph.stream.events.local.TargetUser;
import com.weibo.graph.stream.events.unitevents.CircleMemberEvent;

/**
 * Writes and reads a {@link CircleMemberEvent}, with its circle when set.
 */
public class CircleMemberEventMessageJsonDuplexinglizer extends GraphEventMessageJsonDuplexinglizer<CircleMemberEvent> {

    public static final String CIRCLE = "circle";

    public CircleMemberEventMessageJsonDuplexinglizer() {
        super(CircleMemberEvent.class);
    }

    @Override
    protected void serializeParts(CircleMemberEvent src, JsonObject message, JsonSerializationContext context) {
        addPart(message, TARGET, src.target(), TargetUser.class, context);
        addPart(message, CIRCLE, src.circle(), Circle.class, context);
    }

    @Override
    protected CircleMemberEvent deserialize(JsonObject message, JsonDeserializationContext context) {
        return common(message, CircleMemberEvent.newBuilder(), context)
            .setTarget(part(message, TARGET, TargetUser.class, context))
            .setCircle(part(message, CIRCLE, Circle.class, context))
            .build();
    }
}
