/*
 * Holds the secret follows one source user has made; the private constructor leaves the static
 * factories, each rejecting a null source, as the only way to build one.
 */
package com.weibo.graph.model;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Privates of one source user.
 */
public class Privates extends Relations<Private> {

    private static final long serialVersionUID = -6095263611183582722L;

    public static Privates forSource(IdUser source) {
        return new Privates(checkNotNull(source, "source must not be null"), 10);
    }

    public static Privates forSource(IdUser source, int initialCapacity) {
        return new Privates(checkNotNull(source, "source must not be null"), initialCapacity);
    }

    /**
     * Capacity 0 rather than the default 10, for a source with no secret follows.
     */
    public static Privates emptyPrivatesForSource(IdUser source) {
        return new Privates(checkNotNull(source, "source must not be null"), 0);
    }

    private Privates(IdUser source, int initialCapacity) {
        super(source, initialCapacity);
    }
}
