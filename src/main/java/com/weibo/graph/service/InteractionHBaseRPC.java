package com.weibo.graph.service;

import cn.galvevio.api.data.model.Interaction;

/**
 * The interactions of a user kept in the key-list (HBase) store.
 */
public interface InteractionHBaseRPC {

    /**
     * @return the first count interactions, or null when there are none.
     */
    Interaction getInteractionByCount(long uid, int count);
}
