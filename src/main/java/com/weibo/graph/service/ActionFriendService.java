package com.weibo.graph.service;

import cn.galvevio.api.data.model.ActionRecomm;

import java.util.Map;
import java.util.Set;

/**
 * A user's interactions with other users ("relation heat").
 */
public interface ActionFriendService {

    /**
     * @return the user's interactions as JSON.
     */
    String getActionRecomm(long uid);

    /**
     * @return the user's interactions by the uid interacted with, for the account timeline.
     */
    Map<Long, Set<ActionRecomm>> getActionForTimeLine(long uid);
}
