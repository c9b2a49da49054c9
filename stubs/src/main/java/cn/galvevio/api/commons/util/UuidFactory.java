// Stand-in for the maker's cn.galvevio.api.commons.util.UuidFactory: unique, rising long ids.
package cn.galvevio.api.commons.util;

import java.util.concurrent.atomic.AtomicLong;

public class UuidFactory {

    /**
     * Milliseconds in the high bits, a 22-bit sequence in the low bits.
     */
    private static final int SEQUENCE_BITS = 22;

    private final AtomicLong last = new AtomicLong();

    public long nextId() {
        while (true) {
            long previous = last.get();
            long candidate = System.currentTimeMillis() << SEQUENCE_BITS;
            long next = candidate > previous ? candidate : previous + 1;
            if (last.compareAndSet(previous, next)) {
                return next;
            }
        }
    }
}
