/*
 * A blocking event on one target user that carries an optional list position beside the shared
 * parts. Equality adds that position to the target comparison.
 */
package com.weibo.graph.stream.events.unitevents;

import com.google.common.base.Objects;
import com.weibo.graph.stream.events.local.GraphEvent;
import com.weibo.graph.stream.events.local.GraphGenreEnum;
import com.weibo.graph.stream.events.local.TargetUser;

/**
 * The source user blocked or unblocked the target user.
 */
public class BlockEvent extends GraphUnitEvent<TargetUser> {

    private final Integer position;

    public static Builder newBuilder() {
        return new Builder();
    }

    private BlockEvent(Builder builder) {
        super(builder);
        // Left null when the builder's setPosition was never called.
        this.position = builder.position;
    }

    /**
     * Where the block goes in the list; null on removals.
     */
    public Integer position() {
        return position;
    }

    @Override
    public GraphGenreEnum genre() {
        return GraphGenreEnum.BLOCK;
    }

    @Override
    protected boolean partsEqual(GraphEvent other) {
        // Objects.equal makes two unset positions equal and otherwise compares the boxed values,
        // so position 3 matches 3 but not null.
        return super.partsEqual(other) && Objects.equal(position, ((BlockEvent) other).position);
    }

    @Override
    public String toString() {
        return toStringHelper().add("position", position).toString();
    }

    public static final class Builder extends GraphUnitEvent.Builder<BlockEvent, TargetUser, Builder> {
        private Integer position;

        private Builder() {
        }

        /**
         * Takes a primitive that is boxed on assignment, so through the builder the position can
         * be set to a number but never back to null.
         */
        public Builder setPosition(int position) {
            this.position = position;
            return this;
        }

        @Override
        public BlockEvent build() {
            return new BlockEvent(this);
        }
    }
}
