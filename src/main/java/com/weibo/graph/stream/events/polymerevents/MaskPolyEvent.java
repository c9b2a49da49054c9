/*
 * A mute event on many target users, created only via newBuilder because the constructor is
 * private. It has no extra parts, so equality rests on the shared fields and the targets in order.
 */
package com.weibo.graph.stream.events.polymerevents;

import com.google.gson.annotations.JsonAdapter;
import com.weibo.graph.stream.events.local.GraphGenreEnum;
import com.weibo.graph.stream.messages.local.PolymerEventMessageJsonDuplexinglizer;

/**
 * The source user muted or unmuted each of the target users.
 */
@JsonAdapter(PolymerEventMessageJsonDuplexinglizer.class)
public class MaskPolyEvent extends GraphPolymerEvent {

    public static Builder newBuilder() {
        return new Builder();
    }

    private MaskPolyEvent(Builder builder) {
        super(builder);
    }

    @Override
    public GraphGenreEnum genre() {
        // Matches the MASK constant, which lists this class as its polymer event.
        return GraphGenreEnum.MASK;
    }

    public static final class Builder extends GraphPolymerEvent.Builder<MaskPolyEvent, Builder> {
        private Builder() {
        }

        @Override
        public MaskPolyEvent build() {
            return new MaskPolyEvent(this);
        }
    }
}
