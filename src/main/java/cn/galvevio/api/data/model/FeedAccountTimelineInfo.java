package cn.galvevio.api.data.model;

/**
 * Where a user's account timeline stood in the feed: the largest and smallest status ids shown. 0
 * means unset.
 */
public class FeedAccountTimelineInfo {

    private long maxId;
    private long minId;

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
