/*
 * Holds a user's uid and an ordered list of recommended users, which RecommendedPBUtil writes and
 * reads.
 */
package cn.galvevio.api.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The users recommended to a user as friends, best first.
 */
public class Recommended {

    private long uid;
    /**
     * Starts as an empty list that readRecommended appends to; if setBridge sets it to null, toPB
     * skips it.
     */
    private List<Bridge> bridge = new ArrayList<Bridge>();

    /**
     * One recommended user.
     */
    public static class Bridge {

        private long uid;

        public long getUid() {
            return uid;
        }

        public void setUid(long uid) {
            this.uid = uid;
        }
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public List<Bridge> getBridge() {
        return bridge;
    }

    public void setBridge(List<Bridge> bridge) {
        this.bridge = bridge;
    }
}
