package com.weibo.graph.stream.events;

/**
 * Whose relation an event changes.
 */
public interface Source {

    Object object();

    boolean isIndividual();
}
