package com.weibo.graph.strategy;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Strategies under unique names.
 */
public interface StrategyRegistry extends Iterable<Map.Entry<String, Strategy>> {

    List<String> names();

    Strategy get(String name);

    SortedMap<String, StrategyManipulator> getManipulators();

    SortedMap<String, StrategyManipulator> getManipulators(StrategyFilter filter);

    /**
     * @throws IllegalArgumentException if a strategy of the name is there already
     */
    StrategyRegistry add(String name, Strategy strategy);

    /**
     * The strategy removed, or null if none had the name.
     */
    Strategy remove(String name);

    Map<String, Strategy> strategies();

    StrategyRegistry removeMatching(StrategyFilter filter);

    StrategyRegistry addListener(StrategyRegistryListener listener);
}
