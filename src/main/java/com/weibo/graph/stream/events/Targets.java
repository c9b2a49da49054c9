package com.weibo.graph.stream.events;

import com.weibo.graph.util.LongArray;

import java.util.List;

/**
 * Many user targets of one event.
 */
public interface Targets extends Target {

    @Override
    LongArray object();

    /** The targets one by one, each as a single target. */
    List<? extends Target> convertToIndividualsFromSameOrigin();

    int size();
}
