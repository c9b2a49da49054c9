package cn.galvevio.api.user;

import java.util.ArrayList;
import java.util.List;

/**
 * The relations of one user with their source app and add time, in the order the reader gives
 * (addFriendShip puts a relation first). A uid appears at most once.
 */
public class UserFriendShipCarrier {

    public enum CarrierType {
        following, follower
    }

    private long uid;
    private CarrierType type;
    private double factor;
    private int count;
    private UserFriendShipAttributes[] toUidsAttributes = new UserFriendShipAttributes[0];

    public UserFriendShipCarrier() {
    }

    public UserFriendShipCarrier(long uid, CarrierType type) {
        this.uid = uid;
        this.type = type;
    }

    /**
     * Puts the relation first; false when its uid is already there.
     */
    public boolean addFriendShip(UserFriendShipAttributes attributes) {
        for (UserFriendShipAttributes held : toUidsAttributes) {
            if (held.getUid() == attributes.getUid()) {
                return false;
            }
        }
        UserFriendShipAttributes[] grown = new UserFriendShipAttributes[toUidsAttributes.length + 1];
        grown[0] = attributes;
        System.arraycopy(toUidsAttributes, 0, grown, 1, toUidsAttributes.length);
        toUidsAttributes = grown;
        count = toUidsAttributes.length;
        return true;
    }

    /**
     * Removes the relation with the same uid; false when there is none.
     */
    public boolean delFriendShip(UserFriendShipAttributes attributes) {
        List<UserFriendShipAttributes> kept = new ArrayList<UserFriendShipAttributes>(toUidsAttributes.length);
        for (UserFriendShipAttributes held : toUidsAttributes) {
            if (held.getUid() != attributes.getUid()) {
                kept.add(held);
            }
        }
        if (kept.size() == toUidsAttributes.length) {
            return false;
        }
        toUidsAttributes = kept.toArray(new UserFriendShipAttributes[0]);
        count = toUidsAttributes.length;
        return true;
    }

    public long getUid() {
        return uid;
    }

    public CarrierType getType() {
        return type;
    }

    public double getFactor() {
        return factor;
    }

    public void setFactor(double factor) {
        this.factor = factor;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public UserFriendShipAttributes[] getToUidsAttributes() {
        return toUidsAttributes;
    }

    public void setToUidsAttributes(UserFriendShipAttributes[] toUidsAttributes) {
        this.toUidsAttributes = toUidsAttributes;
    }
}
