/*
 * Decorates the remark cache so each read and write is timed and read results are counted into a
 * hit ratio, with metric names tagged by the storage type passed to the constructor. Each override
 * starts its timer, delegates to RemarkRedisCache and stops the timer in finally; reads also
 * record a hit for a non-null result or a miss for null. Read failures are counted as exceptioned
 * before being rethrown, while write methods return the base result unchanged.
 */
package com.weibo.graph.redis;

import cn.galvevio.api.data.storage.StorageAble;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.base.Throwables;
import com.weibo.graph.metrics.HitsRatio;
import com.weibo.graph.metrics.InternalMetricsFactory;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class RemarkMetricsRedisCache extends RemarkRedisCache {
    private static final MetricRegistry registry = InternalMetricsFactory.getDefaultMetricsRegistry();

    /**
     * Field initialisers supply unregistered metrics, so the methods still work without a
     * registry; measurements then stay in these private objects only.
     */
    private Timer timerForSpecifiedRemarks = new Timer();
    private Timer timerForRemark = new Timer();
    private Timer timerForRemarks = new Timer();
    private Timer timerForUpdatingRemarks = new Timer();
    private Timer timerForUpdatingRemarksIfExists = new Timer();
    private Timer timerForDeletingRemarks = new Timer();
    private Timer timerForResettingRemarks = new Timer();

    private HitsRatio hitsRatioForRemarks = HitsRatio.of();

    public RemarkMetricsRedisCache(StorageAble.Type compoundingKey) {
        super(compoundingKey);
        // With a registry, the fields are replaced by registry-owned metrics named class, storage
        // type and operation; register throws for a name already in use, so only one instance per
        // storage type can be built against the same registry.
        if (registry != null) {
            timerForSpecifiedRemarks = registry.timer(MetricRegistry.name(RemarkMetricsRedisCache.class,
                    compoundingKey.name(), "specifiedRemarks"));
            timerForRemark = registry.timer(MetricRegistry.name(RemarkMetricsRedisCache.class,
                    compoundingKey.name(), "remark"));
            timerForRemarks = registry.timer(MetricRegistry.name(RemarkMetricsRedisCache.class,
                    compoundingKey.name(), "remarks"));
            timerForUpdatingRemarks = registry.timer(MetricRegistry.name(RemarkMetricsRedisCache.class,
                    compoundingKey.name(), "updatingRemarks"));
            timerForUpdatingRemarksIfExists = registry.timer(MetricRegistry.name(RemarkMetricsRedisCache.class,
                    compoundingKey.name(), "updatingRemarksIfExists"));
            timerForDeletingRemarks = registry.timer(MetricRegistry.name(RemarkMetricsRedisCache.class,
                    compoundingKey.name(), "deletingRemarks"));
            timerForResettingRemarks = registry.timer(MetricRegistry.name(RemarkMetricsRedisCache.class,
                    compoundingKey.name(), "resettingRemarks"));

            // This fresh HitsRatio is the one registered; the field initialiser's instance is
            // discarded.
            hitsRatioForRemarks = HitsRatio.of();
            registry.register(MetricRegistry.name(RemarkMetricsRedisCache.class, compoundingKey.name(), "hitsRatio"),
                    hitsRatioForRemarks);
        }
    }

    @Override
    public Map<Long, String> getSpecifiedRemarks(@Nonnull Long user, @Nonnull List<Long> targets) {
        final Timer.Context context = timerForSpecifiedRemarks.time();
        try {
            Map<Long, String> specifiedRemarks = super.getSpecifiedRemarks(user, targets);
            // An empty map is non-null and counts as a hit; only a null result is a miss.
            if (specifiedRemarks != null) {
                hitsRatioForRemarks.hit();
            } else {
                hitsRatioForRemarks.miss();
            }

            return specifiedRemarks;
        } catch (Throwable t) {
            // Counted separately from misses; Throwables.propagate rethrows unchecked exceptions
            // and errors as they are and wraps checked ones in a RuntimeException.
            hitsRatioForRemarks.exceptioned();
            throw Throwables.propagate(t);
        } finally {
            context.stop();
        }
    }

    @Override
    public String getRemark(@Nonnull Long user, @Nonnull Long target) {
        final Timer.Context context = timerForRemark.time();
        try {
            String remark = super.getRemark(user, target);
            // Single-target lookups share the hit ratio with the bulk reads, so the ratio mixes
            // both kinds of read.
            if (remark != null) {
                hitsRatioForRemarks.hit();
            } else {
                hitsRatioForRemarks.miss();
            }

            return remark;
        } catch (Throwable t) {
            hitsRatioForRemarks.exceptioned();
            throw Throwables.propagate(t);
        } finally {
            context.stop();
        }
    }

    @Override
    public Map<Long, String> getRemarks(@Nonnull Long user) {
        final Timer.Context context = timerForRemarks.time();
        try {
            Map<Long, String> remarks = super.getRemarks(user);
            if (remarks != null) {
                hitsRatioForRemarks.hit();
            } else {
                hitsRatioForRemarks.miss();
            }

            return remarks;
        } catch (Throwable t) {
            hitsRatioForRemarks.exceptioned();
            throw Throwables.propagate(t);
        } finally {
            context.stop();
        }
    }

    @Override
    public boolean setRemarks(@Nonnull Long user, @Nonnull Map<Long, String> newRemarks, int secondsToExpire) {
        // setRemarks is timed with the timer named resettingRemarks; none of the four write
        // methods records into the hit ratio.
        final Timer.Context context = timerForResettingRemarks.time();
        try {
            return super.setRemarks(user, newRemarks, secondsToExpire);
        } catch (Throwable t) {
            throw Throwables.propagate(t);
        } finally {
            context.stop();
        }
    }

    @Override
    public boolean updateRemarks(@Nonnull Long user, @Nonnull Map<Long, String> updateRemarks, int secondsToExpire) {
        final Timer.Context context = timerForUpdatingRemarks.time();
        try {
            return super.updateRemarks(user, updateRemarks, secondsToExpire);
        } catch (Throwable t) {
            throw Throwables.propagate(t);
        } finally {
            context.stop();
        }
    }

    @Override
    public boolean updateRemarksIfExists(@Nonnull Long user, @Nonnull Map<Long, String> updateRemarks, int secondsToExpire) {
        // Kept on its own timer apart from updateRemarks, so the latency of the conditional update
        // is reported separately.
        final Timer.Context context = timerForUpdatingRemarksIfExists.time();
        try {
            return super.updateRemarksIfExists(user, updateRemarks, secondsToExpire);
        } catch (Throwable t) {
            throw Throwables.propagate(t);
        } finally {
            context.stop();
        }
    }

    @Override
    public boolean deleteRemarks(@Nonnull Long user, @Nonnull List<Long> followers, int secondsToExpire) {
        final Timer.Context context = timerForDeletingRemarks.time();
        try {
            return super.deleteRemarks(user, followers, secondsToExpire);
        } catch (Throwable t) {
            throw Throwables.propagate(t);
        } finally {
            context.stop();
        }
    }
}
