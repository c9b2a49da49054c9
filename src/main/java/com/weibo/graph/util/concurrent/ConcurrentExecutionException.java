package com.weibo.graph.util.concurrent;

/**
 * A batch of jobs could not be run or merged.
 */
public class ConcurrentExecutionException extends RuntimeException {

    private static final long serialVersionUID = -2954046640113436285L;

    public ConcurrentExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
