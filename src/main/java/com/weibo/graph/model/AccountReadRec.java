package com.weibo.graph.model;

/**
 * How far a user has read the account timeline: the largest and smallest ids read. 0 means unset.
 */
public class AccountReadRec {

    private final long uid;
    private long maxId;
    private long minId;

    public AccountReadRec(long uid) {
        this.uid = uid;
    }

    public long getUid() {
        return uid;
    }

    public long getMaxId() {
        return maxId;
    }

    public void setMaxId(long maxId) {
        this.maxId = maxId;
    }

    public long getMinId() {
        return minId;
    }

    public void setMinId(long minId) {
        this.minId = minId;
    }
}
