package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.stream.events.local.GraphEvent;
import com.weibo.graph.stream.events.local.GraphGenreEnum;
import com.weibo.graph.stream.events.local.GraphHappeningEnum;
import com.weibo.graph.stream.events.local.GraphOrigin;
import com.weibo.graph.stream.events.local.MillisecondsTime;
import com.weibo.graph.stream.events.local.SourceUser;
import com.weibo.graph.stream.events.local.UUIDLongEventId;

import java.lang.reflect.Type;

/**
 * Writes an event as a JSON object: its genre, id, action, source, origin and time under the keys
 * below, each part through the writer registered for its declared type, then the parts of the
 * concrete event. Optional parts that are unset are left out.
 */
public abstract class GraphEventMessageJsonDuplexinglizer<E extends GraphEvent> implements JsonDuplexinglizer<E> {

    public static final String GENRE = "genre";
    public static final String ID = "id";
    public static final String ACTION = "action";
    public static final String SOURCE = "source";
    public static final String ORIGIN = "origin";
    public static final String TIME = "time";
    public static final String TARGET = "target";
    public static final String TARGETS = "targets";

    private final Class<E> eventType;

    protected GraphEventMessageJsonDuplexinglizer(Class<E> eventType) {
        this.eventType = eventType;
    }

    @Override
    public Type duplexingFor() {
        return eventType;
    }

    @Override
    public JsonElement serialize(E src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject message = new JsonObject();
        // The declared types are passed on: GraphHappeningEnum constants have bodies, so their
        // runtime classes have no writer registered.
        message.add(GENRE, context.serialize(src.genre(), GraphGenreEnum.class));
        message.add(ID, context.serialize(src.id(), UUIDLongEventId.class));
        message.add(ACTION, context.serialize(src.action(), GraphHappeningEnum.class));
        message.add(SOURCE, context.serialize(src.source(), SourceUser.class));
        message.add(ORIGIN, context.serialize(src.origin(), GraphOrigin.class));
        message.add(TIME, context.serialize(src.time(), MillisecondsTime.class));
        serializeParts(src, message, context);
        return message;
    }

    @Override
    public E deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (!json.isJsonObject()) {
            throw new JsonParseException("an event must be a JSON object: " + json);
        }
        try {
            return deserialize(json.getAsJsonObject(), context);
        } catch (NullPointerException | IllegalArgumentException e) {
            throw new JsonParseException("malformed event: " + json, e);
        }
    }

    /**
     * Adds the parts of the concrete event to the message.
     */
    protected abstract void serializeParts(E src, JsonObject message, JsonSerializationContext context);

    /**
     * Builds the concrete event, using {@link #common} and {@link #part}.
     */
    protected abstract E deserialize(JsonObject message, JsonDeserializationContext context);

    /**
     * Sets the parts every event has on the builder.
     */
    protected static <B extends GraphEvent.Builder<?, ?>> B common(JsonObject message, B builder, JsonDeserializationContext context) {
        builder.setId(part(message, ID, UUIDLongEventId.class, context));
        builder.setAction(part(message, ACTION, GraphHappeningEnum.class, context));
        builder.setSource(part(message, SOURCE, SourceUser.class, context));
        builder.setOrigin(part(message, ORIGIN, GraphOrigin.class, context));
        builder.setTime(part(message, TIME, MillisecondsTime.class, context));
        return builder;
    }

    /**
     * The part under the key, read as the type; null when the key is absent.
     */
    protected static <T> T part(JsonObject message, String key, Type type, JsonDeserializationContext context) {
        final JsonElement element = message.get(key);
        return element == null || element.isJsonNull() ? null : context.<T>deserialize(element, type);
    }

    /**
     * Adds the part under the key unless it is null.
     */
    protected static void addPart(JsonObject message, String key, Object part, Type type, JsonSerializationContext context) {
        if (part != null) {
            message.add(key, context.serialize(part, type));
        }
    }
}
