package com.weibo.graph.stream.events;

/**
 * An event on every pair of many sources and many targets.
 */
public interface CartesianEvent extends Event {
}
