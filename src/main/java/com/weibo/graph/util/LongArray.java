package com.weibo.graph.util;

import com.carrotsearch.hppc.LongArrayList;

/**
 * A growable array of primitive longs (hppc's {@link LongArrayList}); the constructors copy.
 */
public class LongArray extends LongArrayList {

    public LongArray(int expectedElements) {
        super(expectedElements);
    }

    public LongArray(long[] values) {
        super(values.length);
        add(values);
    }

    public LongArray(LongArray other) {
        super(other);
    }
}
