package cn.galvevio.api.data.service;

import cn.galvevio.api.data.model.PageAttentionResult;

/**
 * The pages users follow.
 */
public interface PageFriendService {

    /**
     * @return the pages uid follows, newest first, from the cursor (an offset), with their types
     *         and add times; group-type pages are left out
     */
    PageAttentionResult<long[]> getFriends(long uid, int cursor, int count);
}
