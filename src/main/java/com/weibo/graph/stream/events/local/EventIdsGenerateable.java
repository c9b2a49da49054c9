package com.weibo.graph.stream.events.local;

/**
 * Gives a new event id on each call.
 */
public interface EventIdsGenerateable<E> {

    E nextEventId();
}
