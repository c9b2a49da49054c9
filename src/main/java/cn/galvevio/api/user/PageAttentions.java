package cn.galvevio.api.user;

/**
 * The pages a user follows, newest first: ids, add times (seconds) and page types in the same
 * order. getTypes returns the live array.
 */
public class PageAttentions {

    private long uid;
    private long[] attentions;
    private long[] addTimes;
    private int[] types;
    private int count;
    private long lastAddtime;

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

    public int[] getTypes() {
        return types;
    }

    public void setTypes(int[] types) {
        this.types = types;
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
