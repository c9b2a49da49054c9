package com.weibo.graph.stream.events;

/**
 * One event on many targets, which share its id, origin and time.
 */
public interface PolymerEvent extends Event {

    Targets targets();
}
