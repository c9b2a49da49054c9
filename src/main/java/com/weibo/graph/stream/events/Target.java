package com.weibo.graph.stream.events;

/**
 * What an event changes a relation with. {@link #object()} gives the target's value, which
 * implementations narrow (a user id, a circle, a list of circle ids).
 */
public interface Target {

    Object object();

    /** Whether this is a single target. */
    boolean isIndividual();
}
