/*
 * Event about one target user whose genre is always PRIVATE; the only way to create one is
 * newBuilder() then build(), since the constructor is private and copies its fields from the
 * GraphUnitEvent builder.
 */
package com.weibo.graph.stream.events.unitevents;

import com.weibo.graph.stream.events.local.GraphGenreEnum;
import com.weibo.graph.stream.events.local.TargetUser;

/**
 * The source user began or stopped following the target user in secret.
 */
public class PrivateEvent extends GraphUnitEvent<TargetUser> {

    public static Builder newBuilder() {
        return new Builder();
    }

    private PrivateEvent(Builder builder) {
        super(builder);
    }

    @Override
    public GraphGenreEnum genre() {
        return GraphGenreEnum.PRIVATE;
    }

    public static final class Builder extends GraphUnitEvent.Builder<PrivateEvent, TargetUser, Builder> {
        private Builder() {
        }

        @Override
        public PrivateEvent build() {
            // Passes this builder to the superclass constructor, which takes every field value
            // from it.
            return new PrivateEvent(this);
        }
    }
}
