/*
 * Maps a user's blacklist operations onto BlockService calls, building IdUser and Block values for
 * the source user and each target. Source ids below 1000 are rejected before any service call,
 * giving an empty blacklist or false. Reads go through BlacklistWrapperConverter, while
 * updateBlacklistMC touches only the block cache through addBlocksCache and removeBlocksCache,
 * without the id check. blockService must be set through its setter before any call that reaches
 * it.
 */
package cn.galvevio.api.data.service.impl;

import cn.galvevio.api.commons.util.SecondTimer;
import cn.galvevio.api.data.model.Blacklist;
import cn.galvevio.api.data.model.BlacklistWrapper;
import cn.galvevio.api.data.service.BlacklistService;

import com.google.common.base.Preconditions;
import com.weibo.graph.model.Block;
import com.weibo.graph.model.Blocks;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.service.BlockService;
import com.weibo.graph.service.unit.BlacklistWrapperConverter;
import com.weibo.graph.stream.events.local.MillisecondsTime;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class BlacklistServiceImpl implements BlacklistService {

    private final BlacklistWrapperConverter blacklistWrapperConverter;
    private BlockService blockService;

    public BlacklistServiceImpl() {
        this.blacklistWrapperConverter = new BlacklistWrapperConverter();
    }

    @Nonnull
    public BlacklistWrapper getBlacklist(long user) {
        if (isInvalidFromUid(user)) {
            return emptyBlacklistWrapper();
        }

        Blocks blocks = blockService.blocks(new IdUser(user));

        // The converter returns a two-part value, and its second part, taken with getT2, is the
        // wrapper handed back.
        return blacklistWrapperConverter.from(blocks).getT2();
    }

    /**
     * For a valid source, null newBlocks throws NullPointerException with message "new blocks" and
     * an empty array returns false. Every block shares one timestamp, addTime or the current
     * second from SecondTimer when addTime is 0, and all go in one addBlocks call.
     */
    public boolean addBlacklistBlock(long user, @Nonnull long[] newBlocks, int type, long addTime) {
        if (isInvalidFromUid(user)) {
            return false;
        }

        Preconditions.checkNotNull(newBlocks, "new blocks");
        if (newBlocks.length == 0) {
            return false;
        }

        IdUser source = new IdUser(user);
        MillisecondsTime millisecondsTime = MillisecondsTime.convertAndTimeSeconds(
                addTime == 0 ? SecondTimer.currentTimeSeconds() : addTime);

        Blocks blocks = Blocks.forSource(source, newBlocks.length);
        for (long toUid : newBlocks) {
            blocks.add(Block.blockFor(source, new IdUser(toUid), millisecondsTime));
        }

        return blockService.addBlocks(blocks);
    }

    /**
     * Single-target form with the same source check and the same rule for addTime 0.
     */
    public boolean addBlacklistBlock(long user, long newBlock, int type, long addTime) {
        if (isInvalidFromUid(user)) {
            return false;
        }

        return blockService.addBlock(Block.blockFor(new IdUser(user), new IdUser(newBlock),
                MillisecondsTime.convertAndTimeSeconds(
                        addTime == 0 ? SecondTimer.currentTimeSeconds() : addTime)));
    }

    public boolean delBlacklistBlock(long user, long existingBlock) {
        if (isInvalidFromUid(user)) {
            return false;
        }

        return blockService.removeBlock(Block.blockItem(new IdUser(user), new IdUser(existingBlock)));
    }

    /**
     * For a valid source, null throws with message "existing blocks" and an empty array returns
     * false; the blocks carry no timestamp and go in one removeBlocks call.
     */
    public boolean delBlacklistBlock(long user, @Nonnull long[] existingBlocks) {
        if (isInvalidFromUid(user)) {
            return false;
        }

        Preconditions.checkNotNull(existingBlocks, "existing blocks");
        if (existingBlocks.length == 0) {
            return false;
        }

        IdUser source = new IdUser(user);
        Blocks blocks = Blocks.forSource(source, existingBlocks.length);
        for (long toUid : existingBlocks) {
            blocks.add(Block.blockItem(source, new IdUser(toUid)));
        }

        return blockService.removeBlocks(blocks);
    }

    /**
     * Zero and negative ids count as invalid too; 999 is rejected, 1000 accepted.
     */
    private boolean isInvalidFromUid(long user) {
        return user < 1000;
    }

    @Nonnull
    private BlacklistWrapper emptyBlacklistWrapper() {
        List<Blacklist> empty = Collections.emptyList();
        return new BlacklistWrapper(empty);
    }

    // operation: 1 表示加入缓存，-1 表示从缓存删除
    public void updateBlacklistMC(long fromUid, @Nonnull long[] updatingBlocks, int type, long addTime,
                                  int operation) {

        // No source check here and addTime is used as given, 0 included; an operation other than 1
        // or -1 builds an empty Blocks and sends nothing.
        IdUser source = new IdUser(fromUid);
        Blocks blocks = Blocks.forSource(source, updatingBlocks.length);

        if (operation == 1) {
            for (long toUid : updatingBlocks) {
                blocks.add(Block.blockFor(
                        source, new IdUser(toUid), MillisecondsTime.convertAndTimeSeconds(addTime)));
            }
            blockService.addBlocksCache(blocks);
        } else if (operation == -1) {
            for (long toUid : updatingBlocks) {
                blocks.add(Block.blockItem(source, new IdUser(toUid)));
            }
            blockService.removeBlocksCache(blocks);
        }
    }

    public void setBlockService(BlockService blockService) {
        // Rejects null with message "block service".
        this.blockService = Preconditions.checkNotNull(blockService, "block service");
    }

}
