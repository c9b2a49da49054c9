/*
 * Converts a time to and from a bare JSON number, the timestamp in milliseconds since the epoch.
 */
package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.lang.reflect.Type;

/**
 * A time as its milliseconds since the epoch.
 */
public class MillisecondsTimeMessageJsonDuplexinglizer implements JsonDuplexinglizer<MillisecondsTime> {

    @Override
    public Type duplexingFor() {
        return MillisecondsTime.class;
    }

    @Override
    public JsonElement serialize(MillisecondsTime src, Type typeOfSrc, JsonSerializationContext context) {
        // Only the long timestamp is written, with no object around it.
        return new JsonPrimitive(src.timestamp());
    }

    @Override
    public MillisecondsTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A JSON null or a non-numeric value makes getAsLong throw, so absent times have to be
        // screened out before this runs, as the base part() helper does.
        return MillisecondsTime.time(json.getAsLong());
    }
}
