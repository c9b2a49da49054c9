/*
 * Event about one target user whose genre is always MASK; instances can only be made through
 * newBuilder() and build(), because the constructor is private and takes the Builder whose setters
 * come from GraphUnitEvent.
 */
package com.weibo.graph.stream.events.unitevents;

import com.weibo.graph.stream.events.local.GraphGenreEnum;
import com.weibo.graph.stream.events.local.TargetUser;

/**
 * The source user muted or unmuted the target user.
 */
public class MaskEvent extends GraphUnitEvent<TargetUser> {

    public static Builder newBuilder() {
        return new Builder();
    }

    private MaskEvent(Builder builder) {
        super(builder);
    }

    @Override
    public GraphGenreEnum genre() {
        return GraphGenreEnum.MASK;
    }

    public static final class Builder extends GraphUnitEvent.Builder<MaskEvent, TargetUser, Builder> {
        private Builder() {
        }

        @Override
        public MaskEvent build() {
            // The builder is passed whole to the superclass, which reads the values set on it.
            return new MaskEvent(this);
        }
    }
}
