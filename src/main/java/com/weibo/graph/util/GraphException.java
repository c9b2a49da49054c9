package com.weibo.graph.util;

/**
 * Unchecked failure of the graph layer, keeping its cause.
 */
public class GraphException extends RuntimeException {

    private static final long serialVersionUID = 4412907319528146270L;

    public GraphException(String message, Throwable cause) {
        super(message, cause);
    }
}
