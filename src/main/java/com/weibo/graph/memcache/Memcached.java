package com.weibo.graph.memcache;

/**
 * A cache over memcached.
 */
public interface Memcached {

    boolean isAlive();
}
