/*
 * Caches each user's follower list under the friendlist_fans_new storage type, wrapping the
 * inherited FeaturedListMemcached operations with per-operation Codahale timers. The three reads
 * and the add also record a hit or miss in one shared HitsRatio, and only the reads record
 * exceptions. Removal does not call the parent: it reads the raw bytes with a CAS token, decodes
 * them with the injected converter, strips the targets and writes back by compare-and-swap,
 * retrying up to three times. The metrics are static and registered once when the class loads, so
 * every instance reports to the same timers. setConverter must run before any operation that
 * decodes or encodes a list.
 */
package com.weibo.graph.memcache;

import cn.galvevio.api.data.service.AggregateCounterService;
import cn.galvevio.api.data.storage.StorageAble;
import cn.vika.memcached.CasValue;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.weibo.graph.metrics.HitsRatio;
import com.weibo.graph.metrics.InternalMetricsFactory;
import com.weibo.graph.model.Follower;
import com.weibo.graph.model.Followers;
import com.weibo.graph.service.unit.FollowersConverter;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FollowersMemcached extends
        FeaturedListMemcached<Follower, Followers> {

    private static final MetricRegistry registry;
    private static final Timer timerForFollowers;
    private static final Timer timerForFollowersCount;
    private static final Timer timerForExistenceInFollowers;
    private static final Timer timerForAddingFollowers;
    private static final Timer timerForRemovingFollowers;
    private static final Timer timerForResettingFollowers;
    private static final Timer timerForDeletingFollowers;

    /**
     * Shared by featuredList, featuredListCount, existsInFeaturedList and addToFeaturedList, so
     * its figures mix list reads, counts, membership checks and adds.
     */
    private static final HitsRatio hitsRatioForFollowers;

    static {
        // Runs once when the class loads, so every instance shares these timers and the ratio.
        registry = InternalMetricsFactory.getDefaultMetricsRegistry();

        timerForFollowers = registry.timer(MetricRegistry.name(
                FollowersMemcached.class, "followers"));
        timerForFollowersCount = registry.timer(MetricRegistry.name(
                FollowersMemcached.class, "followersCount"));
        timerForExistenceInFollowers = registry.timer(MetricRegistry.name(
                FollowersMemcached.class, "existsInFollowers"));
        timerForAddingFollowers = registry.timer(MetricRegistry.name(
                FollowersMemcached.class, "addToFollowers"));
        timerForRemovingFollowers = registry.timer(MetricRegistry.name(
                FollowersMemcached.class, "removeFromFollowers"));
        timerForResettingFollowers = registry.timer(MetricRegistry.name(
                FollowersMemcached.class, "resetFollowers"));
        timerForDeletingFollowers = registry.timer(MetricRegistry.name(
                FollowersMemcached.class, "deleteFollowers"));

        hitsRatioForFollowers = HitsRatio.of();
        // MetricRegistry.register throws IllegalArgumentException when the name is already taken,
        // so this name must stay unique in the default registry.
        registry.register(MetricRegistry.name(FollowersMemcached.class,
                "hitsRatio"), hitsRatioForFollowers);
    }

    private FollowersConverter converter;

    private AggregateCounterService counterService;

    /**
     * Fixes the storage type; the converter is not set here and must be injected before use.
     */
    public FollowersMemcached() {
        super(StorageAble.Type.friendlist_fans_new);
    }

    @Override
    @Nullable
    public Followers featuredList(@Nonnull Long user) {
        final Timer.Context timer = timerForFollowers.time();
        try {
            final Followers result = super.featuredList(user);
            // Null means nothing was cached for the user and counts as a miss; any non-null list,
            // even an empty one, counts as a hit.
            if (result != null) {
                hitsRatioForFollowers.hit();
            } else {
                hitsRatioForFollowers.miss();
            }
            return result;
        } catch (Throwable t) {
            hitsRatioForFollowers.exceptioned();
            // Throwables.propagate rethrows unchecked exceptions and errors unchanged and wraps
            // checked ones in a RuntimeException, while the finally block still stops the timer.
            throw Throwables.propagate(t);
        } finally {
            timer.stop();
        }
    }

    @Override
    @Nullable
    public Integer featuredListCount(@Nonnull Long user) {
        final Timer.Context timer = timerForFollowersCount.time();
        try {
            final Integer result = super.featuredListCount(user);
            // Counts feed the same ratio as list reads.
            if (result != null) {
                hitsRatioForFollowers.hit();
            } else {
                hitsRatioForFollowers.miss();
            }
            return result;
        } catch (Throwable t) {
            hitsRatioForFollowers.exceptioned();
            throw Throwables.propagate(t);
        } finally {
            timer.stop();
        }
    }

    @Override
    @Nullable
    public Boolean existsInFeaturedList(@Nonnull Long user,
            @Nonnull Long uncertain) {
        final Timer.Context timer = timerForExistenceInFollowers.time();
        try {
            final Boolean result = super.existsInFeaturedList(user, uncertain);
            // True and false both count as hits; only null is a miss.
            if (result != null) {
                hitsRatioForFollowers.hit();
            } else {
                hitsRatioForFollowers.miss();
            }
            return result;
        } catch (Throwable t) {
            hitsRatioForFollowers.exceptioned();
            throw Throwables.propagate(t);
        } finally {
            timer.stop();
        }
    }

    @Override
    @Nullable
    public Boolean addToFeaturedList(@Nonnull Long user,
            @Nonnull Followers targets, int secondsToExpire) {
        final Timer.Context timer = timerForAddingFollowers.time();
        try {
            final Boolean result = super.addToFeaturedList(user, targets,
                    secondsToExpire);
            if (result != null) {
                hitsRatioForFollowers.hit();
            } else {
                hitsRatioForFollowers.miss();
            }
            return result;
        } catch (Throwable t) {
            // Failures here rethrow without calling exceptioned, so the ratio's exception count
            // covers only the read methods.
            throw Throwables.propagate(t);
        } finally {
            timer.stop();
        }
    }

    @Nullable
    @Override
    public Boolean removeFromFeaturedList(@Nonnull Long user,
            @Nonnull List<Long> targets, int secondsToExpire) {
        final Timer.Context timer = timerForRemovingFollowers.time();
        try {
            // adapted to custom CAS process
            boolean result = false;
            // Resolved once outside the loop, so every retry and the final delete act on the same
            // key.
            final String fullKey = compoundingKeyResolver
                    .resolveSingleStringKey(user);

            int tryTimes = 0;
            // Each pass re-reads the value and its token so a retry works on the latest list; with
            // tryTimes starting at 0, the test ++tryTimes < 3 allows passes at 0, 1 and 2.
            do {
                Followers oldValue = null;

                // Raw bytes are read with their CAS token so the same token can be sent back on
                // the write.
                CasValue<byte[]> casValue = getMemcached().getCas(
                        fullKey);

                if (casValue != null) {
                    oldValue = fromBytes(casValue.getValue());
                }

                // A missing entry, or bytes that decode to null, returns null at once with no
                // delete; the finally block still stops the timer.
                if (oldValue == null) {
                    // no cache store
                    return null;
                }

                boolean changed = false;
                // remove targets in temp followers
                int originalSize = oldValue.size(), currentSize;
                for (Long target : targets) {
                    if (oldValue.remove(target)) {
                        changed = true;
                    }
                }
                // When none of the targets was in the list the cached value is already correct, so
                // nothing is written and the result is true.
                if (!changed) {
                    result = true;
                    break;
                }

                currentSize = oldValue.size();

                // Crossing down past 5000 drops the entry instead of writing it back: 5002 entries
                // less three targets gives 4999, so the key is deleted and true returned; 4999
                // less one gives 4998 and, like a list still at 5000 or more, goes through CAS.
                if (originalSize >= 5000 && currentSize < 5000) {
                    delete(fullKey);
                    result = true;
                    break;
                }

                // The edited list is re-encoded into the same CasValue so its token travels with
                // the new bytes.
                casValue.setValue(toBytes(oldValue));

                // False means the entry changed since getCas, so the loop re-reads and tries
                // again.
                if (cas(fullKey, casValue, secondsToExpire)) {
                    result = true;
                    break;
                }
            } while (++tryTimes < 3);

            // After three failed CAS attempts the entry is deleted, so later reads miss rather
            // than return a list that may still hold the targets.
            if (result == false) {
                delete(fullKey);
            }

            return result;
        } catch (Throwable t) {
            throw Throwables.propagate(t);
        } finally {
            timer.stop();
        }
    }

    @Override
    public boolean resetFeaturedList(@Nonnull Long user,
            @Nonnull Followers featuredList, int secondsToExpire) {
        final Timer.Context timer = timerForResettingFollowers.time();
        try {
            return super.resetFeaturedList(user, featuredList,
                    secondsToExpire);
        } catch (Throwable t) {
            throw Throwables.propagate(t);
        } finally {
            timer.stop();
        }
    }

    @Override
    public boolean deleteFeaturedList(@Nonnull Long user) {
        final Timer.Context timer = timerForDeletingFollowers.time();
        try {
            return super.deleteFeaturedList(user);
        } catch (Throwable t) {
            throw Throwables.propagate(t);
        } finally {
            timer.stop();
        }
    }

    @Nullable
    @Override
    protected Followers fromBytes(@Nullable byte[] cachedData) {
        // Null bytes decode to null, which the read paths count as a miss; converter must already
        // be set or this throws NullPointerException.
        return cachedData != null ? converter.from(cachedData) : null;
    }

    @Nullable
    @Override
    protected byte[] toBytes(@Nonnull Followers value) {
        return converter.to(value);
    }

    public void setConverter(FollowersConverter converter) {
        // Rejects null with NullPointerException before assigning, leaving the previous converter
        // in place.
        this.converter = Preconditions.checkNotNull(converter, "converter");
    }

    public void setCounterService(AggregateCounterService counterService) {
        this.counterService = Preconditions.checkNotNull(counterService, "counter service");
    }
}
