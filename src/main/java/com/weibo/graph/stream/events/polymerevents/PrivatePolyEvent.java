/*
 * A secret-following event on many target users, created only via newBuilder as the constructor is
 * private. It has no parts of its own, so it equals another such event when the shared fields and
 * ordered targets match.
 */
package com.weibo.graph.stream.events.polymerevents;

import com.google.gson.annotations.JsonAdapter;
import com.weibo.graph.stream.events.local.GraphGenreEnum;
import com.weibo.graph.stream.messages.local.PolymerEventMessageJsonDuplexinglizer;

/**
 * The source user began or stopped following each of the target users in secret.
 */
@JsonAdapter(PolymerEventMessageJsonDuplexinglizer.class)
public class PrivatePolyEvent extends GraphPolymerEvent {

    public static Builder newBuilder() {
        return new Builder();
    }

    private PrivatePolyEvent(Builder builder) {
        super(builder);
    }

    @Override
    public GraphGenreEnum genre() {
        // Matches the PRIVATE constant, which names this class as its polymer event.
        return GraphGenreEnum.PRIVATE;
    }

    public static final class Builder extends GraphPolymerEvent.Builder<PrivatePolyEvent, Builder> {
        private Builder() {
        }

        @Override
        public PrivatePolyEvent build() {
            return new PrivatePolyEvent(this);
        }
    }
}
