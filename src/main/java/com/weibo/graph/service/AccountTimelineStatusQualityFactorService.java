package com.weibo.graph.service;

import com.weibo.graph.model.AccountTimelineStatusQualityFactor;

import java.util.Date;
import java.util.Set;

/**
 * The status quality factor of each user's account timeline, and the uids whose factor changed in
 * the current and the last hour.
 */
public interface AccountTimelineStatusQualityFactorService {

    AccountTimelineStatusQualityFactor getQualityFactor(long uid);

    boolean setQualityFactor(AccountTimelineStatusQualityFactor factor, Date exprire);

    boolean setQualityFactor(AccountTimelineStatusQualityFactor factor);

    Set<Long> getUpdatedUids();

    Set<Long> getLastUpdatedUids();

    boolean removeUpdatedUids();

    boolean setUpdatedUids(Set<Long> uids, Date expire);

    boolean setUpdatedUids(Set<Long> uids);

    /**
     * Adds the uids to the current hour's set.
     */
    boolean checkAndSetUpdatedUids(Set<Long> uids);

    boolean checkAndAddUid(long uid);
}
