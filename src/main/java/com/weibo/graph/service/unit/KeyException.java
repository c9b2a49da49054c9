/*
 * Checked exception for keys that cannot be resolved, whose four constructors pass the message and
 * cause straight to Exception.
 */
package com.weibo.graph.service.unit;

/**
 * A key that cannot be resolved.
 */
public class KeyException extends Exception {

    private static final long serialVersionUID = 4392707421871327145L;

    public KeyException() {
    }

    public KeyException(String message) {
        super(message);
    }

    public KeyException(Throwable cause) {
        super(cause);
    }

    public KeyException(String message, Throwable cause) {
        super(message, cause);
    }
}
