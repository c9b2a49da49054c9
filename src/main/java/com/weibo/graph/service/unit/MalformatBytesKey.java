/*
 * Key exception carrying the byte key that failed to parse; every constructor rejects a null key
 * with NullPointerException.
 */
package com.weibo.graph.service.unit;

import static com.google.common.base.Preconditions.checkNotNull;

public class MalformatBytesKey extends KeyException {

    private static final long serialVersionUID = 1873979894669062740L;
    private final byte[] key;

    public MalformatBytesKey(byte[] key) {
        this.key = checkNotNull(key, "byte[] key must not be null");
    }

    public MalformatBytesKey(String message, byte[] key) {
        super(message);
        this.key = checkNotNull(key, "byte[] key must not be null");
    }

    public MalformatBytesKey(Throwable cause, byte[] key) {
        super(cause);
        this.key = checkNotNull(key, "byte[] key must not be null");
    }

    public MalformatBytesKey(String message, Throwable cause, byte[] key) {
        super(message, cause);
        this.key = checkNotNull(key, "byte[] key must not be null");
    }

    /**
     * Returns the stored array itself, the same one passed to the constructor, so changes to it
     * show through the exception.
     */
    public final byte[] bytesKeyCausedException() {
        return this.key;
    }
}
