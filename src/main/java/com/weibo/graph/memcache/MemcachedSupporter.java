/*
 * Holds an injected CacheAble client and a default expiry, and gives subclasses get, getCas, set,
 * cas and delete helpers. Each helper first checks that the client has been set, and the writes
 * also check that the expiry lies between 1 and 2592000 seconds. Expiry reaches the client as a
 * Date built from the seconds value, and the two-argument set and cas fall back to the
 * configurable default.
 */
package com.weibo.graph.memcache;

import cn.vika.memcached.CasValue;

import com.google.common.base.Preconditions;
import com.weibo.api.commons.memcache.CacheAble;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class MemcachedSupporter<T> implements Memcached {

    private static final int DEFAULT_EXPIRATION = 1296000; // 15 days
    private static final int MAXIMUM_EXPIRATION = 2592000; // 30 days

    /**
     * Null until setMemcached runs; get, getCas, set, cas and delete each check it through
     * checkState and throw IllegalStateException while it is unset.
     */
    private CacheAble<T> memcached;

    private int defaultSecondsToExpire = DEFAULT_EXPIRATION;

    @Override
    public boolean isAlive() {
        // Always reports true without contacting the cache.
        return true;
    }

    protected void checkState() {
        Preconditions.checkState(memcached != null,
                "memcached must be not null during service time");
    }

    @Nullable
    protected T get(@Nonnull String key) {
        checkState();
        return memcached.get(key);
    }

    @Nullable
    protected CasValue<T> getCas(@Nonnull String key) {
        checkState();
        return memcached.getCas(key);
    }

    protected boolean set(@Nonnull String key, @Nonnull T value) {
        return set(key, value, defaultSecondsToExpire);
    }

    protected boolean set(@Nonnull String key, @Nonnull T value,
            int secondsToExpire) {
        checkState();

        // Accepts 1 through 2592000 inclusive; 0 or a negative value throws
        // IllegalArgumentException.
        Preconditions.checkArgument(
                secondsToExpire > 0 && secondsToExpire <= MAXIMUM_EXPIRATION,
                "seconds to expire must exceed 1 but be less than or equal to %s, now setting to %s",
                MAXIMUM_EXPIRATION, secondsToExpire);

        // The long literal keeps the product from overflowing: 2592000 * 1000 is 2,592,000,000,
        // above the int maximum of 2,147,483,647.
        return memcached.set(key, value,
                new Date(secondsToExpire * 1000L));
    }

    protected boolean cas(@Nonnull String key,
            @Nonnull CasValue<T> casValue) {
        return cas(key, casValue, defaultSecondsToExpire);
    }

    protected boolean cas(@Nonnull String key,
            @Nonnull CasValue<T> casValue,
            int secondsToExpire) {
        // Unlike set, the range is checked before checkState, so a bad expiry fails with
        // IllegalArgumentException even when no client is set.
        Preconditions.checkArgument(
                secondsToExpire > 0 && secondsToExpire <= MAXIMUM_EXPIRATION,
                "seconds to expire must exceed 1 but be less than or equal to %s, now setting to %s",
                MAXIMUM_EXPIRATION, secondsToExpire);

        checkState();
        return memcached.cas(key, casValue, new Date(
                secondsToExpire * 1000L));
    }

    protected boolean delete(@Nonnull String key) {
        checkState();
        return memcached.delete(key);
    }

    @Nonnull
    protected CacheAble<T> getMemcached() {
        return memcached;
    }

    public void setMemcached(@Nonnull CacheAble<T> memcached) {
        this.memcached = Preconditions.checkNotNull(memcached, "memcached");
    }

    protected int defaultSecondsToExpire() {
        return defaultSecondsToExpire;
    }

    /**
     * Read on every call of the two-argument set and cas, so a change applies to later writes
     * only.
     */
    public void setDefaultSecondsToExpire(int defaultSecondsToExpire) {
        Preconditions.checkArgument(defaultSecondsToExpire > 0
                && defaultSecondsToExpire <= MAXIMUM_EXPIRATION,
                "default seconds to expire must exceed 1 but be less than or equal to %s, now setting to %s",
                MAXIMUM_EXPIRATION, defaultSecondsToExpire);

        this.defaultSecondsToExpire = defaultSecondsToExpire;
    }
}
