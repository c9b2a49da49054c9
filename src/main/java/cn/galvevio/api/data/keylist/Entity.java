/*
 * Holds one column name and its value as a read-only map entry; the arrays are kept as passed, not
 * copied.
 */
package cn.galvevio.api.data.keylist;

import java.util.Map;

/**
 * One column of a key-list row with its value.
 */
public class Entity implements Map.Entry<byte[], byte[]> {

    private final byte[] column;
    private final byte[] value;

    public Entity(byte[] column, byte[] value) {
        this.column = column;
        this.value = value;
    }

    @Override
    public byte[] getKey() {
        return column;
    }

    @Override
    public byte[] getValue() {
        return value;
    }

    @Override
    public byte[] setValue(byte[] value) {
        // Entries cannot change: every call throws.
        throw new UnsupportedOperationException("a stored column is not changed in place");
    }
}
