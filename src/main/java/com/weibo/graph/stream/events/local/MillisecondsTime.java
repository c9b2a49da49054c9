/*
 * Holds one instant as a long count of milliseconds since the epoch. Instances are made only
 * through the static factories, because the constructor is private. Equality and hashing go by
 * that count alone, so two events built from the same clock reading compare equal.
 */
package com.weibo.graph.stream.events.local;

import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * A point in time in milliseconds since the epoch.
 */
public class MillisecondsTime implements Serializable {

    private static final long serialVersionUID = -4404755357389458452L;

    private final long timestamp;

    public static MillisecondsTime time(long milliseconds) {
        return new MillisecondsTime(milliseconds);
    }

    public static MillisecondsTime current() {
        return new MillisecondsTime(System.currentTimeMillis());
    }

    /**
     * A time given in seconds, e.g. 1400000000 becomes 1400000000000 ms.
     */
    public static MillisecondsTime convertAndTimeSeconds(long seconds) {
        return new MillisecondsTime(seconds * 1000L);
    }

    private MillisecondsTime(long timestamp) {
        this.timestamp = timestamp;
    }

    public long timestamp() {
        return timestamp;
    }

    /**
     * Whole seconds, the milliseconds cut off.
     */
    public Long seconds() {
        // Integer division truncates toward zero: 1400000000999 gives 1400000000, and -1500 gives
        // -1.
        return timestamp / 1000L;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof MillisecondsTime && timestamp == ((MillisecondsTime) o).timestamp);
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, so equal timestamps always hash alike; a
        // timestamp of 5 hashes to 5.
        return (int) (timestamp ^ (timestamp >>> 32));
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("timestamp", timestamp).toString();
    }
}
