package com.weibo.graph.util.concurrent;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Runs a batch of jobs in parallel and merges what they give within a time limit.
 */
public interface ConcurrentService {

    /**
     * Runs the jobs, waits at most the timeout for all of them together and hands their results,
     * in the order of the jobs, to the merger. A job that failed or did not finish in time gives
     * null.
     */
    <T, R> R submit(List<Callable<T>> jobs, TaskResultsMerger<T, R> merger, long timeout, TimeUnit unit)
            throws ConcurrentExecutionException;
}
