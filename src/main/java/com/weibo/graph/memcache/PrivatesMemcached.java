/*
 * Caches each user's privates list under the attention_uid_secret storage type, deferring every
 * public cache operation to FeaturedListMemcached. Each of those operations is wrapped in a static
 * Codahale timer created when the class loads. Reads, adds and removals also record hits and
 * misses in one shared HitsRatio, with exceptions counted only for the three reads. Encoding and
 * decoding go through a PrivatesConverter injected by setConverter, which must run before any
 * operation that touches cached bytes.
 */
package com.weibo.graph.memcache;

import cn.galvevio.api.data.storage.StorageAble;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.weibo.graph.metrics.HitsRatio;
import com.weibo.graph.metrics.InternalMetricsFactory;
import com.weibo.graph.model.Private;
import com.weibo.graph.model.Privates;
import com.weibo.graph.service.unit.PrivatesConverter;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PrivatesMemcached extends
        FeaturedListMemcached<Private, Privates> {

    private static final MetricRegistry registry;
    /**
     * Static, so all instances share each timer.
     */
    private static final Timer timerForPrivates;
    private static final Timer timerForPrivatesCount;
    private static final Timer timerForExistenceInPrivates;
    private static final Timer timerForAddingPrivates;
    private static final Timer timerForRemovingPrivates;
    private static final Timer timerForResettingPrivates;
    private static final Timer timerForDeletingPrivates;

    /**
     * Shared by the three reads, adds and removals, so its figures mix all five kinds of call.
     */
    private static final HitsRatio hitsRatioForPrivates;

    /**
     * Null until setConverter runs.
     */
    private PrivatesConverter converter;

    static {
        registry = InternalMetricsFactory.getDefaultMetricsRegistry();

        timerForPrivates = registry.timer(MetricRegistry.name(
                PrivatesMemcached.class, "privates"));
        timerForPrivatesCount = registry.timer(MetricRegistry.name(
                PrivatesMemcached.class, "privatesCount"));
        timerForExistenceInPrivates = registry.timer(MetricRegistry.name(
                PrivatesMemcached.class, "existsInPrivates"));
        timerForAddingPrivates = registry.timer(MetricRegistry.name(
                PrivatesMemcached.class, "addToPrivates"));
        timerForRemovingPrivates = registry.timer(MetricRegistry.name(
                PrivatesMemcached.class, "removeFromPrivates"));
        timerForResettingPrivates = registry.timer(MetricRegistry.name(
                PrivatesMemcached.class, "resetPrivates"));
        timerForDeletingPrivates = registry.timer(MetricRegistry.name(
                PrivatesMemcached.class, "deletePrivates"));

        hitsRatioForPrivates = HitsRatio.of();
        // register throws IllegalArgumentException on a duplicate name, so this name must stay
        // unique in the default registry.
        registry.register(MetricRegistry.name(PrivatesMemcached.class,
                "hitsRatio"), hitsRatioForPrivates);
    }

    /**
     * Fixes the storage type; the converter is injected separately.
     */
    public PrivatesMemcached() {
        super(StorageAble.Type.attention_uid_secret);
    }

    @Override
    @Nullable
    public Privates featuredList(@Nonnull Long user) {
        final Timer.Context timer = timerForPrivates.time();
        try {
            final Privates result = super.featuredList(user);
            // Null counts as a miss; any non-null list, including an empty one, counts as a hit.
            if (result != null) {
                hitsRatioForPrivates.hit();
            } else {
                hitsRatioForPrivates.miss();
            }
            return result;
        } catch (Throwable t) {
            hitsRatioForPrivates.exceptioned();
            throw Throwables.propagate(t);
        } finally {
            timer.stop();
        }
    }

    @Override
    @Nullable
    public Integer featuredListCount(@Nonnull Long user) {
        final Timer.Context timer = timerForPrivatesCount.time();
        try {
            final Integer result = super.featuredListCount(user);
            // Counts share the ratio with list reads.
            if (result != null) {
                hitsRatioForPrivates.hit();
            } else {
                hitsRatioForPrivates.miss();
            }
            return result;
        } catch (Throwable t) {
            hitsRatioForPrivates.exceptioned();
            throw Throwables.propagate(t);
        } finally {
            timer.stop();
        }
    }

    @Override
    @Nullable
    public Boolean existsInFeaturedList(@Nonnull Long user,
            @Nonnull Long uncertain) {
        final Timer.Context timer = timerForExistenceInPrivates.time();
        try {
            final Boolean result = super.existsInFeaturedList(user, uncertain);
            // True and false both count as hits; only null is a miss.
            if (result != null) {
                hitsRatioForPrivates.hit();
            } else {
                hitsRatioForPrivates.miss();
            }
            return result;
        } catch (Throwable t) {
            hitsRatioForPrivates.exceptioned();
            throw Throwables.propagate(t);
        } finally {
            timer.stop();
        }
    }

    @Override
    @Nullable
    public Boolean addToFeaturedList(@Nonnull Long user,
            @Nonnull Privates targets, int secondsToExpire) {
        final Timer.Context timer = timerForAddingPrivates.time();
        try {
            final Boolean result = super.addToFeaturedList(user, targets,
                    secondsToExpire);
            // A null result from the add counts as a miss.
            if (result != null) {
                hitsRatioForPrivates.hit();
            } else {
                hitsRatioForPrivates.miss();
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
            @Nonnull List<Long> targets, int secondsToExpire) {
        final Timer.Context timer = timerForRemovingPrivates.time();
        try {
            final Boolean result = super.removeFromFeaturedList(user, targets,
                    secondsToExpire);
            // Removal also feeds the ratio, with null counted as a miss.
            if (result != null) {
                hitsRatioForPrivates.hit();
            } else {
                hitsRatioForPrivates.miss();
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
            @Nonnull Privates featuredList, int secondsToExpire) {
        // Reset and delete are timed but record nothing in the ratio.
        final Timer.Context timer = timerForResettingPrivates.time();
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
        final Timer.Context timer = timerForDeletingPrivates.time();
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
    protected Privates fromBytes(@Nullable byte[] cachedData) {
        // Null bytes decode to null; other bytes need the converter set, or this throws
        // NullPointerException.
        return cachedData != null ? converter.from(cachedData) : null;
    }

    @Nullable
    @Override
    protected byte[] toBytes(@Nonnull Privates value) {
        return converter.to(value);
    }

    public void setConverter(PrivatesConverter converter) {
        // Rejects null with NullPointerException before assigning, leaving the previous converter
        // in place.
        this.converter = Preconditions.checkNotNull(converter, "converter");
    }
}
