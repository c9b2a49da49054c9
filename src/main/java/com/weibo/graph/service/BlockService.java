/*
 * Declares block operations in pairs, one taking a single Block and one taking a whole Blocks
 * list, for checks, adds and removes alike.
 */
package com.weibo.graph.service;

import com.weibo.graph.model.Block;
import com.weibo.graph.model.Blocks;
import com.weibo.graph.model.IdUser;

import javax.annotation.Nonnull;

/**
 * A user's blocks (blacklist): read, check, add and remove, and patch the cache alone.
 */
public interface BlockService {

    @Nonnull
    Blocks blocks(@Nonnull IdUser user);

    int blocksCount(@Nonnull IdUser user);

    boolean isExistingBlock(@Nonnull Block uncertainBlock);

    /**
     * The given list may hold blocks that are not stored; the result is marked never null, so
     * callers need no null check.
     */
    @Nonnull
    Blocks retainExistingBlocks(@Nonnull Blocks uncertainBlocks);

    boolean addBlock(@Nonnull Block newBlock);

    boolean addBlocks(@Nonnull Blocks newBlocks);

    boolean removeBlock(@Nonnull Block existingBlock);

    boolean removeBlocks(@Nonnull Blocks existingBlocks);

    void addBlocksCache(@Nonnull Blocks newBlocks);

    void removeBlocksCache(@Nonnull Blocks existingBlocks);
}
