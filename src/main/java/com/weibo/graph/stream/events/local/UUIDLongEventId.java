/*
 * Wraps one long event id in an immutable value made through eventId. It is compared and hashed by
 * the long alone, so two wrappers of the same number are interchangeable as map keys.
 */
package com.weibo.graph.stream.events.local;

import com.google.common.base.Objects;

/**
 * An event id: a unique long, as UuidFactory gives them.
 */
public final class UUIDLongEventId {

    private final long id;

    public static UUIDLongEventId eventId(long id) {
        return new UUIDLongEventId(id);
    }

    private UUIDLongEventId(long id) {
        this.id = id;
    }

    public long id() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof UUIDLongEventId && id == ((UUIDLongEventId) o).id);
    }

    @Override
    public int hashCode() {
        // Folds the high and low halves together, as the platform's own long hash does.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("id", id).toString();
    }
}
