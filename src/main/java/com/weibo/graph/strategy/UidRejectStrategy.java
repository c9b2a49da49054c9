package com.weibo.graph.strategy;

/**
 * Tells whether a user is kept out.
 */
public interface UidRejectStrategy extends Strategy {

    boolean reject(Object user);
}
