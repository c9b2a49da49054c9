package cn.galvevio.api.user;

/**
 * A user's list of related uids (followings, followers, mutes...), newest first, with the add
 * times in the same order. The count may differ from the list length: it can hold a total of which
 * the list is a page.
 */
public class UserAttentions {

    /**
     * Shared marker of a read that ran but gave a broken result. Callers compare it by identity.
     */
    public static final UserAttentions INVALID_REINFORCED_USERATTENTIONS = new UserAttentions(0L, new long[0], new long[0], 0, 0L);

    /**
     * Shared empty result for a read that was not valid to run.
     */
    public static final UserAttentions INVALID_USERATTENTIONS = new UserAttentions(0L, new long[0], new long[0], 0, 0L);

    private long uid;
    private long[] attentions;
    private long[] addTimes;
    private int count;
    private long lastAddtime;

    public UserAttentions() {
    }

    public UserAttentions(long uid, long[] attentions, int count) {
        this(uid, attentions, null, count, 0L);
    }

    public UserAttentions(long uid, long[] attentions, int count, long lastAddtime) {
        this(uid, attentions, null, count, lastAddtime);
    }

    public UserAttentions(long uid, long[] attentions, long[] addTimes, int count) {
        this(uid, attentions, addTimes, count, 0L);
    }

    public UserAttentions(long uid, long[] attentions, long[] addTimes, int count, long lastAddtime) {
        this.uid = uid;
        this.attentions = attentions;
        this.addTimes = addTimes;
        this.count = count;
        this.lastAddtime = lastAddtime;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long[] getAttentions() {
        return attentions;
    }

    public void setAttentions(long[] attentions) {
        this.attentions = attentions;
    }

    public long[] getAddTimes() {
        return addTimes;
    }

    public void setAddTimes(long[] addTimes) {
        this.addTimes = addTimes;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getLastAddtime() {
        return lastAddtime;
    }

    public void setLastAddtime(long lastAddtime) {
        this.lastAddtime = lastAddtime;
    }
}
