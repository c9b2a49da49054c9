package com.weibo.graph.stream.messages;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.weibo.graph.stream.events.Event;

import java.lang.reflect.Type;

/**
 * Converts events to and from Gson trees. The caller's Type decides which class Gson builds on
 * deserialize: the concrete event class, or Event, whose reader picks the class by the genre the
 * message carries.
 */
public class EventJsonElementDuplexinglizer implements MessageSerializer<Event, JsonElement>, MessageDeserializer<JsonElement, Event> {
    private Gson gson;

    public EventJsonElementDuplexinglizer(Gson gson) {
        this.gson = Preconditions.checkNotNull(gson, "gson must not be null");
    }

    /**
     * A null event or type fails fast with NullPointerException before Gson is called.
     */
    public JsonElement serialize(Event event, Type typeOfEvent) {
        JsonElement jsonEvent = gson.toJsonTree(Preconditions.checkNotNull(event, "event must not be null"), Preconditions.checkNotNull(typeOfEvent, "typeOfEvent must not be null"));
        return jsonEvent;
    }

    /**
     * Both arguments are null-checked first; the result is whatever Gson builds for typeOfEvent.
     */
    public Event deserialize(JsonElement event, Type typeOfEvent) {
        Event deserializedEvent = gson.fromJson(Preconditions.checkNotNull(event, "event must not be null"), Preconditions.checkNotNull(typeOfEvent, "typeOfEvent must not be null"));
        return deserializedEvent;
    }
}
