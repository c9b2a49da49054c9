package com.weibo.graph.model;

import com.google.common.base.Objects;

import java.util.List;

/**
 * The friends a user is intimate with, each with a weight. Ids travel as decimal strings in the
 * protobuf form, so the uid setters also take a String.
 */
public class UserIntimacy {

    private long uid;
    private List<FriendIntimacy> friendIntimacies;

    public static class FriendIntimacy {
        private long uid;
        private Double weight;

        public long getUid() {
            return uid;
        }

        public void setUid(long uid) {
            this.uid = uid;
        }

        public void setUid(String uid) {
            this.uid = parseUid(uid);
        }

        public Double getWeight() {
            return weight;
        }

        public void setWeight(Double weight) {
            this.weight = weight;
        }

        @Override
        public String toString() {
            return Objects.toStringHelper(this).add("uid", uid).add("weight", weight).toString();
        }
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setUid(String uid) {
        this.uid = parseUid(uid);
    }

    /**
     * An empty string leaves the uid 0 (unset).
     */
    private static long parseUid(String uid) {
        return uid == null || uid.isEmpty() ? 0L : Long.parseLong(uid);
    }

    public List<FriendIntimacy> getFriendIntimacies() {
        return friendIntimacies;
    }

    public void setFriendIntimacies(List<FriendIntimacy> friendIntimacies) {
        this.friendIntimacies = friendIntimacies;
    }

    /**
     * Storable: a user id is set and the friend list is not null.
     */
    public boolean isValid() {
        return uid > 0 && friendIntimacies != null;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("uid", uid).add("friendIntimacies", friendIntimacies).toString();
    }
}
