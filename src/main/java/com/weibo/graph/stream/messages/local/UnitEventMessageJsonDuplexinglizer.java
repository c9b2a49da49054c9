package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.stream.events.Target;
import com.weibo.graph.stream.events.unitevents.GraphUnitEvent;

import java.lang.reflect.Type;

/**
 * Writes and reads an event on one target: the parts every event has, then the target under
 * {@link #TARGET}, written and read as the target type given. Events with parts of their own add
 * them to {@link #serializeParts} and to the builder of {@link #builder}.
 */
public abstract class UnitEventMessageJsonDuplexinglizer<E extends GraphUnitEvent<T>, T extends Target, B extends GraphUnitEvent.Builder<E, T, B>>
        extends GraphEventMessageJsonDuplexinglizer<E> {

    private final Type targetType;

    protected UnitEventMessageJsonDuplexinglizer(Class<E> eventType, Class<T> targetType) {
        super(eventType);
        this.targetType = targetType;
    }

    /**
     * A new builder of the concrete event.
     */
    protected abstract B newBuilder();

    @Override
    protected void serializeParts(E src, JsonObject message, JsonSerializationContext context) {
        addPart(message, TARGET, src.target(), targetType, context);
    }

    @Override
    protected E deserialize(JsonObject message, JsonDeserializationContext context) {
        return builder(message, context).build();
    }

    /**
     * A builder holding the parts every event has and the target.
     */
    protected B builder(JsonObject message, JsonDeserializationContext context) {
        return common(message, newBuilder(), context).setTarget(part(message, TARGET, targetType, context));
    }
}
