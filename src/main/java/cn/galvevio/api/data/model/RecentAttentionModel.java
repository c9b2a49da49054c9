/*
 * Mutable holder for one followed user: the friend's uid, the time the follow was added and that
 * user's verified type. Values are set through the constructor or the setters, with no checks.
 */
package cn.galvevio.api.data.model;

public class RecentAttentionModel {
    private long friendUid;
    private long addTime;
    private int verifiedType;

    public long getFriendUid() {
        return friendUid;
    }

    public void setFriendUid(long friendUid) {
        this.friendUid = friendUid;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public int getVerifiedType() {
        return verifiedType;
    }

    public void setVerifiedType(int verifiedType) {
        this.verifiedType = verifiedType;
    }

    public RecentAttentionModel(long friendUid, long addTime, int verifiedType) {
        this.friendUid = friendUid;
        this.addTime = addTime;
        this.verifiedType = verifiedType;
    }
}
