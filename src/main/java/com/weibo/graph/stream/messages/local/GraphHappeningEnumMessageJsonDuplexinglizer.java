/*
 * Converts a happening to and from the bare JSON number it reports through value(). It is
 * registered for GraphHappeningEnum.class itself, which is why the event writer passes that
 * declared type and not a constant's runtime class.
 */
package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.stream.events.local.GraphHappeningEnum;

import java.lang.reflect.Type;

/**
 * A happening as its code ({@link GraphHappeningEnum#value()}).
 */
public class GraphHappeningEnumMessageJsonDuplexinglizer implements JsonDuplexinglizer<GraphHappeningEnum> {

    @Override
    public Type duplexingFor() {
        return GraphHappeningEnum.class;
    }

    @Override
    public JsonElement serialize(GraphHappeningEnum src, Type typeOfSrc, JsonSerializationContext context) {
        // The int code is written as a plain number.
        return new JsonPrimitive(src.value());
    }

    @Override
    public GraphHappeningEnum deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // valueOf looks the constant up by its code; a null result is turned into a
        // JsonParseException, so an event never gets a null action from here.
        final GraphHappeningEnum happening = GraphHappeningEnum.valueOf(json.getAsInt());
        if (happening == null) {
            throw new JsonParseException("unknown happening " + json);
        }
        return happening;
    }
}
