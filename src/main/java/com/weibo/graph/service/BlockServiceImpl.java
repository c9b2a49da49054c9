/*
 * Answers and updates a user's block list with a memcached copy in front of a DAO. Reads try the
 * cache and fall back to the DAO on a miss or a cache exception, writing the DAO result back
 * unless the cache threw; a DAO failure becomes IllegalStateException. Writes go to the DAO first
 * and then patch the cache incrementally, and cache errors are only logged. While the inherited
 * degradation switch is on, reads return 0, false or an empty list without touching either store,
 * but writes still proceed.
 */
package com.weibo.graph.service;

import cn.galvevio.api.data.dao.BlockDao;
import cn.galvevio.api.data.logging.InternalLogger;
import cn.galvevio.api.data.logging.InternalLoggerFactory;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.weibo.graph.memcache.BlocksMemcached;
import com.weibo.graph.model.Block;
import com.weibo.graph.model.Blocks;
import com.weibo.graph.model.IdUser;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.dao.DataAccessException;

/**
 * TODO 可迁移部分抽取公共服务父类
 *
 */
public class BlockServiceImpl extends DegradableService implements BlockService {
    private static final InternalLogger WARN_LOG = InternalLoggerFactory.getInstance("warn");
    private static final InternalLogger ERROR_LOG = InternalLoggerFactory.getInstance("error");

    private BlocksMemcached memcached;
    private BlockDao dao;

    @Override
    public int blocksCount(@Nonnull IdUser user) {
        Preconditions.checkNotNull(user, "user");
        if (serviceDegraded()) {
            return 0;
        }
        // Set when the cache threw, so the refill below is skipped rather than calling a cache
        // that just failed; a null count is a plain miss and still leads to a refill.
        boolean memcachedCrashed = false;
        try {
            Integer countFromMemcached = memcached.featuredListCount(user.userId());
            if (countFromMemcached != null) {
                return countFromMemcached;
            }
        } catch (Exception e) {
            memcachedCrashed = true;
            ERROR_LOG.error("Unexpected Exception={} Caught in blocks memcached", e.getClass().getName(), e);
        }
        try {
            // Only DataAccessException is turned into IllegalStateException; other runtime
            // exceptions from the DAO reach the caller unchanged.
            Blocks blocks = dao.blocks(user);
            if (!memcachedCrashed) {
                try {
                    if (!memcached.resetFeaturedList(user.userId(), blocks)) {
                        WARN_LOG.warn("Unexpected Failure Resulted from set Operation for User={} in blocks memcached", user.userId());
                    }
                } catch (Exception e) {
                    ERROR_LOG.error("Unexpected Exception={} Caught in blocks memcached", e.getClass().getName(), e);
                }
            }
            return blocks.size();
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in blocks dao", e.getClass().getName(), e);
            throw new IllegalStateException("currently all backed resources(memcached and database) of Block Service are dead");
        }
    }

    @Override
    public boolean isExistingBlock(@Nonnull Block uncertainBlock) {
        Preconditions.checkNotNull(uncertainBlock, "uncertain block");
        if (serviceDegraded()) {
            return false;
        }
        // Loads the source user's whole list through blocks(), so a cache miss costs a DAO read
        // and a cache refill.
        Blocks blocks = blocks(uncertainBlock.source());
        return blocks.contains(uncertainBlock);
    }

    @Nonnull
    @Override
    public Blocks retainExistingBlocks(@Nonnull Blocks uncertainBlocks) {
        Preconditions.checkNotNull(uncertainBlocks, "uncertain blocks");
        // An empty query returns at once with no cache or DAO access; otherwise the result keeps
        // the input's iteration order, and it comes back empty while degraded because blocks()
        // does.
        if (uncertainBlocks.isEmpty()) {
            return Blocks.emptyBlocksForSource(uncertainBlocks.source());
        } else {
            Blocks existingBlocks = Blocks.forSource(uncertainBlocks.source());
            Blocks blocks = blocks(uncertainBlocks.source());
            for (Block uncertain : uncertainBlocks) {
                if (blocks.contains(uncertain)) {
                    existingBlocks.add(uncertain);
                }
            }
            return existingBlocks;
        }
    }

    @Override
    @Nonnull
    public Blocks blocks(@Nonnull IdUser user) {
        Preconditions.checkNotNull(user, "user");
        if (serviceDegraded()) {
            return Blocks.emptyBlocksForSource(user);
        }
        // Same cache-aside flow as blocksCount but returning the list itself; null from the cache
        // means a miss.
        boolean memcachedCrashed = false;
        try {
            Blocks blocks = memcached.featuredList(user.userId());
            if (blocks != null) {
                return blocks;
            }
        } catch (Exception e) {
            memcachedCrashed = true;
            ERROR_LOG.error("Unexpected Exception={} Caught in blocks memcached", e.getClass().getName(), e);
        }
        try {
            Blocks blocks = dao.blocks(user);
            if (!memcachedCrashed) {
                try {
                    if (!memcached.resetFeaturedList(user.userId(), blocks)) {
                        WARN_LOG.warn("Unexpected Failure Resulted from set Operation for User={} in blocks memcached", user.userId());
                    }
                } catch (Exception e) {
                    ERROR_LOG.error("Unexpected Exception={} Caught in blocks memcached", e.getClass().getName(), e);
                }
            }
            return blocks;
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in blocks dao", e.getClass().getName(), e);
            throw new IllegalStateException("currently all backed resources(memcached and database) of Block Service are dead");
        }
    }

    @Override
    public boolean addBlock(@Nonnull Block newBlock) {
        Preconditions.checkNotNull(newBlock, "new block");
        // A time is required on every new block; the block is wrapped in a one-entry list so the
        // batch path does the work.
        Preconditions.checkArgument(newBlock.time() != null, "new block must have a specified time");
        Blocks newBlocks = Blocks.forSource(newBlock.source(), 1);
        newBlocks.add(newBlock);
        return addBlocks(newBlocks);
    }

    @Override
    public boolean removeBlock(@Nonnull Block existingBlock) {
        Preconditions.checkNotNull(existingBlock, "existing block");
        Blocks existingBlocks = Blocks.forSource(existingBlock.source(), 1);
        existingBlocks.add(existingBlock);
        return removeBlocks(existingBlocks);
    }

    @Override
    public boolean addBlocks(@Nonnull Blocks newBlocks) {
        Preconditions.checkNotNull(newBlocks, "new blocks");
        // Every time is checked before any write, so one block without a time rejects the whole
        // batch with IllegalArgumentException.
        for (Block nb : newBlocks) {
            Preconditions.checkArgument(nb.time() != null, "new block must have a specified time");
        }
        try {
            int daoAdded = dao.addBlocks(newBlocks);
            // Zero rows added is read as every block already existing: the call reports success
            // and leaves the cache alone. A positive count patches the cache and returns true; a
            // negative one still patches the cache but returns false.
            if (daoAdded == 0) {
                WARN_LOG.warn("Unexpected Duplicate Record Resulted from add Operation for User={} on New Blocks={} in blocks dao", newBlocks.source().userId(), newBlocks);
                return true;
            } else {
                addBlocksCache(newBlocks);
                return daoAdded >= 0;
            }
        } catch (DataAccessException e) {
            // A database failure returns false and leaves the cache untouched.
            ERROR_LOG.error("Unexpected Exception={} Caught in blocks dao", e.getClass().getName(), e);
            return false;
        }
    }

    @Override
    public boolean removeBlocks(@Nonnull Blocks existingBlocks) {
        Preconditions.checkNotNull(existingBlocks, "existing blocks");
        // Null entries are rejected with NullPointerException before the DAO is called; zero rows
        // removed is handled like the duplicate case in addBlocks.
        for (Block eb : existingBlocks) {
            Preconditions.checkNotNull(eb, "existing block");
        }
        try {
            int daoRmvd = dao.removeBlocks(existingBlocks);
            if (daoRmvd == 0) {
                WARN_LOG.warn("Unexpected Missing Records Resulted from remove Operation for User={} on Existing Blocks={} in blocks dao", existingBlocks.source().userId(), existingBlocks);
                return true;
            } else {
                removeBlocksCache(existingBlocks);
                return daoRmvd >= 0;
            }
        } catch (DataAccessException e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in blocks dao", e.getClass().getName(), e);
            return false;
        }
    }

    @Override
    public void addBlocksCache(@Nonnull Blocks newBlocks) {
        Preconditions.checkNotNull(newBlocks, "new blocks");
        for (Block nb : newBlocks) {
            Preconditions.checkArgument(nb.time() != null, "new block must have a specified time");
        }
        try {
            // Only an explicit false from the cache is logged as a failure; null passes silently,
            // and any exception is logged and swallowed so a cache problem never fails the
            // database write that came before it.
            Boolean cacheAdded = memcached.addToFeaturedList(newBlocks.source().userId(), newBlocks);
            if (cacheAdded != null && !cacheAdded) {
                WARN_LOG.warn("Unexpected Failure Resulted from add Operation for User={} on New Blocks={} in blocks memcached", newBlocks.source().userId(), newBlocks);
            }
        } catch (Exception e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in blocks memcached", e.getClass().getName(), e);
        }
    }

    @Override
    public void removeBlocksCache(@Nonnull Blocks existingBlocks) {
        Preconditions.checkNotNull(existingBlocks, "existing blocks");
        for (Block eb : existingBlocks) {
            Preconditions.checkNotNull(eb, "existing block");
        }
        // Lists.transform gives a lazy view, so target ids are computed from the blocks whenever
        // the cache call reads them; entries are already checked non-null.
        List<Long> targets = Lists.transform(existingBlocks, new Function<Block, Long>() {
            @Override
            @Nullable
            public Long apply(@Nullable Block input) {
                return input.target().userId();
            }
        });
        try {
            Boolean removed = memcached.removeFromFeaturedList(existingBlocks.source().userId(), targets);
            if (removed != null && !removed) {
                WARN_LOG.warn("Unexpected Failure Resulted from remove Operation for User={} on Existing Blocks={} in blocks memcached", existingBlocks.source().userId(), existingBlocks);
            }
        } catch (Exception e) {
            ERROR_LOG.error("Unexpected Exception={} Caught in blocks memcached", e.getClass().getName(), e);
        }
    }

    public void setMemcached(@Nonnull BlocksMemcached memcached) {
        // Both setters reject null with NullPointerException, so neither field can be set to null.
        this.memcached = Preconditions.checkNotNull(memcached, "memcached");
    }

    public void setDao(@Nonnull BlockDao dao) {
        this.dao = Preconditions.checkNotNull(dao, "dao");
    }

}
