package com.weibo.graph.stream.messages;

import java.lang.reflect.Type;

/**
 * Turns an I into its message form O. Implementations write one of the two forms; each form hands
 * on to the other, so the form not written works as well.
 */
public interface MessageSerializer<I, O> {

    /**
     * Writes input as its runtime class.
     */
    default O serialize(I input) {
        return serialize(input, input.getClass());
    }

    /**
     * Writes input as the given type.
     */
    default O serialize(I input, Type typeOfInput) {
        return serialize(input);
    }
}
