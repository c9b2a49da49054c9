package cn.galvevio.api.data.model;

import com.google.common.base.Objects;

/**
 * Where a user's account timeline stood in the feed: the largest and smallest status ids shown and
 * how many statuses it grew by. 0 means unset.
 */
public class FeedAccountTimelineInfo {

    private long uid;
    private long maxId;
    private long minId;
    private int growth;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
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

    public int getGrowth() {
        return growth;
    }

    public void setGrowth(int growth) {
        this.growth = growth;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("uid", uid).add("maxId", maxId).add("minId", minId)
                .add("growth", growth).toString();
    }
}
