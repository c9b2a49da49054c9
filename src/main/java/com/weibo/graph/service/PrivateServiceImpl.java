/*
 * Serves a user's list of private relations through a read-through chain of memcached (when set),
 * a Redis cache and a DAO, falling back store by store. Whatever the DAO returns is written back
 * into each cache that did not throw during the same call. Reads return empty or negative defaults
 * when serviceDegraded() is true, and throw IllegalStateException once the DAO also fails. Writes
 * go to the DAO first; only when it reports rows changed is the per-user counter adjusted and are
 * both caches patched in place through addPrivatesCache or removePrivatesCache. The DAO, Redis
 * cache and counter arrive through setters and must be set before use; a missing memcached just
 * turns that tier off.
 */
package com.weibo.graph.service;

import cn.galvevio.api.data.dao.PrivateDao;
import cn.galvevio.api.data.logging.InternalLogger;
import cn.galvevio.api.data.logging.InternalLoggerFactory;
import cn.galvevio.api.data.storage.StorageAble;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.weibo.api.usercount.service.UserExtCountService;
import com.weibo.graph.memcache.PrivatesMemcached;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.Private;
import com.weibo.graph.model.Privates;
import com.weibo.graph.redis.PrivatesRedisCache;
import com.weibo.graph.service.unit.DefaultCompoundingKeyResolver;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.dao.DataAccessException;

import redis.clients.jedis.exceptions.JedisException;

public class PrivateServiceImpl extends DegradableService implements PrivateService {
    private static final InternalLogger WARN_LOG = InternalLoggerFactory.getInstance("warn");
    private static final InternalLogger ERROR_LOG = InternalLoggerFactory.getInstance("error");
    /**
     * Memcached is refilled from the DAO only when a list holds more than this many entries, so
     * lists of zero or one entry go to Redis alone; addPrivate and removePrivate also use it to
     * size their one-entry Privates.
     */
    private static final int SET_CACHE_SMALLEST_SIZE = 1;
    /**
     * Shared by every instance; its bounding key type names the counter that addPrivates and
     * removePrivates move.
     */
    private static final DefaultCompoundingKeyResolver keyResolver
            = new DefaultCompoundingKeyResolver(StorageAble.Type.attention_uid_secret);
    /**
     * Optional tier: while null, enabledMemcached() is false and every path skips memcached.
     */
    private PrivatesMemcached memcached;
    private PrivatesRedisCache redisCache;
    private PrivateDao dao;
    /**
     * Per-user count kept in step with the number of rows the DAO reports added or removed.
     */
    private UserExtCountService counter;

    public PrivateServiceImpl() {
    }

    @Nonnull
    @Override
    public Privates privates(@Nonnull IdUser source) {
        Preconditions.checkNotNull(source, "source");
        // Degraded mode answers with an empty list for this source and touches no store.
        if (serviceDegraded()) {
            return Privates.emptyPrivatesForSource(source);
        }
        // Set only when memcached throws, so the write-back below skips a store that just failed;
        // a null result (a miss) leaves it false.
        boolean memcachedCrashed = false;
        if (enabledMemcached()) {
            try {
                // Memcached is asked first here, whereas privatesCount and isExistingPrivate ask
                // Redis first.
                Privates privates = memcached.featuredList(source.userId());
                if (privates != null) {
                    return privates;
                }
            } catch (Exception e) {
                memcachedCrashed = true;
                ERROR_LOG.error("Unexpected Exception={} Caught in privates memcached", e.getClass().getName(), e);
            }
        }
        boolean redisCacheCrashed = false;
        try {
            Privates privates = redisCache.featuredList(source.userId());
            if (privates != null) {
                return privates;
            }
        } catch (JedisException e) {
            redisCacheCrashed = true;
            ERROR_LOG.error("Unexpected Exception={} Caught in privates redis cache", e.getClass().getName(), e);
        }
        try {
            // A null list from the DAO, like a DataAccessException, falls through to the
            // IllegalStateException at the end.
            Privates privates = dao.privates(source);
            if (privates != null) {
                try {
                    // Redis is refilled with the whole list whatever its size; a false return is
                    // only logged and the list is still returned.
                    if (!redisCacheCrashed && !redisCache.resetFeaturedList(source.userId(), privates)) {
                        WARN_LOG.warn("Unexpected Failure Resulted from set Operation for User={} in privates redis cache", source.userId());
                    }
                } catch (JedisException e) {
                    ERROR_LOG.error("Unexpected Exception={} Caught in privates redis cache", e.getClass().getName(), e);
                }
                // Example: a list of 1 entry fails 1 > 1 and skips memcached, while 2 entries are
                // written.
                if (enabledMemcached() && !memcachedCrashed && privates.size() > SET_CACHE_SMALLEST_SIZE) {
                    try {
                        if (!memcached.resetFeaturedList(source.userId(), privates)) {
                            WARN_LOG.warn("Unexpected Failure Resulted from set Operation for User={} in privates memcached", source.userId());
                        }
                    } catch (Exception e) {
                        ERROR_LOG.error("Unexpected Exception={} Caught in privates memcached", e.getClass().getName(), e);
                    }
                }
                return privates;
            }
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in privates dao", e.getClass().getName(), e);
        }
        throw new IllegalStateException("currently all backed resources(memcached, redis cache and database) of Private Service are dead");
    }

    /**
     * Counts a user's privates from Redis, then memcached, then the size of the DAO list,
     * refilling the caches on that last path the same way privates() does.
     */
    @Override
    public int privatesCount(@Nonnull IdUser user) {
        Preconditions.checkNotNull(user, "user");
        if (serviceDegraded()) {
            return 0;
        }
        boolean redisCacheCrashed = false;
        try {
            Integer countFromRedisList = redisCache.featuredListCount(user.userId());
            // Null means the cache holds no count for this user, so the next tier is tried.
            if (countFromRedisList != null) {
                return countFromRedisList;
            }
        } catch (JedisException e) {
            redisCacheCrashed = true;
            ERROR_LOG.error("Unexpected Exception={} Caught in privates redis cache", e.getClass().getName(), e);
        }
        boolean memcachedCrashed = false;
        if (enabledMemcached()) {
            try {
                Integer countFromMemcachedList = memcached.featuredListCount(user.userId());
                if (countFromMemcachedList != null) {
                    return countFromMemcachedList;
                }
            } catch (Exception e) {
                memcachedCrashed = true;
                ERROR_LOG.error("Unexpected Exception={} Caught in privates memcached", e.getClass().getName(), e);
            }
        }
        try {
            Privates privates = dao.privates(user);
            // Redis write-back here hangs only on the crash flag, with no size threshold.
            if (!redisCacheCrashed) {
                try {
                    if (!redisCache.resetFeaturedList(user.userId(), privates)) {
                        WARN_LOG.warn("Unexpected Failure Resulted from set Operation for User={} in privates redis cache", user.userId());
                    }
                } catch (JedisException e) {
                    ERROR_LOG.error("Unexpected Exception={} Caught in privates redis cache", e.getClass().getName(), e);
                }
            }
            if (enabledMemcached() && !memcachedCrashed && privates.size() > SET_CACHE_SMALLEST_SIZE) {
                try {
                    if (!memcached.resetFeaturedList(user.userId(), privates)) {
                        WARN_LOG.warn("Unexpected Failure Resulted from set Operation for User={} in privates memcached", user.userId());
                    }
                } catch (Exception e) {
                    ERROR_LOG.error("Unexpected Exception={} Caught in privates memcached", e.getClass().getName(), e);
                }
            }
            return privates.size();
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in privates dao", e.getClass().getName(), e);
            // Here the DAO failure is rethrown directly from the catch, so callers see the same
            // exception message as from privates().
            throw new IllegalStateException("currently all backed resources(memcached, redis cache and database) of Private Service are dead");
        }
    }

    /**
     * Keeps only the given privates that appear in the source user's current list, loaded through
     * privates() and so through the full cache chain.
     */
    @Nonnull
    @Override
    public Privates retainExistingPrivates(@Nonnull Privates uncertainPrivates) {
        Preconditions.checkNotNull(uncertainPrivates, "uncertain privates");
        if (serviceDegraded()) {
            return Privates.emptyPrivatesForSource(uncertainPrivates.source());
        }
        // Empty input returns at once without loading the stored list.
        if (uncertainPrivates.isEmpty()) {
            return Privates.emptyPrivatesForSource(uncertainPrivates.source());
        }
        Privates existingPrivates = Privates.forSource(uncertainPrivates.source());
        // Any IllegalStateException from privates(), thrown when every store has failed,
        // propagates from here.
        Privates privates = privates(uncertainPrivates.source());
        for (Private uncertain : uncertainPrivates) {
            // Example: input {A, B, C} against a stored {B, C, D} yields {B, C}, in input order,
            // under whatever equality Private defines.
            if (privates.contains(uncertain)) {
                existingPrivates.add(uncertain);
            }
        }
        return existingPrivates;
    }

    @Override
    public boolean isExistingPrivate(@Nonnull Private uncertainPrivate) {
        Preconditions.checkNotNull(uncertainPrivate, "uncertain private");
        if (serviceDegraded()) {
            return false;
        }
        boolean redisCacheCrashed = false;
        try {
            // The caches are asked by source and target user ids; null means no answer, so the
            // next tier is tried.
            Boolean exists = redisCache.existsInFeaturedList(uncertainPrivate.source().userId(), uncertainPrivate.target().userId());
            if (exists != null) {
                return exists;
            }
        } catch (JedisException e) {
            redisCacheCrashed = true;
            ERROR_LOG.error("Unexpected Exception={} Caught in privates redis cache", e.getClass().getName(), e);
        }
        boolean memcachedCrashed = false;
        if (enabledMemcached()) {
            try {
                Boolean exists = memcached.existsInFeaturedList(uncertainPrivate.source().userId(), uncertainPrivate.target().userId());
                if (exists != null) {
                    return exists;
                }
            } catch (Exception e) {
                memcachedCrashed = true;
                ERROR_LOG.error("Unexpected Exception={} Caught in privates memcached", e.getClass().getName(), e);
            }
        }

        try {
            Privates privates = dao.privates(uncertainPrivate.source());
            if (!redisCacheCrashed) {
                try {
                    if (!redisCache.resetFeaturedList(uncertainPrivate.source().userId(), privates)) {
                        WARN_LOG.warn("Unexpected Failure Resulted from set Operation for User={} in privates redis cache", uncertainPrivate.source().userId());
                    }
                } catch (JedisException e) {
                    ERROR_LOG.error("Unexpected Exception={} Caught in privates redis cache", e.getClass().getName(), e);
                }
            }
            if (enabledMemcached() && !memcachedCrashed && privates.size() > SET_CACHE_SMALLEST_SIZE) {
                try {
                    if (!memcached.resetFeaturedList(uncertainPrivate.source().userId(), privates)) {
                        WARN_LOG.warn("Unexpected Failure Resulted from set Operation for User={} in privates memcached", uncertainPrivate.source().userId());
                    }
                } catch (Exception e) {
                    ERROR_LOG.error("Unexpected Exception={} Caught in privates memcached", e.getClass().getName(), e);
                }
            }
            // The DAO answer compares the whole Private through Privates.contains, not just the
            // two ids the caches were asked about.
            return privates.contains(uncertainPrivate);
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in privates dao", e.getClass().getName(), e);
            throw new IllegalStateException("currently all backed resources(memcached, redis cache and database) of Private Service are dead");
        }
    }

    /**
     * Wraps the one entry in a Privates sized by SET_CACHE_SMALLEST_SIZE and delegates, so counter
     * and cache behaviour match the batch path.
     */
    @Override
    public boolean addPrivate(@Nonnull Private newPrivate) {
        Preconditions.checkNotNull(newPrivate, "new private");
        Preconditions.checkArgument(newPrivate.time() != null, "new private must have a specified time");
        Privates newPrivates = Privates.forSource(newPrivate.source(), SET_CACHE_SMALLEST_SIZE);
        newPrivates.add(newPrivate);
        return addPrivates(newPrivates);
    }

    @Override
    public boolean addPrivates(@Nonnull Privates newPrivates) {
        Preconditions.checkNotNull(newPrivates, "new privates");
        // Every entry is checked before any write, so one entry without a time rejects the whole
        // batch with IllegalArgumentException and leaves every store untouched.
        for (Private np : newPrivates) {
            Preconditions.checkArgument(np.time() != null, "new private must have a specified time");
        }
        try {
            int daoAdded = dao.addPrivates(newPrivates);
            // Zero rows added is treated as duplicates: logged and reported as success, with
            // counter and caches left alone.
            if (daoAdded == 0) {
                WARN_LOG.warn("Unexpected Duplicate Record Resulted from add Operation for User={} on New Privates={} in privates dao",
                        newPrivates.source().userId(), newPrivates);
                return true;
            }
            // The counter moves by the rows the DAO reports, e.g. 3 submitted and 2 inserted gives
            // +2, while addPrivatesCache still receives all 3 entries.
            counter.incr(newPrivates.source().userId(), keyResolver.boundingKeyType(), daoAdded);
            // Cache failures are logged inside addPrivatesCache and do not change this method's
            // result.
            addPrivatesCache(newPrivates);
            return daoAdded >= 0;
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in privates dao", e.getClass().getName(), e);
            // A DAO failure returns false before the counter or caches are touched.
            return false;
        }
    }

    @Override
    public boolean removePrivate(@Nonnull Private existingPrivate) {
        Preconditions.checkNotNull(existingPrivate, "existing private");
        Privates existingPrivates = Privates.forSource(existingPrivate.source(), SET_CACHE_SMALLEST_SIZE);
        existingPrivates.add(existingPrivate);
        return removePrivates(existingPrivates);
    }

    @Override
    public boolean removePrivates(@Nonnull Privates existingPrivates) {
        Preconditions.checkNotNull(existingPrivates, "existing privates");
        for (Private ep : existingPrivates) {
            // Null entries are rejected up front, before the DAO or caches see any of the batch.
            Preconditions.checkNotNull(ep, "existing private");
        }
        try {
            int daoRmvd = dao.removePrivates(existingPrivates);
            if (daoRmvd == 0) {
                WARN_LOG.warn("Unexpected Missing Records Resulted from remove Operation for User={} on Existing Privates={} in privates dao",
                        existingPrivates.source().userId(), existingPrivates);
                return true;
            }
            // Decrements by the rows the DAO actually removed, not by the size of the batch.
            counter.decr(existingPrivates.source().userId(), keyResolver.boundingKeyType(), daoRmvd);
            removePrivatesCache(existingPrivates);
            return daoRmvd >= 0;
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in privates dao", e.getClass().getName(), e);
            return false;
        }
    }

    /**
     * Appends the new entries to whatever lists the caches already hold instead of rebuilding them
     * from the DAO.
     */
    public void addPrivatesCache(@Nonnull Privates newPrivates) {
        Preconditions.checkNotNull(newPrivates, "new privates");
        for (Private np : newPrivates) {
            Preconditions.checkArgument(np.time() != null, "new private must have a specified time");
        }
        try {
            Boolean cacheAdded = redisCache.addToFeaturedList(newPrivates.source().userId(), newPrivates);
            // A null result is not logged; only an explicit false counts as a failure.
            if (cacheAdded != null && !cacheAdded) {
                WARN_LOG.warn("Unexpected Failure Resulted from add Operation for User={} on New Privates={} in privates redis cache",
                        newPrivates.source().userId(), newPrivates);
            }
        } catch (JedisException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in privates redis cache", e.getClass().getName(), e);
        }
        if (enabledMemcached()) {
            try {
                Boolean cacheAdded = memcached.addToFeaturedList(newPrivates.source().userId(), newPrivates);
                if (cacheAdded != null && !cacheAdded) {
                    WARN_LOG.warn("Unexpected Failure Resulted from add Operation for User={} on New Privates={} in privates memcached",
                            newPrivates.source().userId(), newPrivates);
                }
            } catch (Exception e) {
                ERROR_LOG.error("Unexpected Exception={} Caught in privates memcached", e.getClass().getName(), e);
            }
        }
    }

    /**
     * Removes entries from the cached lists by target user id only, for the source user of the
     * batch.
     */
    public void removePrivatesCache(@Nonnull Privates existingPrivates) {
        Preconditions.checkNotNull(existingPrivates, "existing privates");
        for (Private ep : existingPrivates) {
            Preconditions.checkNotNull(ep, "existing private");
        }
        // Guava's Lists.transform returns a lazy view, so each target id is computed whenever a
        // cache reads the list.
        List<Long> targets = Lists.transform(existingPrivates, new Function<Private, Long>() {
            @Nullable
            @Override
            public Long apply(@Nullable Private input) {
                // Entries were checked non-null above, so input is not null here.
                return input.target().userId();
            }
        });
        try {
            Boolean removed = redisCache.removeFromFeaturedList(existingPrivates.source().userId(), targets);
            if (removed != null && !removed) {
                WARN_LOG.warn("Unexpected Failure Resulted from remove Operation for User={} on Existing Privates={} in privates redis cache",
                        existingPrivates.source().userId(), existingPrivates);
            }
        } catch (JedisException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in privates redis cache", e.getClass().getName(), e);
        }
        if (enabledMemcached()) {
            try {
                Boolean removed = memcached.removeFromFeaturedList(existingPrivates.source().userId(), targets);
                if (removed != null && !removed) {
                    WARN_LOG.warn("Unexpected Failure Resulted from remove Operation for User={} on Existing Privates={} in privates memcached",
                            existingPrivates.source().userId(), existingPrivates);
                }
            } catch (Exception e) {
                ERROR_LOG.error("Unexpected Exception={} Caught in privates memcached", e.getClass().getName(), e);
            }
        }
    }

    /**
     * Memcached counts as enabled exactly when an instance has been set.
     */
    public boolean enabledMemcached() {
        return memcached != null;
    }

    /**
     * Rejects null, so once set, memcached cannot be switched off through this setter.
     */
    public void setMemcached(@Nonnull PrivatesMemcached memcached) {
        this.memcached = Preconditions.checkNotNull(memcached, "memcached");
    }

    public void setRedisCache(@Nonnull PrivatesRedisCache redisCache) {
        this.redisCache = Preconditions.checkNotNull(redisCache, "redis cache");
    }

    public void setDao(@Nonnull PrivateDao dao) {
        this.dao = Preconditions.checkNotNull(dao, "dao");
    }

    public void setCounter(@Nonnull UserExtCountService counter) {
        this.counter = Preconditions.checkNotNull(counter, "counter");
    }
}
