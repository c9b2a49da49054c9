/*
 * Base of the events on many target users. It adds a required TargetUsers to the parts GraphEvent
 * checks, and its builder layer adds setTargets to the shared setters so concrete builders inherit
 * both. Subclasses extend partsEqual and toStringHelper to append their own parts.
 */
package com.weibo.graph.stream.events.polymerevents;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Objects;
import com.weibo.graph.stream.events.PolymerEvent;
import com.weibo.graph.stream.events.local.GraphEvent;
import com.weibo.graph.stream.events.local.TargetUsers;

import java.util.Arrays;

/**
 * One event on many target users, which share its id, origin and time. Targets are compared by
 * their ids in order.
 */
public abstract class GraphPolymerEvent extends GraphEvent implements PolymerEvent {

    private final TargetUsers targets;

    protected GraphPolymerEvent(Builder<?, ?> builder) {
        super(builder);
        // A builder without targets fails here with a NullPointerException.
        this.targets = checkNotNull(builder.targets, "targets must not be null");
    }

    @Override
    public TargetUsers targets() {
        return targets;
    }

    @Override
    protected boolean partsEqual(GraphEvent other) {
        // Compares ids position by position, so targets [1, 2] and [2, 1] make different events.
        // hashCode leaves the targets out, and equal events still agree on every field it hashes.
        return Arrays.equals(targets.object().toArray(), ((GraphPolymerEvent) other).targets.object().toArray());
    }

    @Override
    protected Objects.ToStringHelper toStringHelper() {
        return super.toStringHelper().add("targets", targets);
    }

    @Override
    public String toString() {
        return toStringHelper().toString();
    }

    public abstract static class Builder<E extends GraphPolymerEvent, B extends Builder<E, B>>
            extends GraphEvent.Builder<E, B> {
        private TargetUsers targets;

        public B setTargets(TargetUsers targets) {
            this.targets = targets;
            return self();
        }
    }
}
