/*
 * Refuses a manipulable strategy at registration when its helpInfo() returns null, throwing
 * NullPointerException with a message naming the strategy and its class.
 */
package com.weibo.graph.strategy;

import static com.google.common.base.Preconditions.checkNotNull;

public class GraphStrategyListener extends StrategyRegistryListener.NoOpEventListener {
    @Override
    public void onManipulatedStrategyAdded(String name, StrategyManipulator strategy) {
        String help = strategy.helpInfo();
        checkNotNull(help, "strategy=%s, class=%s, must really implement helpInfo() of interface=@StrategyManipulator",
                name, strategy.getClass().getName());
    }
}
