/*
 * Writes target users as a JSON array of their ids, in the order object().toArray() returns them.
 * Reads an array back into a long array of the same order, which it hands to TargetUsers.targets.
 */
package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.stream.events.local.TargetUsers;

import java.lang.reflect.Type;

/**
 * Target users as the array of their ids, in order.
 */
public class TargetUsersMessageJsonDuplexinglizer implements JsonDuplexinglizer<TargetUsers> {

    @Override
    public Type duplexingFor() {
        return TargetUsers.class;
    }

    @Override
    public JsonElement serialize(TargetUsers src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonArray ids = new JsonArray();
        for (long id : src.object().toArray()) {
            ids.add(id);
        }
        return ids;
    }

    @Override
    public TargetUsers deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonArray ids = json.getAsJsonArray();
        // The array is sized to the JSON array and filled by index, so [3, 7] gives {3, 7} and an
        // empty JSON array gives a zero-length one.
        final long[] userIds = new long[ids.size()];
        for (int i = 0; i < userIds.length; i++) {
            userIds[i] = ids.get(i).getAsLong();
        }
        return TargetUsers.targets(userIds);
    }
}
