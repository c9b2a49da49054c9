package com.weibo.graph.stream.events.unitevents;

import com.weibo.graph.model.Circle;
import com.weibo.graph.stream.events.local.GraphEvent;
import com.weibo.graph.stream.events.local.GraphGenreEnum;
import com.weibo.graph.stream.events.local.TargetUser;

/**
 * The target user was put into or taken out of a circle of the source user.
 */
public class CircleMemberEvent extends GraphUnitEvent<TargetUser> {

    private final Circle circle;

    public static Builder newBuilder() {
        return new Builder();
    }

    private CircleMemberEvent(Builder builder) {
        super(builder);
        this.circle = builder.circle;
    }

    /**
     * The circle; null when the target leaves any circle it may be in.
     */
    public Circle circle() {
        return circle;
    }

    @Override
    public GraphGenreEnum genre() {
        return GraphGenreEnum.CIRCLE_MEMBER;
    }

    @Override
    protected boolean partsEqual(GraphEvent other) {
        return super.partsEqual(other) && sameTarget(circle, ((CircleMemberEvent) other).circle);
    }

    @Override
    public String toString() {
        return toStringHelper().add("circle", circle).toString();
    }

    public static final class Builder extends GraphUnitEvent.Builder<CircleMemberEvent, TargetUser, Builder> {
        private Circle circle;

        private Builder() {
        }

        public Builder setCircle(Circle circle) {
            this.circle = circle;
            return this;
        }

        @Override
        public CircleMemberEvent build() {
            return new CircleMemberEvent(this);
        }
    }
}
