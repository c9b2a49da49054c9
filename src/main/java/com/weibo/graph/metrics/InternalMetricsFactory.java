package com.weibo.graph.metrics;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SharedMetricRegistries;

/**
 * The metric registries of the process, by name (metrics' {@link SharedMetricRegistries}); the
 * caches and services register into the default one, which the reporter logs.
 */
public final class InternalMetricsFactory {

    private static final String DEFAULT_REGISTRY_NAME = "graph";

    private InternalMetricsFactory() {
    }

    public static MetricRegistry getDefaultMetricsRegistry() {
        return getRegistryInstance(DEFAULT_REGISTRY_NAME);
    }

    /**
     * The registry of that name, created on first use.
     */
    public static MetricRegistry getRegistryInstance(String name) {
        return SharedMetricRegistries.getOrCreate(name);
    }
}
