package com.weibo.graph.stream.messages;

import java.lang.reflect.Type;

/**
 * Reads an O back from its message form I. Implementations write one of the two forms; the typed
 * form hands on to the untyped one, and the untyped form, having no type to read as, is supported
 * only where an implementation writes it.
 */
public interface MessageDeserializer<I, O> {

    default O deserialize(I input) {
        throw new UnsupportedOperationException(getClass().getName() + " needs the type to read as");
    }

    /**
     * Reads input as the given type.
     */
    default O deserialize(I input, Type typeOfOutput) {
        return deserialize(input);
    }
}
