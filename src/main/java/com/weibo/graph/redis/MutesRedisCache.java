/*
 * Wraps a Redis-backed featured-list cache of muted users so every read and write is timed and its
 * outcome counted into a hit ratio, all tagged with the mute scope. Each public override starts a
 * Timer context, delegates to FeaturedListRedisCache, records a hit or a miss by whether the
 * result is null, and stops the timer in a finally block so failed calls are timed too. The two
 * package-level hooks convert between the stored form, a map from target user id to millisecond
 * timestamp, and the Mutes model, stamping each Mute with the constructor's scope.
 */
package com.weibo.graph.redis;

import cn.galvevio.api.data.storage.StorageAble;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Ordering;
import com.weibo.graph.metrics.HitsRatio;
import com.weibo.graph.metrics.InternalMetricsFactory;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.Mute;
import com.weibo.graph.model.Mutes;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MutesRedisCache extends FeaturedListRedisCache<Mutes> {
    /**
     * Shared by all instances; the constructor only creates and registers metrics when it is
     * non-null.
     */
    private static final MetricRegistry registry = InternalMetricsFactory.getDefaultMetricsRegistry();

    private Timer timerForMutes;
    private Timer timerForMutesCount;
    private Timer timerForExistenceInMutes;
    private Timer timerForAddingMutes;
    private Timer timerForRemovingMutes;
    private Timer timerForResettingMutes;
    private Timer timerForDeletingMutes;

    private HitsRatio hitsRatioForMutes;

    /**
     * Stamped onto every Mute that constructFeaturedList builds, and used as the middle segment of
     * every metric name.
     */
    private final Mute.Scope scope;

    public MutesRedisCache(@Nonnull Mute.Scope scope, @Nonnull StorageAble.Type scopeKey) {
        super(scopeKey);
        this.scope = Preconditions.checkNotNull(scope, "scope");

        // Metric names are class name, scope name and operation, so each scope gets its own
        // series. registry.timer returns the existing timer for a repeated name, but register
        // throws IllegalArgumentException for a name already taken, so only one instance per scope
        // can be built against the same registry.
        if (registry != null) {
            timerForMutes =
                    registry.timer(MetricRegistry.name(MutesRedisCache.class, scope.name(), "mutes"));
            timerForMutesCount =
                    registry.timer(MetricRegistry.name(MutesRedisCache.class, scope.name(), "mutesCount"));
            timerForExistenceInMutes =
                    registry.timer(MetricRegistry.name(MutesRedisCache.class, scope.name(), "existsInMutes"));
            timerForAddingMutes =
                    registry.timer(MetricRegistry.name(MutesRedisCache.class, scope.name(), "addToMutes"));
            timerForRemovingMutes =
                    registry.timer(MetricRegistry.name(MutesRedisCache.class, scope.name(), "removeFromMutes"));
            timerForResettingMutes =
                    registry.timer(MetricRegistry.name(MutesRedisCache.class, scope.name(), "resetMutes"));
            timerForDeletingMutes =
                    registry.timer(MetricRegistry.name(MutesRedisCache.class, scope.name(), "deleteMutes"));

            hitsRatioForMutes = HitsRatio.of();
            registry.register(MetricRegistry.name(MutesRedisCache.class, scope.name(), "hitsRatio"),
                    hitsRatioForMutes);
        }
    }

    @Nullable
    @Override
    public Mutes featuredList(@Nonnull Long user) {
        // The context is stopped in the finally block, so the recorded duration covers normal
        // returns and thrown exceptions alike.
        final Timer.Context context = timerForMutes.time();
        try {
            Mutes mutes = super.featuredList(user);
            // Only a null result from the base cache is a miss; any non-null list, even an empty
            // one, counts as a hit.
            if (mutes != null) {
                hitsRatioForMutes.hit();
            } else {
                hitsRatioForMutes.miss();
            }

            return mutes;
        } catch (Throwable t) {
            // Failures go to a third bucket rather than to misses; Throwables.propagate then
            // rethrows runtime exceptions and errors unchanged and wraps checked ones in a
            // RuntimeException.
            hitsRatioForMutes.exceptioned();
            throw Throwables.propagate(t);
        } finally {
            context.stop();
        }
    }

    @Nullable
    @Override
    public Integer featuredListCount(@Nonnull Long user) {
        final Timer.Context context = timerForMutesCount.time();
        try {
            Integer size = super.featuredListCount(user);
            if (size != null) {
                hitsRatioForMutes.hit();
            } else {
                hitsRatioForMutes.miss();
            }

            return size;
        } catch (Throwable t) {
            hitsRatioForMutes.exceptioned();
            throw Throwables.propagate(t);
        } finally {
            context.stop();
        }
    }

    @Nullable
    @Override
    public Boolean existsInFeaturedList(@Nonnull Long user, @Nonnull Long uncertain) {
        final Timer.Context context = timerForExistenceInMutes.time();
        try {
            Boolean exists = super.existsInFeaturedList(user, uncertain);
            if (exists != null) {
                hitsRatioForMutes.hit();
            } else {
                hitsRatioForMutes.miss();
            }

            return exists;
        } catch (Throwable t) {
            hitsRatioForMutes.exceptioned();
            throw Throwables.propagate(t);
        } finally {
            context.stop();
        }
    }

    @Nullable
    @Override
    public Boolean addToFeaturedList(@Nonnull Long user, @Nonnull Mutes featuredList, int secondsToExpire) {
        final Timer.Context context = timerForAddingMutes.time();
        try {
            Boolean result = super.addToFeaturedList(user, featuredList, secondsToExpire);
            // Write results feed the same hit ratio as reads, but unlike the read methods a thrown
            // exception here is rethrown without being counted as exceptioned.
            if (result != null) {
                hitsRatioForMutes.hit();
            } else {
                hitsRatioForMutes.miss();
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
        final Timer.Context context = timerForRemovingMutes.time();
        try {
            Boolean result = super.removeFromFeaturedList(user, uncertains, secondsToExpire);
            if (result != null) {
                hitsRatioForMutes.hit();
            } else {
                hitsRatioForMutes.miss();
            }

            return result;
        } catch (Throwable t) {
            throw Throwables.propagate(t);
        } finally {
            context.stop();
        }
    }

    @Override
    public boolean resetFeaturedList(@Nonnull Long user, @Nonnull Mutes featuredList, int secondsToExpire) {
        final Timer.Context context = timerForResettingMutes.time();
        try {
            // Reset and delete return a primitive boolean, so they are only timed and never touch
            // the hit ratio.
            return super.resetFeaturedList(user, featuredList, secondsToExpire);
        } catch (Throwable t) {
            throw Throwables.propagate(t);
        } finally {
            context.stop();
        }
    }

    @Override
    public boolean deleteFeaturedList(@Nonnull Long user) {
        final Timer.Context context = timerForDeletingMutes.time();
        try {
            return super.deleteFeaturedList(user);
        } catch (Throwable t) {
            throw Throwables.propagate(t);
        } finally {
            context.stop();
        }
    }

    @Override
    Mutes constructFeaturedList(@Nonnull Long user, @Nonnull Map<Long, Long> values) {
        IdUser source = new IdUser(user);
        Mutes mutes = Mutes.forSource(source, values.size());
        // The id tiebreaker is required: ImmutableSortedMap rejects keys that compare as equal, so
        // two targets muted at the same millisecond would throw IllegalArgumentException without
        // it. Functions.forMap is only ever asked about keys of values itself, so its absent-key
        // exception cannot arise.
        ImmutableSortedMap<Long, Long> orderedValues = ImmutableSortedMap.copyOf(values,
                Ordering.natural().reverse()       // reverse sort by time
                        .onResultOf(Functions.forMap(values)).compound(Ordering.natural())); // ties broken by target id
        for (Map.Entry<Long, Long> entry : orderedValues.entrySet()) {
            mutes.add(Mute.maskFor(source, new IdUser(entry.getKey()),
                    scope, MillisecondsTime.time(entry.getValue())));
        }

        return mutes;
    }

    @Override
    Map<Long, Long> constructMapValues(@Nonnull Mutes featureList) {
        Map<Long, Long> values = new HashMap<>(featureList.size());
        for (Mute mute : featureList) {
            values.put(mute.target().userId(), mute.time().timestamp());
        }

        return values;
    }

    public Mute.Scope scope() {
        return scope;
    }
}
