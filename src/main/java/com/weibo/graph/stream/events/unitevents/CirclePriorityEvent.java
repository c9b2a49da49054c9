/*
 * An event whose single target is an OrderedCircles value holding the new order. It adds no parts,
 * and equality uses the inherited sameTarget check on that target.
 */
package com.weibo.graph.stream.events.unitevents;

import com.weibo.graph.model.OrderedCircles;
import com.weibo.graph.stream.events.local.GraphGenreEnum;

/**
 * The source user put its circles in a new order.
 */
public class CirclePriorityEvent extends GraphUnitEvent<OrderedCircles> {

    public static Builder newBuilder() {
        return new Builder();
    }

    private CirclePriorityEvent(Builder builder) {
        super(builder);
    }

    @Override
    public GraphGenreEnum genre() {
        // Matches the CIRCLE_PRIORITY constant, which has no polymer event.
        return GraphGenreEnum.CIRCLE_PRIORITY;
    }

    public static final class Builder extends GraphUnitEvent.Builder<CirclePriorityEvent, OrderedCircles, Builder> {
        private Builder() {
        }

        @Override
        public CirclePriorityEvent build() {
            return new CirclePriorityEvent(this);
        }
    }
}
