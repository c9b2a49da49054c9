/*
 * Key exception carrying the string key that failed to parse. Every constructor rejects a null
 * key, so building one from a null key throws NullPointerException instead.
 */
package com.weibo.graph.service.unit;

import static com.google.common.base.Preconditions.checkNotNull;

public class MalformatStringKey extends KeyException {

    private static final long serialVersionUID = -8906452561546987246L;
    private final String key;

    public MalformatStringKey(String key) {
        this.key = checkNotNull(key, "String key must not be null");
    }

    public MalformatStringKey(String message, String key) {
        super(message);
        this.key = checkNotNull(key, "String key must not be null");
    }

    public MalformatStringKey(Throwable cause, String key) {
        super(cause);
        this.key = checkNotNull(key, "String key must not be null");
    }

    public MalformatStringKey(String message, Throwable cause, String key) {
        super(message, cause);
        this.key = checkNotNull(key, "String key must not be null");
    }

    /**
     * Returns the exact key given at construction, never null.
     */
    public final String stringKeyCausedException() {
        return this.key;
    }
}
