/*
 * Caches mute lists for one Mute.Scope, storing them under the storage type passed to the
 * constructor and encoding them with a MutesConverter built for that scope. Each public cache
 * operation defers to FeaturedListMemcached and, when a metrics registry exists, is wrapped in a
 * per-scope timer. Reads, adds and removals also record hits and misses in a per-scope HitsRatio,
 * with exceptions counted only for the three reads. If the default registry is null, all timers
 * and the ratio stay null and each method calls straight through without measurement. Metric names
 * include scope.name(), so instances for different scopes report separately.
 */
package com.weibo.graph.memcache;

import cn.galvevio.api.data.storage.StorageAble;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.weibo.graph.metrics.HitsRatio;
import com.weibo.graph.metrics.InternalMetricsFactory;
import com.weibo.graph.model.Mute;
import com.weibo.graph.model.Mutes;
import com.weibo.graph.service.unit.MutesConverter;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MutesMemcached extends
        FeaturedListMemcached<Mute, Mutes> {

    /**
     * Read once at class load; a null value turns off metrics for every instance.
     */
    private static final MetricRegistry registry;

    /**
     * Per instance because their names include the scope; the constructor makes them all null or
     * all non-null together.
     */
    private final Timer timerForMutes;
    private final Timer timerForMutesCount;
    private final Timer timerForExistenceInMutes;
    private final Timer timerForAddingMutes;
    private final Timer timerForRemovingMutes;
    private final Timer timerForResettingMutes;
    private final Timer timerForDeletingMutes;

    private final HitsRatio hitsRatioForMutes;

    static {
        registry = InternalMetricsFactory.getDefaultMetricsRegistry();
    }

    private final Mute.Scope scope;
    private final MutesConverter converter;

    public MutesMemcached(@Nonnull Mute.Scope scope,
            @Nonnull StorageAble.Type scopeKey) {
        super(scopeKey);

        this.scope = Preconditions.checkNotNull(scope, "scope");
        // Built from the scope, so fromBytes and toBytes always encode for this instance's scope.
        this.converter = new MutesConverter(scope);

        if (registry == null) {
            timerForMutes = null;
            timerForMutesCount = null;
            timerForExistenceInMutes = null;
            timerForAddingMutes = null;
            timerForRemovingMutes = null;
            timerForResettingMutes = null;
            timerForDeletingMutes = null;

            hitsRatioForMutes = null;
        } else {
            timerForMutes = registry.timer(MetricRegistry.name(
                    MutesMemcached.class, scope.name(), "mutes"));
            timerForMutesCount = registry.timer(MetricRegistry.name(
                    MutesMemcached.class, scope.name(), "mutesCount"));
            timerForExistenceInMutes = registry.timer(MetricRegistry.name(
                    MutesMemcached.class, scope.name(), "existsInMutes"));
            timerForAddingMutes = registry.timer(MetricRegistry.name(
                    MutesMemcached.class, scope.name(), "addToMutes"));
            timerForRemovingMutes = registry.timer(MetricRegistry.name(
                    MutesMemcached.class, scope.name(), "removeFromMutes"));
            timerForResettingMutes = registry.timer(MetricRegistry.name(
                    MutesMemcached.class, scope.name(), "resetMutes"));
            timerForDeletingMutes = registry.timer(MetricRegistry.name(
                    MutesMemcached.class, scope.name(), "deleteMutes"));

            hitsRatioForMutes = HitsRatio.of();
            // register throws IllegalArgumentException on a name already present, so a second
            // instance for the same scope against the same registry fails here, whereas
            // registry.timer above hands back the existing timers.
            registry.register(MetricRegistry.name(MutesMemcached.class,
                    scope.name(), "hitsRatio"), hitsRatioForMutes);
        }
    }

    @Override
    @Nullable
    public Mutes featuredList(@Nonnull Long user) {
        // Testing only this method's own timer is enough because the constructor sets all metrics
        // together.
        if (timerForMutes == null) {
            return super.featuredList(user);
        }

        final Timer.Context timer = timerForMutes.time();
        try {
            final Mutes result = super.featuredList(user);
            // Null counts as a miss; any non-null list, including an empty one, counts as a hit.
            if (result != null) {
                hitsRatioForMutes.hit();
            } else {
                hitsRatioForMutes.miss();
            }
            return result;
        } catch (Throwable t) {
            hitsRatioForMutes.exceptioned();
            throw Throwables.propagate(t);
        } finally {
            timer.stop();
        }
    }

    @Override
    @Nullable
    public Integer featuredListCount(@Nonnull Long user) {
        if (timerForMutesCount == null) {
            return super.featuredListCount(user);
        }

        final Timer.Context timer = timerForMutesCount.time();
        try {
            final Integer result = super.featuredListCount(user);
            // Counts share the ratio with list reads.
            if (result != null) {
                hitsRatioForMutes.hit();
            } else {
                hitsRatioForMutes.miss();
            }
            return result;
        } catch (Throwable t) {
            hitsRatioForMutes.exceptioned();
            throw Throwables.propagate(t);
        } finally {
            timer.stop();
        }
    }

    @Override
    @Nullable
    public Boolean existsInFeaturedList(@Nonnull Long user,
            @Nonnull Long uncertain) {
        if (timerForExistenceInMutes == null) {
            return super.existsInFeaturedList(user, uncertain);
        }

        final Timer.Context timer = timerForExistenceInMutes.time();
        try {
            final Boolean result = super.existsInFeaturedList(user, uncertain);
            // True and false both count as hits; only null is a miss.
            if (result != null) {
                hitsRatioForMutes.hit();
            } else {
                hitsRatioForMutes.miss();
            }
            return result;
        } catch (Throwable t) {
            hitsRatioForMutes.exceptioned();
            throw Throwables.propagate(t);
        } finally {
            timer.stop();
        }
    }

    @Override
    @Nullable
    public Boolean addToFeaturedList(@Nonnull Long user,
            @Nonnull Mutes targets, int secondsToExpire) {
        if (timerForAddingMutes == null) {
            return super.addToFeaturedList(user, targets,
                    secondsToExpire);
        }

        final Timer.Context timer = timerForAddingMutes.time();
        try {
            final Boolean result = super.addToFeaturedList(user, targets,
                    secondsToExpire);
            if (result != null) {
                hitsRatioForMutes.hit();
            } else {
                hitsRatioForMutes.miss();
            }
            return result;
        } catch (Throwable t) {
            throw Throwables.propagate(t);
        } finally {
            timer.stop();
        }
    }

    @Override
    @Nullable
    public Boolean removeFromFeaturedList(@Nonnull Long user,
            @Nonnull List<Long> targets,
            int secondsToExpire) {
        if (timerForRemovingMutes == null) {
            return super.removeFromFeaturedList(user, targets,
                    secondsToExpire);
        }

        // Removal itself is left to the parent; this wrapper adds only timing and hit accounting.
        final Timer.Context timer = timerForRemovingMutes.time();
        try {
            final Boolean result = super.removeFromFeaturedList(user, targets,
                    secondsToExpire);
            // A null result from removal counts as a miss.
            if (result != null) {
                hitsRatioForMutes.hit();
            } else {
                hitsRatioForMutes.miss();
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
            @Nonnull Mutes featuredList, int secondsToExpire) {
        if (timerForResettingMutes == null) {
            return super.resetFeaturedList(user, featuredList,
                    secondsToExpire);
        }

        // Reset and delete are timed but record nothing in the ratio.
        final Timer.Context timer = timerForResettingMutes.time();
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
        if (timerForDeletingMutes == null) {
            return super.deleteFeaturedList(user);
        }

        final Timer.Context timer = timerForDeletingMutes.time();
        try {
            return super.deleteFeaturedList(user);
        } catch (Throwable t) {
            throw Throwables.propagate(t);
        } finally {
            timer.stop();
        }
    }

    /**
     * Returns the scope fixed at construction, the same one the converter and metric names use.
     */
    @Nonnull
    public Mute.Scope scope() {
        return scope;
    }

    @Nullable
    @Override
    protected Mutes fromBytes(@Nullable byte[] cachedData) {
        // Null bytes decode to null, which the read methods count as a miss.
        return cachedData != null ? converter.from(cachedData) : null;
    }

    @Nullable
    @Override
    protected byte[] toBytes(@Nonnull Mutes value) {
        return converter.to(value);
    }
}
