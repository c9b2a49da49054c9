package com.weibo.graph.service;

import com.weibo.graph.model.AccountReadRec;

/**
 * The cached "smart" account timeline of a user and how far the user has read it.
 */
public interface AccountTimelineSmartService {

    String getAccountTimelineSmart(long uid);

    /**
     * Drops the cached timeline, e.g. after the user's followings changed.
     */
    boolean clearAccountTimelineSmart(long uid);

    boolean setAccountTimelineSmart(long uid, String value);

    AccountReadRec getAccountReadRec(long uid);
}
