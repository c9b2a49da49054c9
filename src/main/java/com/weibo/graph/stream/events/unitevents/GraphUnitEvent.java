/*
 * Base of the events on one target, typed by the target kind T. It adds a required target to the
 * parts GraphEvent checks, and its builder layer adds setTarget so concrete builders chain it with
 * the shared setters. The static sameTarget compares targets and also serves subclasses for their
 * own target-typed parts.
 */
package com.weibo.graph.stream.events.unitevents;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Objects;
import com.weibo.graph.model.Circle;
import com.weibo.graph.stream.events.Target;
import com.weibo.graph.stream.events.UnitEvent;
import com.weibo.graph.stream.events.local.GraphEvent;

/**
 * An event on one target. Targets are compared by their values; circles by all their fields.
 */
public abstract class GraphUnitEvent<T extends Target> extends GraphEvent implements UnitEvent {

    private final T target;

    protected GraphUnitEvent(Builder<?, T, ?> builder) {
        super(builder);
        // A builder without a target fails here, so the target is never null in partsEqual.
        this.target = checkNotNull(builder.target, "target must not be null");
    }

    @Override
    public T target() {
        return target;
    }

    @Override
    protected boolean partsEqual(GraphEvent other) {
        return sameTarget(target, ((GraphUnitEvent<?>) other).target);
    }

    protected static boolean sameTarget(Target a, Target b) {
        if (a == null || b == null) {
            // Two nulls match, and a null never matches a non-null value; this serves optional
            // subclass parts such as a circle.
            return a == b;
        }
        // Two circles are compared field by field rather than by object(); any other pair, a
        // circle against a non-circle included, falls to the object() comparison below.
        if (a instanceof Circle && b instanceof Circle) {
            Circle x = (Circle) a;
            Circle y = (Circle) b;
            return Objects.equal(x.id(), y.id())
                && Objects.equal(x.proprietor(), y.proprietor())
                && Objects.equal(x.name(), y.name())
                && x.visibility() == y.visibility()
                && Objects.equal(x.blurb(), y.blurb())
                && Objects.equal(x.cover(), y.cover())
                && Objects.equal(x.createAt(), y.createAt());
        }
        return Objects.equal(a.object(), b.object());
    }

    @Override
    protected Objects.ToStringHelper toStringHelper() {
        return super.toStringHelper().add("target", target);
    }

    @Override
    public String toString() {
        return toStringHelper().toString();
    }

    public abstract static class Builder<E extends GraphUnitEvent<T>, T extends Target, B extends Builder<E, T, B>>
            extends GraphEvent.Builder<E, B> {
        private T target;

        public B setTarget(T target) {
            this.target = target;
            return self();
        }
    }
}
