/*
 * Holds the followers of one source user; the private constructor leaves the static factories,
 * each rejecting a null source, as the only way to build one.
 */
package com.weibo.graph.model;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Followers of one source user.
 */
public class Followers extends Relations<Follower> {

    private static final long serialVersionUID = 5418837330657047270L;

    public static Followers forSource(IdUser source) {
        return new Followers(checkNotNull(source, "source must not be null"), 10);
    }

    public static Followers forSource(IdUser source, int initialCapacity) {
        return new Followers(checkNotNull(source, "source must not be null"), initialCapacity);
    }

    /**
     * Capacity 0 rather than the default 10, for a source with no followers.
     */
    public static Followers emptyFollowersForSource(IdUser source) {
        return new Followers(checkNotNull(source, "source must not be null"), 0);
    }

    private Followers(IdUser source, int initialCapacity) {
        super(source, initialCapacity);
    }
}
