package com.weibo.graph.util;

/**
 * Hands out one State per key, creating it on first request.
 */
public interface StateMap {
    /**
     * @return the {@link State} with the desired {@link StateKey}. If {@link State} is not exist yet it will be created atomic once.
     */
    <T> State<T> state(StateKey<T> key);
}
