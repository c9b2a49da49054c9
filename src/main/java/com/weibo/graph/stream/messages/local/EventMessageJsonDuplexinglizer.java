package com.weibo.graph.stream.messages.local;

import static com.weibo.graph.stream.messages.local.GraphEventMessageJsonDuplexinglizer.GENRE;
import static com.weibo.graph.stream.messages.local.GraphEventMessageJsonDuplexinglizer.TARGETS;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.stream.events.Event;
import com.weibo.graph.stream.events.local.GraphGenreEnum;

import java.lang.reflect.Type;

/**
 * An event written or read as {@link Event}: it is written by the writer of its own class, and read
 * back as the class its genre names, the event on many targets when it has targets, else the event
 * on one target.
 */
public class EventMessageJsonDuplexinglizer implements JsonDuplexinglizer<Event> {

    @Override
    public Type duplexingFor() {
        return Event.class;
    }

    @Override
    public JsonElement serialize(Event src, Type typeOfSrc, JsonSerializationContext context) {
        return context.serialize(src, src.getClass());
    }

    @Override
    public Event deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject message = json.getAsJsonObject();
        final JsonElement genreElement = message.get(GENRE);
        if (genreElement == null || genreElement.isJsonNull()) {
            throw new JsonParseException("an event must have a genre: " + json);
        }
        final GraphGenreEnum genre = context.deserialize(genreElement, GraphGenreEnum.class);
        final Class<? extends Event> eventType = message.has(TARGETS) ? genre.polymerEvent() : genre.unitEvent();
        if (eventType == null) {
            throw new JsonParseException("no event of genre " + genre + " has many targets: " + json);
        }
        return context.deserialize(json, eventType);
    }
}
