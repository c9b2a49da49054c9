/*
 * Event about one target user whose genre is always INTIMATE; the private constructor accepts only
 * the nested Builder, so instances come from newBuilder() followed by build(), and every field is
 * filled in through the GraphUnitEvent builder chain.
 */
package com.weibo.graph.stream.events.unitevents;

import com.weibo.graph.stream.events.local.GraphGenreEnum;
import com.weibo.graph.stream.events.local.TargetUser;

/**
 * The intimacy of the source user with the target user changed.
 */
public class IntimateEvent extends GraphUnitEvent<TargetUser> {

    public static Builder newBuilder() {
        return new Builder();
    }

    private IntimateEvent(Builder builder) {
        super(builder);
    }

    @Override
    public GraphGenreEnum genre() {
        return GraphGenreEnum.INTIMATE;
    }

    public static final class Builder extends GraphUnitEvent.Builder<IntimateEvent, TargetUser, Builder> {
        private Builder() {
        }

        @Override
        public IntimateEvent build() {
            // Hands this builder to the superclass constructor, which copies what was set on it
            // into the new event.
            return new IntimateEvent(this);
        }
    }
}
