/*
 * Flattens a list of recent follows into three parallel arrays, so that position i of each array
 * describes the same item.
 */
package cn.galvevio.api.data.model;

import java.util.List;

/**
 * A user's recent follows as cached: followed uids, add times in seconds and verified types, in
 * the same order, newest first.
 */
public class RecentAttentionsMcModel {

    private final long uid;
    private final long[] attentions;
    private final long[] addTimes;
    private final int[] verifiedTypes;

    public RecentAttentionsMcModel(long uid, List<RecentAttentionModel> items) {
        this.uid = uid;
        // All three arrays take the list's size, so an empty list gives a count of 0; a null list
        // throws NullPointerException here.
        this.attentions = new long[items.size()];
        this.addTimes = new long[items.size()];
        this.verifiedTypes = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            RecentAttentionModel item = items.get(i);
            attentions[i] = item.getFriendUid();
            addTimes[i] = item.getAddTime();
            verifiedTypes[i] = item.getVerifiedType();
        }
    }

    public long getUid() {
        return uid;
    }

    public int getCount() {
        return attentions.length;
    }

    /**
     * Returns the array itself, not a copy, so changes made to it show in this model.
     */
    public long[] getAttentions() {
        return attentions;
    }

    public long[] getAddTimes() {
        return addTimes;
    }

    public int[] getVerifiedTypes() {
        return verifiedTypes;
    }
}
