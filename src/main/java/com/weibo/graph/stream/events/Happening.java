package com.weibo.graph.stream.events;

/**
 * What happened to a relation.
 */
public interface Happening {

    /** The code of this happening. */
    int value();

    /** The name of this happening in messages. */
    String descriptiveName();

    boolean isInsertion();

    boolean isModification();

    boolean isDeletion();

    /** A happening that is none of insertion, modification and deletion. */
    boolean isUserDefined();
}
