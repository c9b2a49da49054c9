/*
 * Turns events into JSON text and back through the Gson given at construction, so any type
 * adapters registered on that Gson shape both directions. A null event, message or Type is
 * rejected before Gson runs. The Type decides which class Gson writes or builds.
 */
package com.weibo.graph.stream.messages;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.weibo.graph.stream.events.Event;

import java.lang.reflect.Type;

public class EventMessageDuplexinglizer implements MessageEventSerializer<Event>, MessageEventDeserializer<Event> {
    private Gson gson;

    public EventMessageDuplexinglizer(Gson gson) {
        this.gson = Preconditions.checkNotNull(gson, "gson must not be null");
    }

    @Override
    public String serialize(Event event, Type typeOfEvent) {
        String result = gson.toJson(Preconditions.checkNotNull(event, "event must not be null"), Preconditions.checkNotNull(typeOfEvent, "typeOfEvent must not be null"));
        return result;
    }

    @Override
    public Event deserialize(String message, Type typeOfEvent) {
        Event deserializedEvent = gson.fromJson(Preconditions.checkNotNull(message, "message must not be null"), Preconditions.checkNotNull(typeOfEvent, "typeOfEvent must not be null"));
        return deserializedEvent;
    }
}
