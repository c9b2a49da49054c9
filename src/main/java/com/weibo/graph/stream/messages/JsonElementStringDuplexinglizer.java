/*
 * Renders a Gson tree to JSON text and parses text back into a tree, with the supplied Gson's
 * settings deciding the output format. serialize rejects null, but deserialize hands its message
 * straight to Gson, which returns null for a null message.
 */
package com.weibo.graph.stream.messages;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class JsonElementStringDuplexinglizer implements MessageSerializer<JsonElement, String>, MessageDeserializer<String, JsonElement> {
    private Gson gson;
    
    public JsonElementStringDuplexinglizer(Gson gson) {
        this.gson = Preconditions.checkNotNull(gson, "gson must not be null");
    }
    
    public String serialize(JsonElement jsonEvent) {
        return gson.toJson(Preconditions.checkNotNull(jsonEvent, "jsonEvent must not be null"));
    }

    public JsonElement deserialize(String message) {
        return gson.fromJson(message, JsonElement.class);
    }
}
