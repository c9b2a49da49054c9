package com.weibo.graph.util.concurrent;

import java.util.List;

/**
 * A cursor over the results of a batch of jobs, in the order of the jobs: {@link #next()} moves to
 * the next one and {@link #getAsObject()} gives it (null when the job failed or timed out).
 */
public final class TaskResults<T> {

    private final List<T> values;
    private int index = -1;

    TaskResults(List<T> values) {
        this.values = values;
    }

    public boolean next() {
        if (index + 1 < values.size()) {
            index++;
            return true;
        }
        return false;
    }

    public T getAsObject() {
        return values.get(index);
    }
}
