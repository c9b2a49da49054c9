/*
 * Writes an event id as a bare JSON number taken from id() and reads it back through
 * UUIDLongEventId.eventId, so an id of 1001 travels as 1001.
 */
package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.stream.events.local.UUIDLongEventId;

import java.lang.reflect.Type;

/**
 * An event id as its number.
 */
public class UUIDLongEventIdMessageJsonDuplexinglizer implements JsonDuplexinglizer<UUIDLongEventId> {

    @Override
    public Type duplexingFor() {
        return UUIDLongEventId.class;
    }

    @Override
    public JsonElement serialize(UUIDLongEventId src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.id());
    }

    @Override
    public UUIDLongEventId deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // As with the user id readers, a numeric string is accepted too, since getAsLong parses
        // it.
        return UUIDLongEventId.eventId(json.getAsLong());
    }
}
