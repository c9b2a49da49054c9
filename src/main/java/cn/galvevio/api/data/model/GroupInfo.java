/*
 * Models a user's groups: GroupInfo holds the list, Group holds one group, Group.GroupStatus holds
 * a status value and GroupIndex holds the parallel arrays cached for the index. Group compares by
 * id alone and GroupStatus by value alone, so collections treat entries that differ only in other
 * fields as the same entry. All four classes are Serializable, each with serialVersionUID fixed at
 * 1.
 */
package cn.galvevio.api.data.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The groups of one user, in the order they were read or ordered.
 */
public class GroupInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty, so getGroups does not return null unless setGroups was given null. getGroups
     * hands out the live list, not a copy.
     */
    private List<Group> groups = new ArrayList<Group>();

    public GroupInfo() {
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    /**
     * One group of a user. Two groups are equal when their ids are.
     */
    public static class Group implements Serializable {

        private static final long serialVersionUID = 1L;

        public long id;
        public long uid;
        public String name;
        public int display;
        public int status;
        public String description;
        public String[] tags;
        /**
         * Seconds.
         */
        public long addTime;
        /**
         * The uid of the group's earliest member, whose picture stands for the group; 0 when empty.
         */
        public long picId;

        public Group() {
        }

        public Group(long id, String name, int display) {
            this.id = id;
            this.name = name;
            this.display = display;
        }

        /**
         * Builds on the three-argument constructor, leaving uid and picId at 0.
         */
        public Group(long id, String name, int display, int status, String description, String[] tags, long addTime) {
            this(id, name, display);
            this.status = status;
            this.description = description;
            this.tags = tags;
            this.addTime = addTime;
        }

        /**
         * Chains through the seven-argument constructor and sets uid last; picId still stays 0
         * until it is assigned.
         */
        public Group(long id, long uid, String name, int display, int status, String description, String[] tags,
                long addTime) {
            this(id, name, display, status, description, tags, addTime);
            this.uid = uid;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Group)) {
                return false;
            }
            // Only ids are compared, so two groups with the same id but different names are equal.
            return id == ((Group) obj).id;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into 32 bits as Long.hashCode does: id 5 hashes to 5, and id
            // 2^32 hashes to 1.
            return (int) (id ^ (id >>> 32));
        }

        @Override
        public String toString() {
            // Prints tags element by element through Arrays.toString; a null tags array prints as
            // null.
            return new StringBuilder(128).append("Group{id=").append(id).append(", uid=").append(uid)
                    .append(", name=").append(name).append(", display=").append(display).append(", status=")
                    .append(status).append(", description=").append(description).append(", tags=")
                    .append(Arrays.toString(tags)).append(", addTime=").append(addTime).append(", picId=")
                    .append(picId).append('}').toString();
        }

        /**
         * The status value of a group; a negative value marks a system group. Equal when the values
         * are.
         */
        public static final class GroupStatus implements Serializable {

            private static final long serialVersionUID = 1L;

            private final int value;

            /**
             * Private, so instances come only from getValueRepresentGroupStatus, which makes a new
             * one on each call. Compare them with equals, not ==.
             */
            private GroupStatus(int value) {
                this.value = value;
            }

            public static GroupStatus getValueRepresentGroupStatus(int value) {
                return new GroupStatus(value);
            }

            public int getValue() {
                return value;
            }

            @Override
            public boolean equals(Object obj) {
                return obj instanceof GroupStatus && ((GroupStatus) obj).value == value;
            }

            @Override
            public int hashCode() {
                // Uses the value itself, matching equals, which compares only the value.
                return value;
            }

            @Override
            public String toString() {
                return String.valueOf(value);
            }
        }
    }

    /**
     * The cached index of a user's groups: ids in the user's order, with each group's status and
     * picture member in the same slot.
     */
    public static class GroupIndex implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Slot i of groupIds, statuses and pics describes the same group, in the user's order.
         */
        private long[] groupIds;
        private Group.GroupStatus[] statuses;
        private long[] pics;
        /**
         * Held as given; nothing here ties it to the lengths of the arrays.
         */
        private int count;

        public GroupIndex(long[] groupIds, Group.GroupStatus[] statuses, long[] pics, int count) {
            this.groupIds = groupIds;
            this.statuses = statuses;
            this.pics = pics;
            this.count = count;
        }

        public long[] getGroupIds() {
            return groupIds;
        }

        public void setGroupIds(long[] groupIds) {
            this.groupIds = groupIds;
        }

        public Group.GroupStatus[] getStatuses() {
            return statuses;
        }

        public void setStatuses(Group.GroupStatus[] statuses) {
            this.statuses = statuses;
        }

        public long[] getPics() {
            return pics;
        }

        public void setPics(long[] pics) {
            this.pics = pics;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }
}
