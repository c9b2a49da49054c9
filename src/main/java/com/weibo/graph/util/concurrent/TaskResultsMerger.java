package com.weibo.graph.util.concurrent;

/**
 * Turns the results of a batch of jobs into one value.
 */
public interface TaskResultsMerger<T, R> {

    R merge(TaskResults<T> results) throws ConcurrentExecutionException;
}
