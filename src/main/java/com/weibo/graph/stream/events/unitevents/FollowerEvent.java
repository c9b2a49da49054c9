/*
 * A follower event on one target user with no parts beyond the shared ones and the target, so
 * equality is those fields plus the target value.
 */
package com.weibo.graph.stream.events.unitevents;

import com.weibo.graph.stream.events.local.GraphGenreEnum;
import com.weibo.graph.stream.events.local.TargetUser;

/**
 * The target user began or stopped following the source user.
 */
public class FollowerEvent extends GraphUnitEvent<TargetUser> {

    public static Builder newBuilder() {
        return new Builder();
    }

    private FollowerEvent(Builder builder) {
        super(builder);
    }

    @Override
    public GraphGenreEnum genre() {
        // Matches the FOLLOWER constant, whose unit event is this class.
        return GraphGenreEnum.FOLLOWER;
    }

    public static final class Builder extends GraphUnitEvent.Builder<FollowerEvent, TargetUser, Builder> {
        private Builder() {
        }

        @Override
        public FollowerEvent build() {
            return new FollowerEvent(this);
        }
    }
}
