/*
 * Holds the blocks one source user has set; the private constructor leaves the static factories,
 * each rejecting a null source, as the only way to build one.
 */
package com.weibo.graph.model;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Blocks of one source user.
 */
public class Blocks extends Relations<Block> {

    private static final long serialVersionUID = 2330873478960215543L;

    public static Blocks forSource(IdUser source) {
        return new Blocks(checkNotNull(source, "source must not be null"), 10);
    }

    public static Blocks forSource(IdUser source, int initialCapacity) {
        return new Blocks(checkNotNull(source, "source must not be null"), initialCapacity);
    }

    /**
     * Capacity 0 rather than the default 10, for a source with no blocks.
     */
    public static Blocks emptyBlocksForSource(IdUser source) {
        return new Blocks(checkNotNull(source, "source must not be null"), 0);
    }

    private Blocks(IdUser source, int initialCapacity) {
        super(source, initialCapacity);
    }
}
