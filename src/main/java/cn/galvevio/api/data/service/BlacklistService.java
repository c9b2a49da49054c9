package cn.galvevio.api.data.service;

import cn.galvevio.api.data.model.BlacklistWrapper;

/**
 * A user's blacklist in the API's shape (uids and seconds).
 */
public interface BlacklistService {

    BlacklistWrapper getBlacklist(long user);

    boolean addBlacklistBlock(long user, long[] newBlocks, int type, long addTime);

    boolean addBlacklistBlock(long user, long newBlock, int type, long addTime);

    boolean delBlacklistBlock(long user, long existingBlock);

    boolean delBlacklistBlock(long user, long[] existingBlocks);
}
