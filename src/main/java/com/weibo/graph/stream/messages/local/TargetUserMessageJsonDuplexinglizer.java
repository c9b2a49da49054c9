/*
 * Writes a target user as a bare JSON number holding its user id, the same form a source user
 * takes, and reads the number back through TargetUser.target.
 */
package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.stream.events.local.TargetUser;

import java.lang.reflect.Type;

/**
 * A target user as its id.
 */
public class TargetUserMessageJsonDuplexinglizer implements JsonDuplexinglizer<TargetUser> {

    @Override
    public Type duplexingFor() {
        return TargetUser.class;
    }

    @Override
    public JsonElement serialize(TargetUser src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.userId());
    }

    @Override
    public TargetUser deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // getAsLong reads a numeric string such as "7" as well, giving target user 7.
        return TargetUser.target(json.getAsLong());
    }
}
