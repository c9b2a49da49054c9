/*
 * Joins Gson's JsonSerializer and JsonDeserializer, so one object converts a type in both
 * directions and GsonConfigurer can register it in a single call. duplexingFor names the Type the
 * adapter handles.
 */
package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public interface JsonDuplexinglizer<T> extends JsonSerializer<T>, JsonDeserializer<T> {
    Type duplexingFor();
    JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
    T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException;
}
