/*
 * A blocking event on many target users, built only through newBuilder because the constructor is
 * private. It adds no parts of its own, so equality rests on the shared fields and the targets in
 * order.
 */
package com.weibo.graph.stream.events.polymerevents;

import com.google.gson.annotations.JsonAdapter;
import com.weibo.graph.stream.events.local.GraphGenreEnum;
import com.weibo.graph.stream.messages.local.PolymerEventMessageJsonDuplexinglizer;

/**
 * The source user blocked or unblocked each of the target users.
 */
@JsonAdapter(PolymerEventMessageJsonDuplexinglizer.class)
public class BlockPolyEvent extends GraphPolymerEvent {

    public static Builder newBuilder() {
        return new Builder();
    }

    private BlockPolyEvent(Builder builder) {
        super(builder);
    }

    @Override
    public GraphGenreEnum genre() {
        // Must match the BLOCK constant, whose polymer event class is this one.
        return GraphGenreEnum.BLOCK;
    }

    public static final class Builder extends GraphPolymerEvent.Builder<BlockPolyEvent, Builder> {
        private Builder() {
        }

        @Override
        public BlockPolyEvent build() {
            return new BlockPolyEvent(this);
        }
    }
}
