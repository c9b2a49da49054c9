package cn.galvevio.api.data.model;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;

/**
 * The users recommended to a user as friends, best first.
 */
public class Recommended {

    private long uid;
    private List<Bridge> bridge = new ArrayList<Bridge>();

    /**
     * One recommended user and the kind of relation it is recommended for.
     */
    public static class Bridge {

        private long uid;
        private int type;

        public long getUid() {
            return uid;
        }

        public void setUid(long uid) {
            this.uid = uid;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return Objects.toStringHelper(this).add("uid", uid).add("type", type).toString();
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

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("uid", uid).add("bridge", bridge).toString();
    }
}
