package com.weibo.graph.strategy;

/**
 * Hears of the manipulators added to and removed from a registry. A listener may reject an added
 * manipulator by throwing; the registry then does not keep it.
 */
public interface StrategyRegistryListener {

    void onManipulatedStrategyAdded(String name, StrategyManipulator strategy);

    void onManipulatedStrategyRemoved(String name);

    /**
     * A listener that does nothing, to extend for the events one needs.
     */
    class NoOpEventListener implements StrategyRegistryListener {
        @Override
        public void onManipulatedStrategyAdded(String name, StrategyManipulator strategy) {
        }

        @Override
        public void onManipulatedStrategyRemoved(String name) {
        }
    }
}
