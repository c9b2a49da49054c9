package com.weibo.graph.strategy;

import java.util.Map;

/**
 * Strategies registered together, each under its name within the set.
 */
public interface StrategySet extends Strategy {

    Map<String, Strategy> strategies();
}
