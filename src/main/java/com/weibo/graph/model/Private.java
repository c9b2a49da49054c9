package com.weibo.graph.model;

import static com.google.common.base.Preconditions.checkNotNull;

import com.weibo.graph.stream.events.local.MillisecondsTime;

import javax.annotation.Nullable;

/**
 * A secret follow: the source user follows the target user in secret.
 */
public class Private extends Relation {

    private static final long serialVersionUID = 3318064733204931261L;

    public static Private privateFor(IdUser source, IdUser target, MillisecondsTime time) {
        return new Private(source, target, checkNotNull(time, "time must not be null"));
    }

    /**
     * Key-only item (time null), used as a lookup probe or for removal.
     */
    public static Private privateItem(IdUser source, IdUser target) {
        return new Private(source, target, null);
    }

    private Private(IdUser source, IdUser target, @Nullable MillisecondsTime time) {
        super(source, target, time);
    }
}
