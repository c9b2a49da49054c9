/*
 * A following event on many target users that also carries an optional noticing flag. The builder
 * gathers the shared fields, the targets and the flag, and the constructor copies the flag after
 * the parent constructors check the required parts. Equality adds the flag to the parent's target
 * comparison.
 */
package com.weibo.graph.stream.events.polymerevents;

import com.google.common.base.Objects;
import com.google.gson.annotations.JsonAdapter;
import com.weibo.graph.stream.events.local.GraphEvent;
import com.weibo.graph.stream.events.local.GraphGenreEnum;
import com.weibo.graph.stream.messages.local.PolymerEventMessageJsonDuplexinglizer;

/**
 * The source user began or stopped following each of the target users.
 */
@JsonAdapter(PolymerEventMessageJsonDuplexinglizer.class)
public class FollowingPolyEvent extends GraphPolymerEvent {

    private final Boolean noticing;

    public static Builder newBuilder() {
        return new Builder();
    }

    private FollowingPolyEvent(Builder builder) {
        super(builder);
        // The flag is not null-checked, so a builder that never called setNoticing yields an event
        // whose flag is null.
        this.noticing = builder.noticing;
    }

    /**
     * Whether the targets are told of the new following; null on removals.
     */
    public Boolean noticing() {
        return noticing;
    }

    @Override
    public GraphGenreEnum genre() {
        return GraphGenreEnum.FOLLOWING;
    }

    @Override
    protected boolean partsEqual(GraphEvent other) {
        // The cast holds because GraphEvent.equals has already required both events to be of the
        // same class; Objects.equal lets two null flags match, while true and null differ.
        return super.partsEqual(other) && Objects.equal(noticing, ((FollowingPolyEvent) other).noticing);
    }

    @Override
    public String toString() {
        return toStringHelper().add("noticing", noticing).toString();
    }

    public static final class Builder extends GraphPolymerEvent.Builder<FollowingPolyEvent, Builder> {
        private Boolean noticing;

        private Builder() {
        }

        public Builder setNoticing(Boolean noticing) {
            this.noticing = noticing;
            return this;
        }

        @Override
        public FollowingPolyEvent build() {
            return new FollowingPolyEvent(this);
        }
    }
}
