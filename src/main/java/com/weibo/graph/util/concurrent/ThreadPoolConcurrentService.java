package com.weibo.graph.util.concurrent;

import cn.galvevio.api.commons.util.ApiLogger;
import com.weibo.graph.util.ThreadPoolWrapper.WeiboThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * {@link ConcurrentService} over a thread pool of its own. Jobs still running at the time limit
 * are cancelled; call {@link #shutdown()} when the service is no longer needed.
 */
public class ThreadPoolConcurrentService implements ConcurrentService {

    private final ThreadPoolExecutor executor;

    public ThreadPoolConcurrentService(int threads, int queueSize) {
        this.executor = new WeiboThreadPool("concurrentService", threads, threads, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(queueSize));
    }

    @Override
    public <T, R> R submit(List<Callable<T>> jobs, TaskResultsMerger<T, R> merger, long timeout, TimeUnit unit)
            throws ConcurrentExecutionException {
        final List<Future<T>> futures = new ArrayList<Future<T>>(jobs.size());
        try {
            for (Callable<T> job : jobs) {
                futures.add(executor.submit(job));
            }
        } catch (RejectedExecutionException e) {
            for (Future<T> future : futures) {
                future.cancel(true);
            }
            throw new ConcurrentExecutionException("jobs rejected by the pool", e);
        }

        final long deadline = System.nanoTime() + unit.toNanos(timeout);
        final List<T> values = new ArrayList<T>(futures.size());
        for (Future<T> future : futures) {
            T value = null;
            try {
                value = future.get(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            } catch (ExecutionException e) {
                ApiLogger.warn("concurrent job failed", e.getCause());
            } catch (TimeoutException e) {
                future.cancel(true);
            } catch (InterruptedException e) {
                future.cancel(true);
                Thread.currentThread().interrupt();
            }
            values.add(value);
        }
        return merger.merge(new TaskResults<T>(values));
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
