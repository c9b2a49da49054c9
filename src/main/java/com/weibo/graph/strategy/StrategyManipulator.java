package com.weibo.graph.strategy;

import java.net.SocketAddress;

/**
 * A strategy that can be changed at runtime through commands (manipulations).
 */
public interface StrategyManipulator extends Strategy {

    /**
     * Tells what commands the strategy takes; never null.
     */
    String helpInfo();

    /**
     * Carries out a command and puts the answer into the response.
     *
     * @param manipulator  who sent the command
     * @param manipulation the command
     */
    void onManipulationReceived(SocketAddress manipulator, Object manipulation, ManipulationResponse response) throws Exception;
}
