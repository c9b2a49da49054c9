/*
 * Converts a circle visibility to and from a bare JSON number, the byte that the visibility
 * reports.
 */
package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.model.Circle;

import java.lang.reflect.Type;

/**
 * A circle visibility as its byte ({@link Circle.Visibility#visibility()}).
 */
public class CircleVisibilityMessageJsonDuplexinglizer implements JsonDuplexinglizer<Circle.Visibility> {

    @Override
    public Type duplexingFor() {
        return Circle.Visibility.class;
    }

    @Override
    public JsonElement serialize(Circle.Visibility src, Type typeOfSrc, JsonSerializationContext context) {
        // The byte is written as a plain number, with no wrapping object or name.
        return new JsonPrimitive(src.visibility());
    }

    @Override
    public Circle.Visibility deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A null result from valueOf becomes a JsonParseException that quotes the raw JSON value,
        // so reading never yields a null visibility.
        final Circle.Visibility visibility = Circle.Visibility.valueOf(json.getAsByte());
        if (visibility == null) {
            throw new JsonParseException("unknown circle visibility " + json);
        }
        return visibility;
    }
}
