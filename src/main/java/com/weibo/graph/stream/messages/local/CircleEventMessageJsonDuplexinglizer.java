package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.model.Circle;
import com.weibo.graph.stream.events.unitevents.CircleEvent;

/**
 * Writes and reads a {@link CircleEvent}; the circle is written as a Circle, whatever its class.
 */
public class CircleEventMessageJsonDuplexinglizer extends GraphEventMessageJsonDuplexinglizer<CircleEvent> {

    public CircleEventMessageJsonDuplexinglizer() {
        super(CircleEvent.class);
    }

    @Override
    protected void serializeParts(CircleEvent src, JsonObject message, JsonSerializationContext context) {
        addPart(message, TARGET, src.target(), Circle.class, context);
    }

    @Override
    protected CircleEvent deserialize(JsonObject message, JsonDeserializationContext context) {
        return common(message, CircleEvent.newBuilder(), context)
            .setTarget(part(message, TARGET, Circle.class, context))
            .build();
    }
}
