/*
 * Writes a source user as a bare JSON number holding its user id and reads that number back
 * through SourceUser.source; for example, 42 becomes the source user with id 42.
 */
package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.stream.events.local.SourceUser;

import java.lang.reflect.Type;

/**
 * A source user as its id.
 */
public class SourceUserMessageJsonDuplexinglizer implements JsonDuplexinglizer<SourceUser> {

    @Override
    public Type duplexingFor() {
        return SourceUser.class;
    }

    @Override
    public JsonElement serialize(SourceUser src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.userId());
    }

    @Override
    public SourceUser deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // getAsLong also accepts a numeric string such as "42", giving the same user.
        return SourceUser.source(json.getAsLong());
    }
}
