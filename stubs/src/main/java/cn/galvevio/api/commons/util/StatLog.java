// Stand-in for the maker's cn.galvevio.api.commons.util.StatLog: the named counters and thread
// pools its statistics log reports, kept in memory.
package cn.galvevio.api.commons.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

public final class StatLog {

    private static final Map<String, AtomicLong> VARS = new ConcurrentHashMap<String, AtomicLong>();
    private static final Map<String, ThreadPoolExecutor> EXECUTORS = new ConcurrentHashMap<String, ThreadPoolExecutor>();

    private StatLog() {
    }

    public static void registerVar(String name) {
        counter(name);
    }

    public static long inc(String name) {
        return counter(name).incrementAndGet();
    }

    public static void registerExecutor(String name, ThreadPoolExecutor executor) {
        EXECUTORS.put(name, executor);
    }

    private static AtomicLong counter(String name) {
        return VARS.computeIfAbsent(name, key -> new AtomicLong());
    }
}
