package com.weibo.graph.stream.events;

/**
 * An event on one target.
 */
public interface UnitEvent extends Event {

    Target target();
}
