package com.weibo.graph.strategy;

/**
 * Tells whether a user is let through.
 */
public interface UidPermitStrategy extends Strategy {

    boolean permit(Object user);
}
