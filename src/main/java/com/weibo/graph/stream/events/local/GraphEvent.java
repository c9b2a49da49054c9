package com.weibo.graph.stream.events.local;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Objects;
import com.weibo.graph.stream.events.Event;
import com.weibo.graph.stream.events.Origin;

/**
 * The events of this graph: an id, what happened, the source user, the origin and the time, all
 * required. Subclasses add the target(s) and their own optional parts. Events are equal when they
 * are of the same class and all these parts are equal; origins are compared by their parts.
 */
public abstract class GraphEvent implements Event {

    private final UUIDLongEventId id;
    private final GraphHappeningEnum action;
    private final SourceUser source;
    private final GraphOrigin origin;
    private final MillisecondsTime time;

    protected GraphEvent(Builder<?, ?> builder) {
        this.id = checkNotNull(builder.id, "id must not be null");
        this.action = checkNotNull(builder.action, "action must not be null");
        this.source = checkNotNull(builder.source, "source must not be null");
        this.origin = checkNotNull(builder.origin, "origin must not be null");
        this.time = checkNotNull(builder.time, "time must not be null");
    }

    public UUIDLongEventId id() {
        return id;
    }

    @Override
    public GraphHappeningEnum action() {
        return action;
    }

    @Override
    public SourceUser source() {
        return source;
    }

    @Override
    public GraphOrigin origin() {
        return origin;
    }

    public MillisecondsTime time() {
        return time;
    }

    public abstract GraphGenreEnum genre();

    /**
     * Whether the parts subclasses add equal those of the other event, which is of this class.
     */
    protected abstract boolean partsEqual(GraphEvent other);

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        GraphEvent that = (GraphEvent) o;
        return id.equals(that.id)
            && action == that.action
            && source.equals(that.source)
            && sameOrigin(origin, that.origin)
            && time.equals(that.time)
            && partsEqual(that);
    }

    private static boolean sameOrigin(Origin a, Origin b) {
        return Objects.equal(a.id(), b.id())
            && Objects.equal(a.source(), b.source())
            && Objects.equal(a.localAddress(), b.localAddress())
            && Objects.equal(a.remoteAddress(), b.remoteAddress());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, action, source, time);
    }

    protected Objects.ToStringHelper toStringHelper() {
        return Objects.toStringHelper(this)
            .add("id", id.id())
            .add("action", action.descriptiveName())
            .add("source", source.userId())
            .add("origin", origin)
            .add("time", time.timestamp());
    }

    /**
     * Setters return the builder of the concrete event, so they chain with its own setters.
     */
    public abstract static class Builder<E extends GraphEvent, B extends Builder<E, B>> {
        private UUIDLongEventId id;
        private GraphHappeningEnum action;
        private SourceUser source;
        private GraphOrigin origin;
        private MillisecondsTime time;

        @SuppressWarnings("unchecked")
        protected final B self() {
            return (B) this;
        }

        public B setId(UUIDLongEventId id) {
            this.id = id;
            return self();
        }

        public B setAction(GraphHappeningEnum action) {
            this.action = action;
            return self();
        }

        public B setSource(SourceUser source) {
            this.source = source;
            return self();
        }

        public B setOrigin(GraphOrigin origin) {
            this.origin = origin;
            return self();
        }

        public B setTime(MillisecondsTime time) {
            this.time = time;
            return self();
        }

        /**
         * @throws NullPointerException if a required part is unset
         */
        public abstract E build();
    }
}
