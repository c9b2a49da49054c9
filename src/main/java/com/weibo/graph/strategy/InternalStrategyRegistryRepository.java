/*
 * Holds the process-wide registry in a volatile static field, so a registry set by
 * setDefaultStrategyRegistry is seen by later getStrategyRegistry calls on any thread; null is
 * refused.
 */
package com.weibo.graph.strategy;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A holder of the current strategy registry. handy method {@link #getStrategyRegistry()}
 */
public class InternalStrategyRegistryRepository {
    private static volatile StrategyRegistry defaultStrategyRegistry;

    static {
        GraphStrategyRegistry registry = new GraphStrategyRegistry();
        // Attached before any strategy exists, so every manipulator added to the default registry
        // is checked for helpInfo().
        registry.addListener(new GraphStrategyListener());
        defaultStrategyRegistry = registry;
    }

    public static StrategyRegistry getStrategyRegistry() {
        return defaultStrategyRegistry;
    }

    public static void setDefaultStrategyRegistry(StrategyRegistry defaultStrategyRegistry) {
        InternalStrategyRegistryRepository.defaultStrategyRegistry = checkNotNull(defaultStrategyRegistry, "defaultStrategyRegistry must not be null");
    }
}
