package cn.galvevio.api.user;

/**
 * One relation of a user: the other uid, the app it was made from and its add time.
 */
public class UserFriendShipAttributes {

    /**
     * The kinds of rows kept in the feed-filter tables, told apart by their flag byte (the codes of
     * {@link cn.galvevio.api.data.model.Relationship}).
     */
    public enum FriendShipType {
        filtered((byte) 1), secret((byte) 2);

        private final byte value;

        FriendShipType(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    private final long uid;
    private final int appId;
    private final long addTime;

    public UserFriendShipAttributes(long uid, int appId, long addTime) {
        this.uid = uid;
        this.appId = appId;
        this.addTime = addTime;
    }

    public long getUid() {
        return uid;
    }

    public int getAppId() {
        return appId;
    }

    public long getAddTime() {
        return addTime;
    }
}
