package com.weibo.graph.service;

import com.weibo.graph.model.RecommendExt;

/**
 * The friend recommendations of a user, read through a cache.
 */
public interface RecommendFriendStorage {

    /**
     * @return the recommendations with the source they came from; never null.
     */
    RecommendExt getRecommend(long uid);

    /**
     * Caches recommendations read by getRecommend, as their source calls for.
     */
    boolean setRecommendDataToMC(RecommendExt recommExt);
}
