/*
 * Answers per-user mute queries for each Scope by reading a Redis-backed cache first and falling
 * back to the MutesDao, refilling the cache after a miss unless the cache just threw. The
 * single-scope reads share this read-through pattern, and the multi-scope reads call mutes once
 * per scope, in parallel when a ConcurrentService is set. Writes go to the DAO first, add mirrored
 * reverse rows for bidirectional scopes, and then patch the forward and reverse cache lists; the
 * cache-only variants patch caches the same way without the DAO. The scope-keyed cache map filled
 * by the setters is the shared state, so the setters must run before any call touches a scope.
 * While serviceDegraded() is true, reads return an empty list, 0 or false.
 */
package com.weibo.graph.service;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import cn.galvevio.api.data.dao.MutesDao;
import cn.galvevio.api.data.logging.InternalLogger;
import cn.galvevio.api.data.logging.InternalLoggerFactory;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.Mute;
import com.weibo.graph.model.Mute.Scope;
import com.weibo.graph.model.Mutes;
import com.weibo.graph.redis.MutesRedisCache;
import com.weibo.graph.util.concurrent.ConcurrentExecutionException;
import com.weibo.graph.util.concurrent.ConcurrentService;
import com.weibo.graph.util.concurrent.TaskResults;
import com.weibo.graph.util.concurrent.TaskResultsMerger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.dao.DataAccessException;

import redis.clients.jedis.exceptions.JedisException;

/**
 * Cache failures (JedisException) are logged and absorbed everywhere, while DAO failures
 * (DataAccessException) become IllegalStateException for reads and a false result for adds and
 * removes.
 */
public class MuteServiceImpl extends DegradableService
                             implements MuteService {
    /**
     * Warnings record operations that finished but reported an unexpected outcome, such as a cache
     * write answering false or a DAO write touching zero rows.
     */
    private static final InternalLogger WARN_LOG = InternalLoggerFactory
            .getInstance("warn");
    private static final InternalLogger ERROR_LOG = InternalLoggerFactory
            .getInstance("error");

    /**
     * Optional; when it is null the multi-scope reads fetch scopes one after another on the
     * calling thread.
     */
    private ConcurrentService concurrentService;

    /**
     * One cache per Scope, keyed by the scope each cache reports from its own scope(); an
     * unregistered scope makes get return null, so every scope passed in needs its cache set
     * through a setter first.
     */
    private Map<Scope, MutesRedisCache> redisCaches = new HashMap<Mute.Scope, MutesRedisCache>(Scope.values().length);
    /**
     * Source of truth, consulted on every cache miss and written before the caches by addMutes and
     * removeMutes.
     */
    private MutesDao mutesDao;

    /**
     * Returns the cached list when the scope's cache yields a non-null value; a null from
     * featuredList counts as a miss and sends the call to the DAO, whose result is written back
     * with resetFeaturedList before being returned.
     */
    @Override
    @Nonnull
    public Mutes mutes(@Nonnull final IdUser user,
                       @Nonnull final Scope scope) {
        checkNotNull(user, "user");
        checkNotNull(scope, "scope");

        if (serviceDegraded()) {
            return Mutes.emptyMasksForSource(user);
        }
        // Set when the cache read throws, so the refill below is skipped instead of calling a
        // cache that just failed; the answer still comes from the DAO.
        boolean redisCacheCrashed = false;
        try {
            final Mutes resultFromList = redisCaches.get(scope).featuredList(user.userId());
            if (resultFromList != null) {
                return resultFromList;
            }
        } catch (JedisException e) {
            redisCacheCrashed = true;
            ERROR_LOG.error("Unexpected Exception={} Caught in mutes redis cache", e.getClass().getName(), e);
        }

        try {
            final Mutes mutes = mutesDao.mutes(user, scope);
            if (!redisCacheCrashed) {
                try {
                    // A false reply only logs a warning; the DAO result is returned either way, so
                    // a failed refill just means the next call misses again.
                    if (!redisCaches.get(scope).resetFeaturedList(user.userId(), mutes)) {
                        WARN_LOG.warn("Unexpected Failure Resulted from set Operation for User={} in mutes redis cache", user.userId());
                    }
                } catch (JedisException e) {
                    ERROR_LOG.error("Unexpected Exception={} Caught in mutes redis cache", e.getClass().getName(), e);
                }
            }

            return mutes;
        } catch (DataAccessException e) {
            // Reached only after the cache missed or threw, so the caller gets an exception
            // instead of an empty list that could be mistaken for a real answer.
            ERROR_LOG.error("Unexpected Exception={} Caught in mutes dao", e.getClass().getName(), e);
            throw new IllegalStateException("currently all backed resources(redis cache and database) of Mute Service are dead");
        }
    }

    /**
     * Reads the count from featuredListCount; on a miss it loads the whole list from the DAO,
     * refills the cache with it and returns its size, so one miss costs a full list load. Degraded
     * mode answers 0.
     */
    public int mutesCount(@Nonnull final IdUser user,
            @Nonnull final Scope scope) {
        checkNotNull(user, "user");
        checkNotNull(scope, "scope");

        if (serviceDegraded()) {
            return 0;
        }
        boolean redisCacheCrashed = false;
        try {
            Integer countFromRedisList = redisCaches.get(scope).featuredListCount(user.userId());
            if (countFromRedisList != null) {
                return countFromRedisList.intValue();
            }
        } catch (JedisException e) {
            redisCacheCrashed = true;
            ERROR_LOG.error("Unexpected Exception={} Caught in mutes redis cache", e.getClass().getName(), e);
        }
        try {
            final Mutes mutes = mutesDao.mutes(user, scope);
            if (!redisCacheCrashed) {
                try {
                    if (!redisCaches.get(scope).resetFeaturedList(user.userId(), mutes)) {
                        WARN_LOG.warn("Unexpected Failure Resulted from set Operation for User={} in mutes redis cache", user.userId());
                    }
                } catch (JedisException e) {
                    ERROR_LOG.error("Unexpected Exception={} Caught in mutes redis cache", e.getClass().getName(), e);
                }
            }
            
            return mutes.size();
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in mutes dao", e.getClass().getName(), e);
            throw new IllegalStateException("currently all backed resources(redis cache and database) of Mute Service are dead");
        }
    }

    /**
     * Unions the lists of every scope returned by scope.accumulativeScopes(), each fetched through
     * mutes() with its own cache-then-DAO path.
     */
    @Override
    @Nonnull
    public Mutes accumulatedMutes(@Nonnull final IdUser user,
                                  @Nonnull final Scope scope) {
        checkNotNull(user, "user");
        checkNotNull(scope, "scope");

        if (serviceDegraded()) {
            return Mutes.emptyMasksForSource(user);
        }
        final List<Scope> scopes = scope.accumulativeScopes();
        // With a ConcurrentService, one task per scope is submitted under a 100 millisecond limit
        // and the merger folds the task results into one list for the user, skipping any null task
        // result.
        if (concurrentService != null) {
            List<Callable<Mutes>> jobs = new ArrayList<Callable<Mutes>>(scopes.size());
            for (final Scope s : scopes) {
                jobs.add(new Callable<Mutes>() {
                    @Override
                    public Mutes call() throws Exception {
                        return mutes(user, s);
                    }
                });
            }
            return concurrentService.submit(jobs, new TaskResultsMerger<Mutes, Mutes>() {
                @Override
                public Mutes merge(TaskResults<Mutes> results) throws ConcurrentExecutionException {
                    Mutes list = Mutes.forSource(user);
                    while (results.next()) {
                        Mutes m = results.getAsObject();
                        if (m != null) {
                             list.addAll(m);
                         }
                    }
                    return list;
                }
            }, 100l, TimeUnit.MILLISECONDS);
        }

        // Sequential path: scopes are read in list order, and an IllegalStateException from any
        // mutes call ends the whole union.
        Mutes list = Mutes.forSource(user);
        for (Scope s : scopes) {
            list.addAll(mutes(user, s));
        }
        return list;
    }

    /**
     * Asks the source user's cache in the mute's scope whether the target id is present; a null
     * answer is treated as a miss, so the source's full list for that scope is loaded from the
     * DAO, written back and searched. Degraded mode answers false.
     */
    @Override
    public boolean isExistingMute(@Nonnull final Mute uncertainMute) {
        checkNotNull(uncertainMute, "uncertain mute");

        if (serviceDegraded()) {
            return false;
        }
        boolean redisCacheCrashed = false;
        try {
            final Boolean result = redisCaches.get(uncertainMute.scope())
                            .existsInFeaturedList(uncertainMute.source().userId(), uncertainMute.target().userId());
            if (result != null) {
                return result;
            }
        } catch (JedisException e) {
            redisCacheCrashed = true;
            ERROR_LOG.error("Unexpected Exception={} Caught in mutes redis cache", e.getClass().getName(), e);
        }

        try {
            final Mutes mutes = mutesDao.mutes(uncertainMute.source(), uncertainMute.scope());
            if (!redisCacheCrashed) {
                try {
                    if (!redisCaches.get(uncertainMute.scope()).resetFeaturedList(uncertainMute.source().userId(), mutes)) {
                        WARN_LOG.warn("Unexpected Failure Resulted from set Operation for User={} in mutes redis cache", uncertainMute.source().userId());
                    }
                } catch (JedisException e) {
                    ERROR_LOG.error("Unexpected Exception={} Caught in mutes redis cache", e.getClass().getName(), e);
                }
            }

            // Membership here is decided by Mutes.contains on the whole mute, whereas the cache
            // check above used only the source and target user ids.
            return mutes.contains(uncertainMute);
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in mutes dao", e.getClass().getName(), e);
            throw new IllegalStateException("currently all backed resources(redis cache and database) of Mute Service are dead");
        }
    }

    /**
     * Keeps only those given mutes that appear in the source user's stored lists; just the scopes
     * that are keys of excludes() are fetched, one mutes() call each. Empty input or degraded mode
     * returns an empty list without any lookup.
     */
    @Nonnull
    @Override
    public Mutes retainExistingMutes(@Nonnull final Mutes uncertainMutes) {
        checkNotNull(uncertainMutes, "uncertain mutes");

        if (serviceDegraded()) {
            return Mutes.emptyMasksForSource(uncertainMutes.source());
        }
        if (uncertainMutes.isEmpty()) {
            return Mutes.emptyMasksForSource(uncertainMutes.source());
        }
        final Map<Scope, Mutes> excludes = uncertainMutes.excludes();
        if (concurrentService != null) {
            Mutes existingMutes = Mutes.forSource(uncertainMutes.source());
            List<Callable<Mutes>> jobs = new ArrayList<Callable<Mutes>>(excludes.size());
            // The fetched lists of all scopes are merged first, so each uncertain mute is tested
            // once against their union.
            for (final Scope s : excludes.keySet()) {
                jobs.add(new Callable<Mutes>() {
                    @Override
                    public Mutes call() throws Exception {
                        return mutes(uncertainMutes.source(), s);
                    }
                });
            }
            // Same 100 millisecond limit as accumulatedMutes; the union built here serves only as
            // a lookup set and is not returned.
            Mutes existings = concurrentService.submit(jobs, new TaskResultsMerger<Mutes, Mutes>() {
                @Override
                public Mutes merge(TaskResults<Mutes> results) throws ConcurrentExecutionException {
                    Mutes list = Mutes.forSource(uncertainMutes.source());
                    while (results.next()) {
                        Mutes m = results.getAsObject();
                        if (m != null) {
                            list.addAll(m);
                        }
                    }
                    return list;
                }
            }, 100l, TimeUnit.MILLISECONDS);
            for (Mute uncertain : uncertainMutes) {
                if (existings.contains(uncertain)) {
                    existingMutes.add(uncertain);
                }
            }
            return existingMutes;
        }

        Mutes list = Mutes.forSource(uncertainMutes.source());
        // Each scope's list is checked against every uncertain mute, not only the mutes of that
        // scope, so list.add runs once for each fetched list that contains the mute.
        for (Scope scope : excludes.keySet()) {
            final Mutes existing = mutes(uncertainMutes.source(), scope);
            for (Mute uncertain : uncertainMutes) {
                if (existing.contains(uncertain)) {
                    list.add(uncertain);
                }
            }
        }
        return list;
    }

    /**
     * Wraps one mute in a single-element Mutes owned by its source and delegates, so single and
     * batch adds share one write path and one result.
     */
    @Override
    public boolean addMute(@Nonnull final Mute newMute) {
        checkNotNull(newMute, "new mute");
        checkArgument(newMute.time() != null, "new mute must have a specified time");

        final Mutes single = Mutes.forSource(newMute.source(), 1);
        single.add(newMute);
        return addMutes(single);
    }

    /**
     * Persists new mutes and their reverse rows, then patches caches; returns true when every DAO
     * call succeeded, including when the forward write reports 0 rows, and false when any DAO call
     * threw.
     */
    @Override
    public boolean addMutes(@Nonnull final Mutes newMutes) {
        checkNotNull(newMutes, "new mutes");
        // Every mute must carry a time because reverse rows and cache entries copy
        // opposite.time(); one mute without a time rejects the whole batch before any write.
        for (Mute nm : newMutes) {
            checkArgument(nm.time() != null, "new mute must have a specified time");
        }
        final Map<Scope, Mutes> excludes = newMutes.excludes();
        // -1 marks that the forward write never returned, letting the catch block tell a failed
        // forward write from a failed reverse write.
        int daoAdded = -1;
        boolean reverseStored = true;
        try {
            daoAdded = mutesDao.addMutes(newMutes);
            for (Scope scope : excludes.keySet()) {
                // For a bidirectional scope, each mute from A to B also stores B to A under
                // scope.biDirectional() with the same time, one DAO call per mute.
                if (scope.isBiDirectional()) {
                    for (Mute opposite : excludes.get(scope)) {
                        mutesDao.addMute(Mute.maskFor(opposite.target(), opposite.source(), scope.biDirectional(), opposite.time()));
                    }
                }
            }
            // A zero count returns true before any cache work, so the caches stay untouched when
            // the DAO reports nothing added.
            if (daoAdded == 0) {
                WARN_LOG.warn("Unexpected Duplicate Record Resulted from add Operation for User={} on New Mutes={} in mutes dao", newMutes.source().userId(), newMutes);
                return true;
            }
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in mutes dao", e.getClass().getName(), e);
            // Worked case: the forward write returns 2 and a reverse write throws, so daoAdded is
            // 2, reverseStored turns false, the forward caches are still patched and the method
            // returns false; if the forward write itself threw, daoAdded stays -1 and nothing is
            // cached.
            if (daoAdded <= 0) {
                return false;
            }
            reverseStored = false;
        }
        // Runs only after the forward DAO write succeeded, and mirrors reverse entries only when
        // the reverse rows were stored, so a cache never holds a mute the DAO rejected.
        for (Entry<Scope, Mutes> entry : excludes.entrySet()) {
            // Each cache call has its own try, so a failing scope stops neither the remaining
            // scopes nor this scope's reverse mirror; a null reply passes silently and only an
            // explicit false is warned about.
            try {
                Boolean cacheAdded = redisCaches.get(entry.getKey()).addToFeaturedList(newMutes.source().userId(), entry.getValue());
                if (cacheAdded != null && !cacheAdded) {
                    WARN_LOG.warn("Unexpected Failure Resulted from add Operation for User={} on New {} Mutes={} in mutes redis cache", newMutes.source().userId(), entry.getKey(), entry.getValue());
                }
            } catch (JedisException e) {
                ERROR_LOG.error("Unexpected Exception={} Caught in mutes redis cache", e.getClass().getName(), e);
            }
            if (reverseStored && entry.getKey().isBiDirectional()) {
                for (Mute opposite : entry.getValue()) {
                    // The reverse entry goes into the target user's list in the biDirectional()
                    // scope cache, e.g. A muting B in scope S puts the B-to-A mute into the
                    // S.biDirectional() cache under B's id.
                    Mutes addingOne = Mutes.forSource(opposite.target(), 1);
                    addingOne.add(Mute.maskFor(opposite.target(), opposite.source(), entry.getKey().biDirectional(), opposite.time()));
                    try {
                        Boolean cacheAdded = redisCaches.get(entry.getKey().biDirectional()).addToFeaturedList(opposite.target().userId(), addingOne);
                        if (cacheAdded != null && !cacheAdded) {
                            WARN_LOG.warn("Unexpected Failure Resulted from add Operation for User={} on New {} Mutes={} in mutes redis cache", opposite.target().userId(), entry.getKey().biDirectional(), addingOne);
                        }
                    } catch (JedisException e) {
                        ERROR_LOG.error("Unexpected Exception={} Caught in mutes redis cache", e.getClass().getName(), e);
                    }
                }
            }
        }
        // Here daoAdded is nonzero, and the result is true only when the forward count is positive
        // and no reverse write failed.
        return reverseStored && daoAdded >= 0;
    }

    /**
     * Same single-element wrapping as addMute; no time is required, since removal needs none.
     */
    @Override
    public boolean removeMute(@Nonnull final Mute existingMute) {
        checkNotNull(existingMute, "existing mute");

        final Mutes single = Mutes.forSource(existingMute.source(), 1);
        single.add(existingMute);
        return removeMutes(single);
    }

    /**
     * Mirror of addMutes: deletes from the DAO, including the reverse rows of bidirectional scopes
     * built with maskItem and no time, then removes target ids from the cache lists. A zero count
     * returns true and skips the caches; a DAO exception gives false, but after a positive forward
     * count the forward caches are still cleared while reverse caches are left alone.
     */
    @Override
    public boolean removeMutes(@Nonnull final Mutes existingMutes) {
        checkNotNull(existingMutes, "existing mutes");

        final Map<Scope, Mutes> excludes = existingMutes.excludes();
        int daoRemoved = -1;
        boolean reverseRemoved = true;
        try {
            daoRemoved = mutesDao.removeMutes(existingMutes);
            for (Scope scope : excludes.keySet()) {
                if (scope.isBiDirectional()) {
                    for (Mute opposite : excludes.get(scope)) {
                        mutesDao.removeMute(Mute.maskItem(opposite.target(), opposite.source(), scope.biDirectional()));
                    }
                }
            }
            if (daoRemoved == 0) {
                WARN_LOG.warn("Unexpected Missing Records Resulted from remove Operation for User={} on Existing Mutes={} in mutes dao", existingMutes.source().userId(), existingMutes);
                return true;
            }
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in mutes dao", e.getClass().getName(), e);
            if (daoRemoved <= 0) {
                return false;
            }
            reverseRemoved = false;
        }
        for (Entry<Scope, Mutes> entry : excludes.entrySet()) {
            // Caches remove by target user id, so the scope's mutes are mapped to a lazy list of
            // target ids that is read during the cache call below.
            List<Long> targets = Lists.transform(entry.getValue(), new Function<Mute, Long>() {
                @Nullable
                @Override
                public Long apply(@Nullable Mute input) {
                    return input.target().userId();
                }
            });
            try {
                Boolean removed = redisCaches.get(entry.getKey()).removeFromFeaturedList(existingMutes.source().userId(), targets);
                if (removed != null && !removed) {
                    WARN_LOG.warn("Unexpected Failure Resulted from remove Operation for User={} on Existing {} Mutes={} in mutes redis cache", existingMutes.source().userId(), entry.getKey(), entry.getValue());
                }
            } catch (JedisException e) {
                ERROR_LOG.error("Unexpected Exception={} Caught in mutes redis cache", e.getClass().getName(), e);
            }
            if (reverseRemoved && entry.getKey().isBiDirectional()) {
                for (Mute opposite : entry.getValue()) {
                    // The reverse side drops the source's id from the target user's list in the
                    // biDirectional() scope cache, one cache call per mute.
                    List<Long> removingOne = Arrays.asList(opposite.source().userId());
                    try {
                        Boolean cacheAdded = redisCaches.get(entry.getKey().biDirectional()).removeFromFeaturedList(opposite.target().userId(), removingOne);
                        if (cacheAdded != null && !cacheAdded) {
                            WARN_LOG.warn("Unexpected Failure Resulted from remove Operation for User={} on Existing {} Mutes={} in mutes redis cache", opposite.target().userId(), entry.getKey().biDirectional(), removingOne);
                        }
                    } catch (JedisException e) {
                        ERROR_LOG.error("Unexpected Exception={} Caught in mutes redis cache", e.getClass().getName(), e);
                    }
                }
            }
        }
        return reverseRemoved && daoRemoved >= 0;
    }

    /**
     * Applies the same forward and reverse cache additions as addMutes without the DAO, the
     * degraded check or any reverseStored gate, so reverse entries are tried for every
     * bidirectional scope; failures are only logged.
     */
    public void addMutesCache(@Nonnull final Mutes newMutes) {
        checkNotNull(newMutes, "new mutes");
        for (Mute nm : newMutes) {
            checkArgument(nm.time() != null, "new mute must have a specified time");
        }
        final Map<Scope, Mutes> excludes = newMutes.excludes();
        for (Entry<Scope, Mutes> entry : excludes.entrySet()) {
            try {
                Boolean cacheAdded = redisCaches.get(entry.getKey()).addToFeaturedList(newMutes.source().userId(), entry.getValue());
                if (cacheAdded != null && !cacheAdded) {
                    WARN_LOG.warn("Unexpected Failure Resulted from add Operation for User={} on New {} Mutes={} in mutes redis cache", newMutes.source().userId(), entry.getKey(), entry.getValue());
                }
            } catch (JedisException e) {
                ERROR_LOG.error("Unexpected Exception={} Caught in mutes redis cache", e.getClass().getName(), e);
            }
            if (entry.getKey().isBiDirectional()) {
                for (Mute opposite : entry.getValue()) {
                    Mutes addingOne = Mutes.forSource(opposite.target(), 1);
                    addingOne.add(Mute.maskFor(opposite.target(), opposite.source(), entry.getKey().biDirectional(), opposite.time()));
                    try {
                        Boolean cacheAdded = redisCaches.get(entry.getKey().biDirectional()).addToFeaturedList(opposite.target().userId(), addingOne);
                        if (cacheAdded != null && !cacheAdded) {
                            WARN_LOG.warn("Unexpected Failure Resulted from add Operation for User={} on New {} Mutes={} in mutes redis cache", opposite.target().userId(), entry.getKey().biDirectional(), addingOne);
                        }
                    } catch (JedisException e) {
                        ERROR_LOG.error("Unexpected Exception={} Caught in mutes redis cache", e.getClass().getName(), e);
                    }
                }
            }
        }
    }

    /**
     * Cache-only counterpart of removeMutes: drops target ids from the source's list in each scope
     * and, for bidirectional scopes, the source id from each target's reverse list; no time is
     * checked because removal goes by user id.
     */
    public void removeMutesCache(@Nonnull final Mutes existingMutes) {
        checkNotNull(existingMutes, "existing mutes");
        final Map<Scope, Mutes> excludes = existingMutes.excludes();
        for (Entry<Scope, Mutes> entry : excludes.entrySet()) {
            List<Long> targets = Lists.transform(entry.getValue(), new Function<Mute, Long>() {
                @Nullable
                @Override
                public Long apply(@Nullable Mute input) {
                    return input.target().userId();
                }
            });
            try {
                Boolean removed = redisCaches.get(entry.getKey()).removeFromFeaturedList(existingMutes.source().userId(), targets);
                if (removed != null && !removed) {
                    WARN_LOG.warn("Unexpected Failure Resulted from remove Operation for User={} on Existing {} Mutes={} in mutes redis cache", existingMutes.source().userId(), entry.getKey(), entry.getValue());
                }
            } catch (JedisException e) {
                ERROR_LOG.error("Unexpected Exception={} Caught in mutes redis cache", e.getClass().getName(), e);
            }
            if (entry.getKey().isBiDirectional()) {
                for (Mute opposite : entry.getValue()) {
                    List<Long> removingOne = Arrays.asList(opposite.source().userId());
                    try {
                        Boolean cacheAdded = redisCaches.get(entry.getKey().biDirectional()).removeFromFeaturedList(opposite.target().userId(), removingOne);
                        if (cacheAdded != null && !cacheAdded) {
                            WARN_LOG.warn("Unexpected Failure Resulted from remove Operation for User={} on Existing {} Mutes={} in mutes redis cache", opposite.target().userId(), entry.getKey().biDirectional(), removingOne);
                        }
                    } catch (JedisException e) {
                        ERROR_LOG.error("Unexpected Exception={} Caught in mutes redis cache", e.getClass().getName(), e);
                    }
                }
            }
        }
    }

    /**
     * The cache is stored under the scope it reports rather than a fixed key, so any of these
     * setters can register any scope, and a second cache with the same scope replaces the first.
     */
    public void setMutesForFollowingsRedisCache(@Nonnull final MutesRedisCache mutesForFollowingsRedisCache) {
        redisCaches.put(checkNotNull(mutesForFollowingsRedisCache, "following redis cache").scope(), mutesForFollowingsRedisCache);
    }

    public void setMutesForBiFollowingsRedisCache(@Nonnull final MutesRedisCache mutesForBiFollowingsRedisCache) {
        redisCaches.put(checkNotNull(mutesForBiFollowingsRedisCache, "bi following redis cache").scope(), mutesForBiFollowingsRedisCache);
    }

    public void setMutesForBiDirectionalBiFollowingsRedisCache(@Nonnull final MutesRedisCache mutesForBiDirectionalBiFollowingsRedisCache) {
        redisCaches.put(checkNotNull(mutesForBiDirectionalBiFollowingsRedisCache, "bidirectional bi following redis cache").scope(), mutesForBiDirectionalBiFollowingsRedisCache);
    }
    /**
     * Needed by every read that misses the cache and by every add or remove.
     */
    public void setMutesDao(@Nonnull final MutesDao mutesDao) {
        this.mutesDao = checkNotNull(mutesDao, "mutes dao");
    }

    /**
     * A null argument is rejected, so concurrentService stays null only if this setter is never
     * called, which leaves the sequential paths in use.
     */
    public void setConcurrentService(
            @Nonnull ConcurrentService concurrentService) {
        this.concurrentService = checkNotNull(concurrentService, "concurrent service");
    }

}
