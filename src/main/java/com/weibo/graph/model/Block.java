package com.weibo.graph.model;

import static com.google.common.base.Preconditions.checkNotNull;

import com.weibo.graph.stream.events.local.MillisecondsTime;

import javax.annotation.Nullable;

/**
 * A block: the source user blocked the target user.
 */
public class Block extends Relation {

    private static final long serialVersionUID = 8825170941640453105L;

    public static Block blockFor(IdUser source, IdUser target, MillisecondsTime time) {
        return new Block(source, target, checkNotNull(time, "time must not be null"));
    }

    /**
     * Key-only item (time null), used as a lookup probe or for removal.
     */
    public static Block blockItem(IdUser source, IdUser target) {
        return new Block(source, target, null);
    }

    private Block(IdUser source, IdUser target, @Nullable MillisecondsTime time) {
        super(source, target, time);
    }
}
