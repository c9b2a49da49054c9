package com.weibo.graph.strategy;

/**
 * Picks strategies of a registry.
 */
public interface StrategyFilter {

    /**
     * Picks every strategy.
     */
    StrategyFilter ALL = new StrategyFilter() {
        @Override
        public boolean matches(String name, Strategy strategy) {
            return true;
        }
    };

    boolean matches(String name, Strategy strategy);
}
