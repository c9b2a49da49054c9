/*
 * An event whose single target is a Circle of the source user. It inherits the target comparison,
 * so two such events match only when every compared circle field matches.
 */
package com.weibo.graph.stream.events.unitevents;

import com.weibo.graph.model.Circle;
import com.weibo.graph.stream.events.local.GraphGenreEnum;

/**
 * A circle of the source user was changed.
 */
public class CircleEvent extends GraphUnitEvent<Circle> {

    public static Builder newBuilder() {
        return new Builder();
    }

    private CircleEvent(Builder builder) {
        super(builder);
    }

    @Override
    public GraphGenreEnum genre() {
        return GraphGenreEnum.CIRCLE;
    }

    public static final class Builder extends GraphUnitEvent.Builder<CircleEvent, Circle, Builder> {
        private Builder() {
        }

        @Override
        public CircleEvent build() {
            return new CircleEvent(this);
        }
    }
}
