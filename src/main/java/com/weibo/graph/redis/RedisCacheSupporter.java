/*
 * Holds the Redis connections a cache spreads its keys across, picks one per key by checksum,
 * checks liveness across all of them and keeps a default expiry for subclasses. pickUpRedis
 * returns null until setRedisCaches supplies a non-empty list.
 */
package com.weibo.graph.redis;

import cn.galvevio.api.commons.redis.jedis.JedisPort;
import cn.galvevio.api.commons.util.Util;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;

import java.util.Collections;
import java.util.List;

public abstract class RedisCacheSupporter implements RedisCache {
    /**
     * 3600 * 24 * 15 = 1,296,000 seconds, fifteen days.
     */
    private static final int DEFAULT_EXPIRATION = 3600 * 24 * 15;
    private List<JedisPort> redisCaches;
    /**
     * Size cached by setRedisCaches and used as the modulus in pickUpRedis.
     */
    private int redisCachesSize;

    private int defaultSecondsToExpire = DEFAULT_EXPIRATION;

    /**
     * Pick up a redis specified by the given long clue
     *
     * @param clue the long clue
     * @return the accessor for redis
     */
    protected JedisPort pickUpRedis(Long clue) {
        if (redisCaches == null || redisCachesSize == 0) {
            return null;
        }

        // The clue's eight big-endian bytes go through Util.crc32 and the result is taken modulo
        // the list size, so a clue maps to the same connection while the list is unchanged; with
        // four connections, a value of 10 picks index 2.
        return redisCaches.get(Util.crc32(Longs.toByteArray(clue)) % redisCachesSize);
    }

    @Override
    public boolean isAlive() {
        // Returns false at the first connection that reports dead, and true for an empty list.
        for (JedisPort redis : redisCaches) {
            if (!redis.isAlive()) {
                return false;
            }
        }

        return true;
    }

    protected int defaultSecondsToExpire() {
        return defaultSecondsToExpire;
    }

    protected List<JedisPort> getRedisCaches() {
        return Collections.unmodifiableList(redisCaches);
    }

    public void setRedisCaches(List<JedisPort> redisCaches) {
        this.redisCaches = Preconditions.checkNotNull(redisCaches, "redis caches");
        this.redisCachesSize = this.redisCaches.size();
    }

    public void setDefaultSecondsToExpire(int defaultSecondsToExpire) {
        Preconditions.checkArgument(defaultSecondsToExpire > 0,
                "default seconds to expire must exceed 1 second, now setting to %s", defaultSecondsToExpire);
        this.defaultSecondsToExpire = defaultSecondsToExpire;
    }
}
