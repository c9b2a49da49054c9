package cn.galvevio.api.data.service;

import cn.galvevio.api.user.UserAttentions;

/**
 * The users a user has muted out of the account timeline.
 */
public interface AccountTimeLineFilterService {

    /**
     * From the cache only; a miss gives null and reloads the cache in the background.
     */
    UserAttentions getAccountTimeLineFilteredIds(long fromUid);

    /**
     * From the cache, else from the database.
     */
    UserAttentions getAccountTimeLineFilteredIdsFromMCDB(long fromUid);
}
