/*
 * A follower event on many target users, made only through newBuilder since the constructor is
 * private. It has no parts of its own, so two such events are equal when their shared fields and
 * ordered target ids match.
 */
package com.weibo.graph.stream.events.polymerevents;

import com.google.gson.annotations.JsonAdapter;
import com.weibo.graph.stream.events.local.GraphGenreEnum;
import com.weibo.graph.stream.messages.local.PolymerEventMessageJsonDuplexinglizer;

/**
 * Each of the target users began or stopped following the source user.
 */
@JsonAdapter(PolymerEventMessageJsonDuplexinglizer.class)
public class FollowerPolyEvent extends GraphPolymerEvent {

    public static Builder newBuilder() {
        return new Builder();
    }

    private FollowerPolyEvent(Builder builder) {
        super(builder);
    }

    @Override
    public GraphGenreEnum genre() {
        // Pairs with the FOLLOWER constant, which names this class as its polymer event.
        return GraphGenreEnum.FOLLOWER;
    }

    public static final class Builder extends GraphPolymerEvent.Builder<FollowerPolyEvent, Builder> {
        private Builder() {
        }

        @Override
        public FollowerPolyEvent build() {
            return new FollowerPolyEvent(this);
        }
    }
}
