/*
 * Applies the same timing and hit counting to the featured-list cache of private relations stored
 * under attention_uid_secret. Every call is timed, reads and writes count as hits or misses by
 * whether the base cache returned null, and read failures are counted separately before being
 * rethrown. Its metrics are static, so every instance shares one set of timers and one hit ratio.
 * The conversion hooks turn the stored map of target user id to millisecond timestamp into a
 * Privates list sorted newest first, and back.
 */
package com.weibo.graph.redis;

import cn.galvevio.api.data.storage.StorageAble;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.base.Functions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Ordering;
import com.weibo.graph.metrics.HitsRatio;
import com.weibo.graph.metrics.InternalMetricsFactory;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.Private;
import com.weibo.graph.model.Privates;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PrivatesRedisCache extends FeaturedListRedisCache<Privates> {
    /**
     * Used directly by the static field initialisers below, so the registry must be available when
     * this class loads.
     */
    private static final MetricRegistry registry = InternalMetricsFactory.getDefaultMetricsRegistry();

    /**
     * Timer names carry only the class and operation, with no per-instance tag, which is what lets
     * them be static and shared.
     */
    private static final Timer timerForPrivates = registry.timer(MetricRegistry.name(PrivatesRedisCache.class,
            "privates"));
    private static final Timer timerForPrivatesCount = registry.timer(MetricRegistry.name(PrivatesRedisCache.class,
            "privatesCount"));
    private static final Timer timerForExistenceInPrivates = registry.timer(MetricRegistry.name(PrivatesRedisCache.class,
            "existsInPrivates"));
    private static final Timer timerForAddingPrivates = registry.timer(MetricRegistry.name(PrivatesRedisCache.class,
            "addToPrivates"));
    private static final Timer timerForRemovingPrivates = registry.timer(MetricRegistry.name(PrivatesRedisCache.class,
            "removeFromPrivates"));
    private static final Timer timerForResettingPrivates = registry.timer(MetricRegistry.name(PrivatesRedisCache.class,
            "resetPrivates"));
    private static final Timer timerForDeletingPrivates = registry.timer(MetricRegistry.name(PrivatesRedisCache.class,
            "deletePrivates"));

    private static final HitsRatio hitsRatioForPrivates = HitsRatio.of();

    static {
        // The static block runs once per class load, so the hitsRatio name is registered once
        // however many instances are created; a second register call under the same name would
        // throw.
        registry.register(MetricRegistry.name(PrivatesRedisCache.class, "hitsRatio"), hitsRatioForPrivates);
    }

    public PrivatesRedisCache() {
        // Fixed to the attention_uid_secret storage type; callers cannot choose another key.
        super(StorageAble.Type.attention_uid_secret);
    }

    @Nullable
    @Override
    public Privates featuredList(@Nonnull Long user) {
        // Timing wraps the whole delegation, and the finally block stops the context even when the
        // base cache throws.
        final Timer.Context context = timerForPrivates.time();
        try {
            Privates privates = super.featuredList(user);
            // Null from the base cache is a miss; an empty but non-null Privates still counts as a
            // hit.
            if (privates != null) {
                hitsRatioForPrivates.hit();
            } else {
                hitsRatioForPrivates.miss();
            }

            return privates;
        } catch (Throwable t) {
            // Only the three read methods record exceptioned; Throwables.propagate then rethrows
            // runtime exceptions and errors unchanged and wraps checked ones.
            hitsRatioForPrivates.exceptioned();
            throw Throwables.propagate(t);
        } finally {
            context.stop();
        }
    }

    @Nullable
    @Override
    public Integer featuredListCount(@Nonnull Long user) {
        final Timer.Context context = timerForPrivatesCount.time();
        try {
            Integer size = super.featuredListCount(user);
            if (size != null) {
                hitsRatioForPrivates.hit();
            } else {
                hitsRatioForPrivates.miss();
            }

            return size;
        } catch (Throwable t) {
            hitsRatioForPrivates.exceptioned();
            throw Throwables.propagate(t);
        } finally {
            context.stop();
        }
    }

    @Nullable
    @Override
    public Boolean existsInFeaturedList(@Nonnull Long user, @Nonnull Long uncertain) {
        final Timer.Context context = timerForExistenceInPrivates.time();
        try {
            Boolean exists = super.existsInFeaturedList(user, uncertain);
            if (exists != null) {
                hitsRatioForPrivates.hit();
            } else {
                hitsRatioForPrivates.miss();
            }

            return exists;
        } catch (Throwable t) {
            hitsRatioForPrivates.exceptioned();
            throw Throwables.propagate(t);
        } finally {
            context.stop();
        }
    }

    @Nullable
    @Override
    public Boolean addToFeaturedList(@Nonnull Long user, @Nonnull Privates featuredList, int secondsToExpire) {
        final Timer.Context context = timerForAddingPrivates.time();
        try {
            Boolean result = super.addToFeaturedList(user, featuredList, secondsToExpire);
            // The write result feeds the same hit ratio as reads, so its hits and misses mix read
            // and write outcomes; exceptions here are not counted.
            if (result != null) {
                hitsRatioForPrivates.hit();
            } else {
                hitsRatioForPrivates.miss();
            }

            return result;
        } catch (Throwable t) {
            throw Throwables.propagate(t);
        } finally {
            context.stop();
        }
    }

    @Nullable
    @Override
    public Boolean removeFromFeaturedList(@Nonnull Long user, @Nonnull List<Long> uncertains, int secondsToExpire) {
        final Timer.Context context = timerForRemovingPrivates.time();
        try {
            Boolean result = super.removeFromFeaturedList(user, uncertains, secondsToExpire);
            if (result != null) {
                hitsRatioForPrivates.hit();
            } else {
                hitsRatioForPrivates.miss();
            }

            return result;
        } catch (Throwable t) {
            throw Throwables.propagate(t);
        } finally {
            context.stop();
        }
    }

    @Override
    public boolean resetFeaturedList(@Nonnull Long user, @Nonnull Privates featuredList, int secondsToExpire) {
        final Timer.Context context = timerForResettingPrivates.time();
        try {
            // Reset and delete return primitive booleans and are only timed.
            return super.resetFeaturedList(user, featuredList, secondsToExpire);
        } catch (Throwable t) {
            throw Throwables.propagate(t);
        } finally {
            context.stop();
        }
    }

    @Override
    public boolean deleteFeaturedList(@Nonnull Long user) {
        final Timer.Context context = timerForDeletingPrivates.time();
        try {
            return super.deleteFeaturedList(user);
        } catch (Throwable t) {
            throw Throwables.propagate(t);
        } finally {
            context.stop();
        }
    }

    @Override
    Privates constructFeaturedList(@Nonnull Long user, @Nonnull Map<Long, Long> values) {
        IdUser source = new IdUser(user);
        Privates privates = Privates.forSource(source, values.size());
        // Breaking ties on target id keeps distinct keys from comparing as equal; without it
        // ImmutableSortedMap would reject two targets sharing a timestamp as duplicate keys.
        ImmutableSortedMap<Long, Long> orderedValues = ImmutableSortedMap.copyOf(values,
                Ordering.natural().reverse()       // reverse sort by time
                        .onResultOf(Functions.forMap(values)).compound(Ordering.natural())); // ties broken by target id
        // Entries are appended in the sorted map's iteration order, so the list order is exactly
        // the comparator order above.
        for (Map.Entry<Long, Long> entry : orderedValues.entrySet()) {
            privates.add(Private.privateFor(source, new IdUser(entry.getKey()),
                    MillisecondsTime.time(entry.getValue())));
        }

        return privates;
    }

    @Override
    Map<Long, Long> constructMapValues(@Nonnull Privates featureList) {
        Map<Long, Long> values = new HashMap<>(featureList.size());
        for (Private p : featureList) {
            values.put(p.target().userId(), p.time().timestamp());
        }

        return values;
    }
}
