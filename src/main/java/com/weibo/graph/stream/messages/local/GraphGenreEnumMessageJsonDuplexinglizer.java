/*
 * Converts a genre to and from the bare JSON number it reports through value(). The event readers
 * decode the genre key with it first and pick the event class from the result.
 */
package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.stream.events.local.GraphGenreEnum;

import java.lang.reflect.Type;

/**
 * A genre as its code ({@link GraphGenreEnum#value()}).
 */
public class GraphGenreEnumMessageJsonDuplexinglizer implements JsonDuplexinglizer<GraphGenreEnum> {

    @Override
    public Type duplexingFor() {
        return GraphGenreEnum.class;
    }

    @Override
    public JsonElement serialize(GraphGenreEnum src, Type typeOfSrc, JsonSerializationContext context) {
        // Only the numeric code is written, never the constant's name.
        return new JsonPrimitive(src.value());
    }

    @Override
    public GraphGenreEnum deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A null result from valueOf becomes a JsonParseException that names the raw value, so
        // callers such as the event reader never receive a null genre.
        final GraphGenreEnum genre = GraphGenreEnum.valueOf(json.getAsInt());
        if (genre == null) {
            throw new JsonParseException("unknown genre " + json);
        }
        return genre;
    }
}
