/*
 * Every call borrows a pooled Jedis connection for one command and hands it back when the try
 * block closes, so setJedisPool must run before any other method. Reads parse the stored field,
 * and writes go through HINCRBY, so concurrent updates of one counter never overwrite each other.
 */
package cn.galvevio.api.data.service.impl;

import cn.galvevio.api.data.service.AggregateCounterService;

import com.google.common.base.Preconditions;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Keeps each user's follower and following counters in Redis, as two fields of one hash per user
 * ("<uid>.agc"). A counter never set reads as absent. Redis errors (JedisException) reach the
 * caller.
 */
public class AggregateCounterServiceImpl implements AggregateCounterService {
    private static final String KEY_SUFFIX = ".agc";
    private static final String FOLLOWERS = "followers";
    private static final String FOLLOWINGS = "followings";

    private JedisPool jedisPool;

    @Override
    public int getFollowersCounter(long uid) {
        // Maps an absent counter to 0, so this caller cannot tell never-set from zero;
        // getApiFollowersCounter keeps that difference as null.
        Integer count = getApiFollowersCounter(uid);
        return count != null ? count : 0;
    }

    @Override
    public Integer getApiFollowersCounter(long uid) {
        try (Jedis jedis = jedisPool.getResource()) {
            String count = jedis.hget(key(uid), FOLLOWERS);
            return count != null ? Integer.valueOf(count) : null;
        }
    }

    @Override
    public Integer incrApiFollowersCounter(long uid) {
        return change(uid, FOLLOWERS, 1);
    }

    @Override
    public Integer decrApiFollowersCounter(long uid) {
        return change(uid, FOLLOWERS, -1);
    }

    @Override
    public Integer incrApiFollowingsCounter(long uid) {
        return change(uid, FOLLOWINGS, 1);
    }

    @Override
    public Integer decrApiFollowingsCounter(long uid) {
        return change(uid, FOLLOWINGS, -1);
    }

    private Integer change(long uid, String counter, int delta) {
        try (Jedis jedis = jedisPool.getResource()) {
            // HINCRBY starts a missing field at 0, so the first decrement of an unset counter
            // yields -1; the long reply is cut to int.
            return jedis.hincrBy(key(uid), counter, delta).intValue();
        }
    }

    private static String key(long uid) {
        // For example uid 42 gives the key "42.agc".
        return uid + KEY_SUFFIX;
    }

    public void setJedisPool(JedisPool jedisPool) {
        // checkNotNull makes a missing pool fail when it is wired rather than on the first call.
        this.jedisPool = Preconditions.checkNotNull(jedisPool, "jedis pool");
    }
}
