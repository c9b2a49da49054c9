/*
 * Stands in for the maker's remote user-count service (com.weibo.api.usercount), which keeps the
 * extended per-user counters (secret follows, mutual follows, ...). This replacement keeps them
 * for real in Redis through jedis: one hash per user, one field per counter type.
 */
package com.weibo.api.usercount.service;

import cn.galvevio.api.data.storage.StorageAble;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class UserExtCountService {
    private static final String KEY_SUFFIX = ".uec";

    private JedisPool jedisPool;

    public long incr(long uid, StorageAble.Type type) {
        return incr(uid, type, 1);
    }

    public long incr(long uid, StorageAble.Type type, int count) {
        return change(uid, type, count);
    }

    public long decr(long uid, StorageAble.Type type) {
        return decr(uid, type, 1);
    }

    public long decr(long uid, StorageAble.Type type, int count) {
        return change(uid, type, -count);
    }

    private long change(long uid, StorageAble.Type type, int delta) {
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.hincrBy(uid + KEY_SUFFIX, type.name(), delta);
        }
    }

    public void setJedisPool(JedisPool jedisPool) {
        this.jedisPool = jedisPool;
    }
}
