package com.weibo.graph.model;

import com.google.common.base.Objects;
import com.weibo.graph.service.AccountTimelineStatusQualityFactorServiceImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The video and headline statuses of a user's account timeline that count for its quality, in the
 * order added. Status ids carry their creation time in milliseconds above a 22-bit sequence (the
 * layout of UuidFactory ids), so ids older than the factor's expiry can be cleared.
 */
public class AccountTimelineStatusQualityFactor {

    private static final int SEQUENCE_BITS = 22;

    private final long uid;
    private final List<Long> videoStatusIds = new ArrayList<Long>();
    private final List<Long> headlineStatusIds = new ArrayList<Long>();

    public AccountTimelineStatusQualityFactor(long uid) {
        this.uid = uid;
    }

    public long getUid() {
        return uid;
    }

    public List<Long> getVideoStatusIds() {
        return videoStatusIds;
    }

    public List<Long> getHeadlineStatusIds() {
        return headlineStatusIds;
    }

    public void addVideoStatusId(long statusId) {
        videoStatusIds.add(statusId);
    }

    public void addHeadlineStatusId(long statusId) {
        headlineStatusIds.add(statusId);
    }

    public boolean isEmpty() {
        return videoStatusIds.isEmpty() && headlineStatusIds.isEmpty();
    }

    /**
     * Drops the ids created longer ago than the cache keeps a factor
     * ({@link AccountTimelineStatusQualityFactorServiceImpl#FACTOR_EXPIRE} minutes).
     */
    public void clearExpiredIds() {
        long oldest = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(AccountTimelineStatusQualityFactorServiceImpl.FACTOR_EXPIRE);
        clearIdsBefore(videoStatusIds, oldest);
        clearIdsBefore(headlineStatusIds, oldest);
    }

    private static void clearIdsBefore(List<Long> ids, long oldestMillis) {
        for (Iterator<Long> it = ids.iterator(); it.hasNext();) {
            if ((it.next() >>> SEQUENCE_BITS) < oldestMillis) {
                it.remove();
            }
        }
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
            .add("uid", uid)
            .add("videoStatusIds", videoStatusIds)
            .add("headlineStatusIds", headlineStatusIds)
            .toString();
    }
}
