// Stand-in for the maker's com.weibo.api.common.thread.ThreadPoolHelper: runs named tasks on a
// shared pool of daemon threads and waits for a set of them within a time limit. A task is waited
// for no longer than the budget it was submitted with; one that fails is logged.
package com.weibo.api.common.thread;

import cn.galvevio.api.commons.util.ApiLogger;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPoolHelper {

    private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "thread-pool-helper-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    private ThreadPoolHelper() {
    }

    /**
     * Starts the task at once.
     *
     * @param timeoutMillis how long a join waits for it at most.
     */
    public static <T> TraceFuture<T> submit(String name, long timeoutMillis, Callable<T> task) {
        TraceFuture<T> future = new TraceFuture<T>(name, timeoutMillis, task);
        POOL.execute(future);
        return future;
    }

    /**
     * Waits until every future has ended, or the time is up; a TraceFuture no longer than its own
     * budget.
     */
    public static void join(long timeoutMillis, List<? extends Future<?>> futures) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        for (Future<?> future : futures) {
            long until = deadline;
            if (future instanceof TraceFuture) {
                until = Math.min(until, ((TraceFuture<?>) future).getDeadlineNanos());
            }
            try {
                future.get(Math.max(0L, until - System.nanoTime()), TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException e) {
                ApiLogger.warn("task " + future + " failed", e.getCause());
            } catch (TimeoutException e) {
                ApiLogger.warn("task " + future + " timed out");
            }
        }
    }

    public static void join(long timeoutMillis, Future<?>... futures) {
        join(timeoutMillis, Arrays.asList(futures));
    }
}
