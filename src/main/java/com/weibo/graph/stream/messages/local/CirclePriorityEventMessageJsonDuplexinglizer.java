package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.model.OrderedCircles;
import com.weibo.graph.stream.events.unitevents.CirclePriorityEvent;

/**
 * Writes and reads a {@link CirclePriorityEvent}.
 */
public class CirclePriorityEventMessageJsonDuplexinglizer extends GraphEventMessageJsonDuplexinglizer<CirclePriorityEvent> {

    public CirclePriorityEventMessageJsonDuplexinglizer() {
        super(CirclePriorityEvent.class);
    }

    @Override
    protected void serializeParts(CirclePriorityEvent src, JsonObject message, JsonSerializationContext context) {
        addPart(message, TARGET, src.target(), OrderedCircles.class, context);
    }

    @Override
    protected CirclePriorityEvent deserialize(JsonObject message, JsonDeserializationContext context) {
        return common(message, CirclePriorityEvent.newBuilder(), context)
            .setTarget(part(message, TARGET, OrderedCircles.class, context))
            .build();
    }
}
