/*
 * Caches each user's block list as bytes and records metrics around every cache operation. Each
 * override starts a timer, delegates to FeaturedListMemcached and stops the timer in finally, so
 * failed calls are timed too. The three reads, plus add and remove, feed one shared HitsRatio: a
 * non-null result counts as a hit and null as a miss. Only the reads also count thrown failures.
 * Serialisation goes through an injected BlocksConverter, which must be set before any call
 * reaches fromBytes or toBytes.
 */
package com.weibo.graph.memcache;

import cn.galvevio.api.data.storage.StorageAble;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.weibo.graph.metrics.HitsRatio;
import com.weibo.graph.metrics.InternalMetricsFactory;
import com.weibo.graph.model.Block;
import com.weibo.graph.model.Blocks;
import com.weibo.graph.service.unit.BlocksConverter;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.codahale.metrics.MetricRegistry.name;

public class BlocksMemcached extends FeaturedListMemcached<Block, Blocks> {
    /**
     * All metrics are static, so every instance reports into the same timers and the same hit
     * ratio in the default registry.
     */
    private static final MetricRegistry registry;
    private static final Timer timerForBlocks;
    private static final Timer timerForBlocksCount;
    private static final Timer timerForExistenceInBlocks;
    private static final Timer timerForAddingBlocks;
    private static final Timer timerForRemovingBlocks;
    private static final Timer timerForResettingBlocks;
    private static final Timer timerForDeletingBlocks;
    private static final HitsRatio hitsRatioForBlocks;
    static {
        registry = InternalMetricsFactory.getDefaultMetricsRegistry();
        timerForBlocks = registry.timer(name(BlocksMemcached.class, "blocks"));
        timerForBlocksCount = registry.timer(name(BlocksMemcached.class, "blocksCount"));
        timerForExistenceInBlocks = registry.timer(name(BlocksMemcached.class, "existsInBlocks"));
        timerForAddingBlocks = registry.timer(name(BlocksMemcached.class, "addToBlocks"));
        timerForRemovingBlocks = registry.timer(name(BlocksMemcached.class, "removeFromBlocks"));
        timerForResettingBlocks = registry.timer(name(BlocksMemcached.class, "resetBlocks"));
        timerForDeletingBlocks = registry.timer(name(BlocksMemcached.class, "deleteBlocks"));
        hitsRatioForBlocks = HitsRatio.of();
        // Registered under the class-qualified name hitsRatio, next to the timers created above.
        registry.register(name(BlocksMemcached.class, "hitsRatio"), hitsRatioForBlocks);
    }

    public BlocksMemcached() {
        // The storage type fixes the key namespace that the parent's key resolver uses for every
        // user.
        super(StorageAble.Type.friendlist_blacklist);
    }

    @Nullable
    @Override
    public Blocks featuredList(@Nonnull Long user) {
        final Timer.Context context = timerForBlocks.time();
        try {
            // The inner try lets the catch record the failure before the outer finally stops the
            // timer. Throwables.propagate rethrows unchecked throwables unchanged and wraps
            // checked ones in RuntimeException.
            try {
                final Blocks list = super.featuredList(user);
                // A null list means nothing is cached for the user, which counts as a miss.
                if (list != null) {
                    hitsRatioForBlocks.hit();
                } else {
                    hitsRatioForBlocks.miss();
                }
                return list;
            } catch (Throwable throwable) {
                hitsRatioForBlocks.exceptioned();
                throw Throwables.propagate(throwable);
            }
        } finally {
            context.stop();
        }
    }

    @Nullable
    @Override
    public Integer featuredListCount(@Nonnull Long user) {
        final Timer.Context context = timerForBlocksCount.time();
        try {
            try {
                final Integer count = super.featuredListCount(user);
                // A cached empty list gives count 0, which is a hit. Only an absent entry gives
                // null.
                if (count != null) {
                    hitsRatioForBlocks.hit();
                } else {
                    hitsRatioForBlocks.miss();
                }
                return count;
            } catch (Throwable throwable) {
                hitsRatioForBlocks.exceptioned();
                throw Throwables.propagate(throwable);
            }
        } finally {
            context.stop();
        }
    }

    @Nullable
    @Override
    public Boolean existsInFeaturedList(@Nonnull Long user, @Nonnull Long uncertain) {
        final Timer.Context context = timerForExistenceInBlocks.time();
        try {
            try {
                final Boolean exists = super.existsInFeaturedList(user, uncertain);
                // false means the list is cached but lacks the target, and that still counts as a
                // hit.
                if (exists != null) {
                    hitsRatioForBlocks.hit();
                } else {
                    hitsRatioForBlocks.miss();
                }
                return exists;
            } catch (Throwable throwable) {
                hitsRatioForBlocks.exceptioned();
                throw Throwables.propagate(throwable);
            }
        } finally {
            context.stop();
        }
    }

    @Nullable
    @Override
    public Boolean addToFeaturedList(@Nonnull Long user, @Nonnull Blocks targets, int secondsToExpire) {
        final Timer.Context context = timerForAddingBlocks.time();
        try {
            try {
                final Boolean added = super.addToFeaturedList(user, targets, secondsToExpire);
                // The parent returns null only when no list is cached, so a miss here means
                // nothing was written. Both true and false count as hits, including false after
                // failed compare-and-set attempts.
                if (added != null) {
                    hitsRatioForBlocks.hit();
                } else {
                    hitsRatioForBlocks.miss();
                }
                return added;
            } catch (Throwable throwable) {
                throw Throwables.propagate(throwable);
            }
        } finally {
            context.stop();
        }
    }

    @Nullable
    @Override
    public Boolean removeFromFeaturedList(@Nonnull Long user, @Nonnull List<Long> targets, int secondsToExpire) {
        final Timer.Context context = timerForRemovingBlocks.time();
        try {
            try {
                final Boolean removed = super.removeFromFeaturedList(user, targets, secondsToExpire);
                // Same rule as for add: null means no cached list existed to remove from.
                if (removed != null) {
                    hitsRatioForBlocks.hit();
                } else {
                    hitsRatioForBlocks.miss();
                }
                return removed;
            } catch (Throwable throwable) {
                throw Throwables.propagate(throwable);
            }
        } finally {
            context.stop();
        }
    }

    @Override
    public boolean resetFeaturedList(@Nonnull Long user, @Nonnull Blocks featuredList, int secondsToExpire) {
        // Reset is only timed and does not touch the hit ratio.
        final Timer.Context context = timerForResettingBlocks.time();
        try {
            return super.resetFeaturedList(user, featuredList, secondsToExpire);
        } catch (Throwable throwable) {
            throw Throwables.propagate(throwable);
        } finally {
            context.stop();
        }
    }

    @Override
    public boolean deleteFeaturedList(@Nonnull Long user) {
        // Delete is only timed and does not touch the hit ratio.
        final Timer.Context context = timerForDeletingBlocks.time();
        try {
            return super.deleteFeaturedList(user);
        } catch (Throwable throwable) {
            throw Throwables.propagate(throwable);
        } finally {
            context.stop();
        }
    }

    @Nullable
    @Override
    protected Blocks fromBytes(@Nullable byte[] cachedData) {
        // Null input, as on a cache miss, short-circuits to null without calling the converter.
        return cachedData != null ? converter.from(cachedData) : null;
    }

    @Nullable
    @Override
    protected byte[] toBytes(@Nonnull Blocks value) {
        // Throws NullPointerException if setConverter has not been called.
        return converter.to(value);
    }

    /** {@linkplain com.weibo.graph.service.unit.BlocksConverter} */
    private BlocksConverter converter;
    /**
     * Rejects null, so once a converter is set it stays usable for fromBytes and toBytes.
     */
    public void setConverter(@Nonnull BlocksConverter converter) {
        this.converter = Preconditions.checkNotNull(converter, "converter");
    }
}
