package cn.galvevio.api.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A uid followed lately (toUid) by one of a user's followings: the latest follower (fromUid) and
 * time, the other uids gathered with it, and how many were gathered in all. Ordered by that count,
 * larger first, then by time, newer first.
 */
public class AttentionModel implements Comparable<AttentionModel> {

    public long fromUid;
    public long toUid;
    public long attTime;
    public int followerCount;

    private final List<Long> otherFromUids = new ArrayList<Long>();
    private final List<Long> otherAttTimes = new ArrayList<Long>();

    public AttentionModel(long fromUid, long toUid, long attTime) {
        this.fromUid = fromUid;
        this.toUid = toUid;
        this.attTime = attTime;
        this.followerCount = 1;
    }

    /**
     * A group holder for fromUid, to gather uids through addOtherFromUid.
     */
    public AttentionModel(long fromUid) {
        this.fromUid = fromUid;
    }

    public void addOtherFromUid(long uid) {
        addOtherFromUid(uid, 0L);
    }

    public void addOtherFromUid(long uid, long time) {
        otherFromUids.add(uid);
        otherAttTimes.add(time);
        followerCount++;
    }

    public List<Long> getOtherFromUids() {
        return otherFromUids;
    }

    public List<Long> getOtherAttTimes() {
        return otherAttTimes;
    }

    @Override
    public int compareTo(AttentionModel other) {
        if (followerCount != other.followerCount) {
            return followerCount > other.followerCount ? -1 : 1;
        }
        return Long.compare(other.attTime, attTime);
    }
}
