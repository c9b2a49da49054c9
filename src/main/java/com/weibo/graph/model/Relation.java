package com.weibo.graph.model;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Objects;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * A relation set by the source user on the target user at a time. The time is null in lookup
 * items. Relations of one kind are equal when source and target are equal; the time is not
 * compared, so one target is found once in a list of its source, whatever the time.
 */
public abstract class Relation implements Serializable {

    private static final long serialVersionUID = -2591373049436214823L;

    private final IdUser source;
    private final IdUser target;
    private final MillisecondsTime time;

    protected Relation(IdUser source, IdUser target, @Nullable MillisecondsTime time) {
        this.source = checkNotNull(source, "source must not be null");
        this.target = checkNotNull(target, "target must not be null");
        this.time = time;
    }

    public IdUser source() {
        return source;
    }

    public IdUser target() {
        return target;
    }

    @Nullable
    public MillisecondsTime time() {
        return time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Relation that = (Relation) o;
        return source.equals(that.source) && target.equals(that.target);
    }

    @Override
    public int hashCode() {
        return 31 * source.hashCode() + target.hashCode();
    }

    protected Objects.ToStringHelper toStringHelper() {
        return Objects.toStringHelper(this)
            .add("source", source.userId())
            .add("target", target.userId())
            .add("time", time);
    }

    @Override
    public String toString() {
        return toStringHelper().toString();
    }
}
