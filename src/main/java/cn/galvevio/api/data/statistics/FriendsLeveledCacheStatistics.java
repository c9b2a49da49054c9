package cn.galvevio.api.data.statistics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.weibo.graph.metrics.InternalMetricsFactory;

/**
 * Counts the reads of a cache level and its misses, as counters "&lt;class&gt;.&lt;name&gt;.invoke"
 * and ".miss" of the default metrics registry (which the metrics reporter logs).
 */
public class FriendsLeveledCacheStatistics {

    private final Counter invocations;
    private final Counter misses;

    public FriendsLeveledCacheStatistics(String name) {
        MetricRegistry registry = InternalMetricsFactory.getDefaultMetricsRegistry();
        this.invocations = registry.counter(MetricRegistry.name(getClass(), name, "invoke"));
        this.misses = registry.counter(MetricRegistry.name(getClass(), name, "miss"));
    }

    public void invoke() {
        invocations.inc();
    }

    public void miss() {
        misses.inc();
    }
}
