/*
 * Serves a user's follower list and membership checks from a cache in front of a database, and
 * writes additions and removals to the database first, then to a per-user counter and the cache.
 * Reads try the cache, treat a null as a miss, load from the dao on a miss or a cache exception,
 * and refill the cache only if the cache did not throw. When serviceDegraded() reports true, reads
 * return an empty list or false without touching either store. Cache errors are only logged;
 * database errors end reads with IllegalStateException and writes with false. The collaborators
 * come in through setters and must be set before the methods that use them run.
 */
package com.weibo.graph.service;

import cn.galvevio.api.data.dao.FollowerDao;
import cn.galvevio.api.data.logging.InternalLogger;
import cn.galvevio.api.data.logging.InternalLoggerFactory;
import cn.galvevio.api.data.service.AggregateCounterService;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.weibo.graph.memcache.FollowersMemcached;
import com.weibo.graph.model.Follower;
import com.weibo.graph.model.Followers;
import com.weibo.graph.model.IdUser;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.dao.DataAccessException;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class FollowerServiceImpl extends DegradableService implements FollowerService {
    /**
     * Two loggers: warnings for operations that returned failure, errors for caught exceptions.
     */
    private final static InternalLogger WARN_LOG = InternalLoggerFactory.getInstance("warn");
    private final static InternalLogger ERROR_LOG = InternalLoggerFactory.getInstance("error");

    private FollowersMemcached memcached;
    private FollowerDao dao;
    private AggregateCounterService counter;
    private AppOriginService appOriginService;

    /**
     * Counts by loading the full list through followersItems, so it follows the same
     * cache-then-database path and throws IllegalStateException when the database fails on a cache
     * miss.
     */
    public int followersCount(@Nonnull IdUser user) {
        return followersItems(checkNotNull(user, "user")).size();
    }

    @Nonnull
    public Followers followersItems(@Nonnull IdUser user) {
        checkNotNull(user, "user");
        // A degraded service answers with an empty list rather than reaching either store.
        if (serviceDegraded()) return Followers.emptyFollowersForSource(user);
        // Set when the cache throws, so the refill below is skipped for a cache that just failed.
        boolean memcachedCrashed = false;
        try {
            Followers followers = memcached.featuredList(user.userId());
            // A null from the cache means the key is missing, not an empty list, so control falls
            // through to the database.
            if (followers != null) return followers;
        } catch (Exception e) {
            memcachedCrashed = true;
            ERROR_LOG.error("Unexpected Exception={} Caught in followers memcached", e.getClass().getName(), e);
        }
        try {
            // The database result becomes the new cached copy; 5100 is passed to the dao as given.
            Followers followers = dao.followersItems(user, 5100);
            if (!memcachedCrashed) {
                try {
                    // A false from the reset is only logged; the caller still gets the database
                    // list.
                    if (!memcached.resetFeaturedList(user.userId(), followers)) {
                        WARN_LOG.warn("Unexpected Failure Resulted from set Operation for User={} in followers memcached", user.userId());
                    }
                } catch (Exception e) {
                    ERROR_LOG.error("Unexpected Exception={} Caught in followers memcached", e.getClass().getName(), e);
                }
            }
            return followers;
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in followers dao", e.getClass().getName(), e);
            // Reached only on DataAccessException; other runtime exceptions from the dao propagate
            // unchanged.
            throw new IllegalStateException("currently all backed resources(memcached and database) of Follower Service are dead");
        }
    }

    @Nonnull
    public Followers followers(@Nonnull IdUser user) {
        Followers followersItems = followersItems(checkNotNull(user, "user"));
        // Loads the plain list first, then hands it to appOriginService, whose result is what the
        // caller gets.
        return appOriginService.followersAppOrigins(followersItems);
    }

    public boolean isExistingFollower(@Nonnull Follower uncertainFollower) {
        checkNotNull(uncertainFollower, "uncertain follower");
        if (serviceDegraded()) return false;
        boolean memcachedCrashed = false;
        try {
            // The cache answers membership by source and target user ids without returning the
            // whole list.
            Boolean exists = memcached.existsInFeaturedList(uncertainFollower.source().userId(), uncertainFollower.target().userId());
            if (exists != null) return exists;
        } catch (Exception e) {
            memcachedCrashed = true;
            ERROR_LOG.error("Unexpected Exception={} Caught in followers memcached", e.getClass().getName(), e);
        }
        try {
            // On a miss the whole source list is loaded and cached, so the next check for this
            // source can be answered by the cache.
            Followers followers = dao.followersItems(uncertainFollower.source(), 5100);
            if (!memcachedCrashed) {
                try {
                    if (!memcached.resetFeaturedList(uncertainFollower.source().userId(), followers)) {
                        WARN_LOG.warn("Unexpected Failure Resulted from set Operation for User={} in followers memcached", uncertainFollower.source().userId());
                    }
                } catch (Exception e) {
                    ERROR_LOG.error("Unexpected Exception={} Caught in followers memcached", e.getClass().getName(), e);
                }
            }
            // Membership is tested with the Followers object's own contains, so that decides what
            // counts as the same follower.
            return followers.contains(uncertainFollower);
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in followers dao", e.getClass().getName(), e);
            throw new IllegalStateException("currently all backed resources(memcached and database) of Follower Service are dead");
        }
    }

    @Nonnull
    public Followers retainExistingFollowers(@Nonnull Followers uncertainFollowers) {
        checkNotNull(uncertainFollowers, "uncertain followers");
        if (serviceDegraded()) return Followers.emptyFollowersForSource(uncertainFollowers.source());
        // An empty request returns before the list is loaded, sparing a cache or database read.
        if (uncertainFollowers.isEmpty())
            return Followers.emptyFollowersForSource(uncertainFollowers.source());
        Followers existingFollowers = Followers.forSource(uncertainFollowers.source());
        // The real list is fetched once and each candidate is tested against it; this can throw
        // IllegalStateException like followersItems.
        Followers followers = followersItems(uncertainFollowers.source());
        for (Follower uncertain : uncertainFollowers)
            if (followers.contains(uncertain)) existingFollowers.add(uncertain);
        return existingFollowers;
    }

    public boolean addFollower(@Nonnull Follower newFollower) {
        checkNotNull(newFollower, "new follower");
        // A follower without a time is rejected before any store is written.
        checkArgument(newFollower.time() != null, "new follower must have a specified time");
        // A one-element batch, so a single add takes exactly the batch path.
        Followers newFollowers = Followers.forSource(newFollower.source(), 1);
        newFollowers.add(newFollower);
        return addFollowers(newFollowers);
    }

    public boolean addFollowers(@Nonnull Followers newFollowers) {
        checkNotNull(newFollowers, "new followers");
        // Every time is checked before the dao call, so one bad entry rejects the whole batch with
        // IllegalArgumentException and nothing is written.
        for (Follower nf : newFollowers)
            checkArgument(nf.time() != null, "new follower must have a specified time");
        try {
            // The dao returns how many rows it inserted; the counter updates follow that number.
            int daoAdded = dao.addFollowers(newFollowers);
            // Zero inserted is treated as all duplicates: it logs, reports success, and leaves
            // counter and cache untouched.
            if (daoAdded == 0) {
                WARN_LOG.warn("Unexpected Duplicate Record Resulted from add Operation for " +
                        "User={} on New Followers={} in followers dao", newFollowers.source().userId(), newFollowers);
                return true;
            }
            // The counter is bumped once per inserted row, e.g. 3 of 5 new rows gives 3
            // increments; the cache then gets the whole batch, including entries the dao skipped.
            for (int i = 0; i < daoAdded; i++)
               counter.incrApiFollowersCounter(newFollowers.source().userId());
            addFollowersCache(newFollowers);
            return daoAdded >= 0;
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in followers dao", e.getClass().getName(), e);
            // A database failure returns false before the counter or cache are touched.
            return false;
        }
    }

    public boolean removeFollower(@Nonnull Follower existingFollower) {
        checkNotNull(existingFollower, "existing follower");
        Followers existingFollowers = Followers.forSource(existingFollower.source(), 1);
        existingFollowers.add(existingFollower);
        return removeFollowers(existingFollowers);
    }

    public boolean removeFollowers(@Nonnull Followers existingFollowers) {
        checkNotNull(existingFollowers, "existing followers");
        // Null entries are rejected up front, since the cache step reads each entry's target.
        for (Follower ef : existingFollowers)
            checkNotNull(ef, "existing follower");
        try {
            int daoRemoved = dao.removeFollowers(existingFollowers);
            // Zero removed is logged and reported as success, with counter and cache left as they
            // were.
            if (daoRemoved == 0) {
                WARN_LOG.warn("Unexpected Missing Records Resulted from remove Operation for " +
                        "User={} on Existing Followers={} in followers dao", existingFollowers.source().userId(), existingFollowers);
                return true;
            }
            // One decrement per removed row, e.g. 2 of 4 removed gives 2 decrements; the cache
            // then drops every requested target.
            for (int i = 0; i < daoRemoved; i++)
              counter.decrApiFollowersCounter(existingFollowers.source().userId());
            removeFollowersCache(existingFollowers);
            return daoRemoved >= 0;
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in followers dao", e.getClass().getName(), e);
            return false;
        }
    }

    /**
     * Appends the batch to the source's cached list; cache exceptions and false results are only
     * logged, and a null result is not reported.
     */
    public void addFollowersCache(@Nonnull Followers newFollowers) {
        checkNotNull(newFollowers, "new followers");
        for (Follower nf : newFollowers)
            checkArgument(nf.time() != null, "new follower must have a specified time");
        try {
            Boolean cacheAdded = memcached.addToFeaturedList(newFollowers.source().userId(), newFollowers);
            if (cacheAdded != null && !cacheAdded) {
                WARN_LOG.warn("Unexpected Failure Resulted from add Operation for User={} on New Followers={} in followers memcached",
                        newFollowers.source().userId(), newFollowers);
            }
        } catch (Exception e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in followers memcached", e.getClass().getName(), e);
        }
    }

    public void removeFollowersCache(@Nonnull Followers existingFollowers) {
        checkNotNull(existingFollowers, "existing followers");
        for (Follower ef : existingFollowers)
            checkNotNull(ef, "existing follower");
        // Lists.transform gives a lazy view, so each target id is read when the cache iterates the
        // list, not here.
        List<Long> targets = Lists.transform(existingFollowers, new Function<Follower, Long>() {
            @Override
            @Nullable
            public Long apply(@Nullable Follower input) {
                return input.target().userId();
            }
        });
        try {
            // Entries are removed from the source's cached list by target id only.
            Boolean removed = memcached.removeFromFeaturedList(existingFollowers.source().userId(), targets);
            if (removed != null && !removed) {
                WARN_LOG.warn("Unexpected Failure Resulted from remove Operation for User={} on Existing Followers={} in followers memcached",
                        existingFollowers.source().userId(), existingFollowers);
            }
        } catch (Exception e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in followers memcached", e.getClass().getName(), e);
        }
    }

    /**
     * A method that reaches a collaborator whose setter was never called fails with
     * NullPointerException.
     */
    public void setMemcached(@Nonnull FollowersMemcached memcached) {
        this.memcached = memcached;
    }

    public void setDao(@Nonnull FollowerDao dao) {
        this.dao = dao;
    }

    public void setCounter(@Nonnull AggregateCounterService counter) {
        this.counter = counter;
    }

    public void setAppOriginService(AppOriginService appOriginService) {
        this.appOriginService = appOriginService;
    }
}
