package com.weibo.graph.stream.messages;

import java.lang.reflect.Type;

/**
 * Writes an event as a message string.
 */
public interface MessageEventSerializer<E> {

    /**
     * @param typeOfEvent the type to write the event as: its own class, or a super type with a
     *                    registered writer
     */
    String serialize(E event, Type typeOfEvent);
}
