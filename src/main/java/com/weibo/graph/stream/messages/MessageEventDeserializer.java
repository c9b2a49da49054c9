package com.weibo.graph.stream.messages;

import java.lang.reflect.Type;

/**
 * Reads an event back from a message string.
 */
public interface MessageEventDeserializer<E> {

    E deserialize(String message, Type typeOfEvent);
}
