package com.weibo.graph.service;

import cn.galvevio.api.data.model.Recommended;

/**
 * The friend recommendations of a user kept in the key-list (HBase) store.
 */
public interface RecommendHBaseRPC {

    /**
     * @return the first count recommendations, or null when there are none.
     */
    Recommended getRecommendByCount(long uid, int count);
}
