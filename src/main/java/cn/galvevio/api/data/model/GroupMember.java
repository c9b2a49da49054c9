/*
 * Holds one group's members in two independent forms: members as plain uids and groupMembers as
 * Member records, each set separately. Member orders newest first and compares equal by toUid
 * alone.
 */
package cn.galvevio.api.data.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The members of one group (gid) of a user (uid).
 */
public class GroupMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long uid;
    private final long gid;

    /**
     * The member uids, in the order they were read.
     */
    public List<Long> members = new ArrayList<Long>();

    /**
     * Starts as an empty array, so getGroupMembers returns no members rather than null before any
     * set.
     */
    private Member[] groupMembers = new Member[0];

    public GroupMember(long uid, long gid) {
        this.uid = uid;
        this.gid = gid;
    }

    public long getUid() {
        return uid;
    }

    public long getGid() {
        return gid;
    }

    public Member[] getGroupMembers() {
        return groupMembers;
    }

    public void setGroupMembers(Member[] groupMembers) {
        this.groupMembers = groupMembers;
    }

    /**
     * One member of a group. Two members are equal when their toUids are, whatever the reason, so
     * lookups can use new Member(toUid, ""). Sorted newest first (addTime descending, then toUid
     * descending), so the earliest member is last.
     */
    public static class Member implements Comparable<Member>, Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The only final field, and the only one used by equals and hashCode.
         */
        private final long toUid;
        private String reason;
        /**
         * Seconds.
         */
        private long addTime;
        /**
         * fromUid and groupId have setters but no getters; in this class only toString reads them.
         */
        private long fromUid;
        private long groupId;

        public Member(long toUid, String reason) {
            this.toUid = toUid;
            this.reason = reason;
        }

        public long getToUid() {
            return toUid;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public long getAddTime() {
            return addTime;
        }

        public void setAddTime(long addTime) {
            this.addTime = addTime;
        }

        public void setFromUid(long fromUid) {
            this.fromUid = fromUid;
        }

        public void setGroupId(long groupId) {
            this.groupId = groupId;
        }

        @Override
        public int compareTo(Member other) {
            // Compares rather than subtracts, so large times cannot overflow; a member with
            // addTime 200 sorts before one with 100.
            if (addTime != other.addTime) {
                return addTime > other.addTime ? -1 : 1;
            }
            // With equal times the larger toUid comes first, so uid 9 sorts before uid 3; the
            // result is 0 only for equal uids.
            return toUid == other.toUid ? 0 : (toUid > other.toUid ? -1 : 1);
        }

        @Override
        public boolean equals(Object obj) {
            // reason, addTime, fromUid and groupId play no part in equality.
            return obj instanceof Member && ((Member) obj).toUid == toUid;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit uid into 32 bits as Long.hashCode does, so the hash agrees with
            // equals.
            return (int) (toUid ^ (toUid >>> 32));
        }

        @Override
        public String toString() {
            return new StringBuilder(64).append("Member{toUid=").append(toUid).append(", reason=").append(reason)
                    .append(", addTime=").append(addTime).append(", fromUid=").append(fromUid)
                    .append(", groupId=").append(groupId).append('}').toString();
        }
    }
}
