/*
 * A following event on one target user that carries an optional noticing flag. The builder gathers
 * the shared parts, the target and the flag, and the parent constructors check the required ones.
 * Equality adds the flag to the target comparison.
 */
package com.weibo.graph.stream.events.unitevents;

import com.google.common.base.Objects;
import com.weibo.graph.stream.events.local.GraphEvent;
import com.weibo.graph.stream.events.local.GraphGenreEnum;
import com.weibo.graph.stream.events.local.TargetUser;

/**
 * The source user began or stopped following the target user.
 */
public class FollowingEvent extends GraphUnitEvent<TargetUser> {

    private final Boolean noticing;

    public static Builder newBuilder() {
        return new Builder();
    }

    private FollowingEvent(Builder builder) {
        super(builder);
        // No null check here, since removals leave the flag null.
        this.noticing = builder.noticing;
    }

    /**
     * Whether the target is told of a new following; null on removals.
     */
    public Boolean noticing() {
        return noticing;
    }

    @Override
    public GraphGenreEnum genre() {
        return GraphGenreEnum.FOLLOWING;
    }

    @Override
    protected boolean partsEqual(GraphEvent other) {
        // The cast is sound because GraphEvent.equals already required the same class;
        // Objects.equal lets two null flags match, while true and null differ.
        return super.partsEqual(other) && Objects.equal(noticing, ((FollowingEvent) other).noticing);
    }

    @Override
    public String toString() {
        return toStringHelper().add("noticing", noticing).toString();
    }

    public static final class Builder extends GraphUnitEvent.Builder<FollowingEvent, TargetUser, Builder> {
        private Boolean noticing;

        private Builder() {
        }

        /**
         * Returns the concrete builder, so it chains before or after the inherited setters in any
         * order.
         */
        public Builder setNoticing(Boolean noticing) {
            this.noticing = noticing;
            return this;
        }

        @Override
        public FollowingEvent build() {
            return new FollowingEvent(this);
        }
    }
}
