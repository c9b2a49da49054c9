package com.weibo.graph.redis;

/**
 * A cache over Redis.
 */
public interface RedisCache {

    /**
     * @return whether every Redis the cache uses answers
     */
    boolean isAlive();
}
