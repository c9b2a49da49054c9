// Stand-in for the maker's com.weibo.api.common.thread.TraceFuture: the future of a task that
// ThreadPoolHelper runs, with the time budget it was given.
package com.weibo.api.common.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TraceFuture<T> extends FutureTask<T> {

    private final String name;
    private final long deadlineNanos;

    TraceFuture(String name, long timeoutMillis, Callable<T> task) {
        super(task);
        this.name = name;
        this.deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
    }

    long getDeadlineNanos() {
        return deadlineNanos;
    }

    /**
     * @return true when the task has ended with a value (not failed, not cancelled).
     */
    public boolean hasResult() {
        if (!isDone() || isCancelled()) {
            return false;
        }
        try {
            get();
            return true;
        } catch (ExecutionException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * @return the task's value, or null when it has none (yet).
     */
    public T getResult() {
        if (!hasResult()) {
            return null;
        }
        try {
            return get(0, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException | TimeoutException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "TraceFuture[" + name + "]";
    }
}
