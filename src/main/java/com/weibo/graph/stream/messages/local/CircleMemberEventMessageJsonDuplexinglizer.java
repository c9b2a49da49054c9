/*
 * Converts a CircleMemberEvent to and from JSON in the unit-event format, plus the circle under
 * "circle". The circle is written and read through the context as Circle.class, so the circle
 * writer registered for that type handles it.
 */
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
public class CircleMemberEventMessageJsonDuplexinglizer extends UnitEventMessageJsonDuplexinglizer<CircleMemberEvent, TargetUser, CircleMemberEvent.Builder> {

    public static final String CIRCLE = "circle";

    public CircleMemberEventMessageJsonDuplexinglizer() {
        super(CircleMemberEvent.class, TargetUser.class);
    }

    @Override
    protected CircleMemberEvent.Builder newBuilder() {
        return CircleMemberEvent.newBuilder();
    }

    @Override
    protected void serializeParts(CircleMemberEvent src, JsonObject message, JsonSerializationContext context) {
        super.serializeParts(src, message, context);
        // Passing Circle.class rather than the runtime class makes subclasses such as the
        // unsettled-following circle go through the Circle writer; a null circle is left out.
        addPart(message, CIRCLE, src.circle(), Circle.class, context);
    }

    @Override
    protected CircleMemberEvent deserialize(JsonObject message, JsonDeserializationContext context) {
        // A missing circle key gives null from part, and that null is passed to setCircle as it
        // is.
        return builder(message, context).setCircle(part(message, CIRCLE, Circle.class, context)).build();
    }
}
