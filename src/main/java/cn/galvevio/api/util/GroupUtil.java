/*
 * Turns group records, group member lists, group indexes and id lists into compact binary values
 * for memcached, and turns those values back into objects. Each writer builds its bytes with a
 * DataOutputStream behind a version byte. Each parser goes through open(), which returns null
 * unless the first byte is that version, then reads the fields in exactly the order they were
 * written. Strings pass through writeString/readString and long arrays through
 * writeLongs/readLongs, so both sides of each format must change together. An IOException on
 * either side is logged and turned into null.
 */
package cn.galvevio.api.util;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.api.data.model.AttentionResult;
import cn.galvevio.api.data.model.GroupInfo.Group;
import cn.galvevio.api.data.model.GroupInfo.Group.GroupStatus;
import cn.galvevio.api.data.model.GroupInfo.GroupIndex;
import cn.galvevio.api.data.model.GroupMember;
import cn.galvevio.api.data.model.GroupMember.Member;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The byte forms of the group values kept in memcached. Each form starts with a version byte; a
 * parse of bytes that are not such a form gives null, as a cache miss.
 */
public final class GroupUtil {

    /**
     * Every value written here starts with this byte, and open() refuses any value whose first
     * byte differs. Changing a layout together with this number makes old cached values read as
     * misses.
     */
    private static final byte VERSION = 1;

    private GroupUtil() {
    }

    /**
     * A null group gives null. The layout is: version, id, uid, name, display, status,
     * description, tag count (or -1) followed by the tags, addTime, picId.
     */
    public static byte[] groupToBytes(Group group) {
        if (group == null) {
            return null;
        }
        try {
            // 128 is only the starting capacity; the buffer grows as needed.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(128);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(VERSION);
            out.writeLong(group.id);
            out.writeLong(group.uid);
            writeString(out, group.name);
            out.writeInt(group.display);
            out.writeInt(group.status);
            writeString(out, group.description);
            // Writing -1 keeps a null tag array apart from an empty one, which writes 0.
            if (group.tags == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(group.tags.length);
                for (String tag : group.tags) {
                    writeString(out, tag);
                }
            }
            out.writeLong(group.addTime);
            out.writeLong(group.picId);
            return bytes.toByteArray();
        } catch (IOException e) {
            ApiLogger.warn("groupToBytes failed for " + group, e);
            return null;
        }
    }

    /**
     * Reads the fields in the order groupToBytes wrote them. Bytes that end early raise
     * EOFException, which gives null.
     */
    public static Group parseGroupFromBytes(byte[] value) {
        DataInputStream in = open(value);
        if (in == null) {
            return null;
        }
        try {
            Group group = new Group();
            group.id = in.readLong();
            group.uid = in.readLong();
            group.name = readString(in);
            group.display = in.readInt();
            group.status = in.readInt();
            group.description = readString(in);
            int tagCount = in.readInt();
            // A count of -1 leaves tags as the new Group has them, matching a null array on write;
            // 0 gives an empty array.
            if (tagCount >= 0) {
                group.tags = new String[tagCount];
                for (int i = 0; i < tagCount; i++) {
                    group.tags[i] = readString(in);
                }
            }
            group.addTime = in.readLong();
            group.picId = in.readLong();
            return group;
        } catch (IOException e) {
            ApiLogger.warn("parseGroupFromBytes failed", e);
            return null;
        }
    }

    /**
     * Un-grouped ids and group-listed ids share one layout, so either parser reads bytes from
     * either writer.
     */
    public static byte[] unGroupToBytes(AttentionResult<long[]> result) {
        return idsToBytes(result);
    }

    public static AttentionResult<long[]> parseUnGroupFromBytes(byte[] value) {
        return parseIds(value);
    }

    public static byte[] groupListedToBytes(AttentionResult<long[]> result) {
        return idsToBytes(result);
    }

    public static AttentionResult<long[]> parseGroupListedFromBytes(byte[] value) {
        return parseIds(value);
    }

    /**
     * The layout is: version, uid, gid, member count, then toUid, reason and addTime for each
     * member. A null member array is written as zero members.
     */
    public static byte[] groupMemberToBytes(GroupMember groupMember) {
        if (groupMember == null) {
            return null;
        }
        try {
            Member[] members = groupMember.getGroupMembers() != null ? groupMember.getGroupMembers() : new Member[0];
            // The capacity is only a first size, about 16 bytes of header plus 24 per member; the
            // buffer grows past it.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(16 + members.length * 24);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(VERSION);
            out.writeLong(groupMember.getUid());
            out.writeLong(groupMember.getGid());
            out.writeInt(members.length);
            for (Member member : members) {
                out.writeLong(member.getToUid());
                writeString(out, member.getReason());
                out.writeLong(member.getAddTime());
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            ApiLogger.warn("groupMemberToBytes failed for uid " + groupMember.getUid() + " gid " + groupMember.getGid(), e);
            return null;
        }
    }

    public static GroupMember parseGroupMemberFromBytes(byte[] value) {
        DataInputStream in = open(value);
        if (in == null) {
            return null;
        }
        try {
            // Java evaluates the arguments left to right, so the first long read (the uid, written
            // first) becomes the first argument and the gid the second.
            GroupMember groupMember = new GroupMember(in.readLong(), in.readLong());
            int count = in.readInt();
            Member[] members = new Member[count];
            List<Long> uids = new ArrayList<Long>(count);
            // fromUid and groupId are not stored per member; they are filled in from the header.
            // Each toUid is also collected, in order, into the members list.
            for (int i = 0; i < count; i++) {
                long toUid = in.readLong();
                members[i] = new Member(toUid, readString(in));
                members[i].setAddTime(in.readLong());
                members[i].setFromUid(groupMember.getUid());
                members[i].setGroupId(groupMember.getGid());
                uids.add(toUid);
            }
            groupMember.setGroupMembers(members);
            groupMember.members = uids;
            return groupMember;
        } catch (IOException e) {
            ApiLogger.warn("parseGroupMemberFromBytes failed", e);
            return null;
        }
    }

    /**
     * The layout is: version, count, group ids, status count with each status value, pic ids.
     * count is written on its own and need not equal the array lengths; null arrays are written as
     * empty.
     */
    public static byte[] groupIndexToBytes(GroupIndex index) {
        if (index == null) {
            return null;
        }
        try {
            long[] groupIds = index.getGroupIds() != null ? index.getGroupIds() : new long[0];
            GroupStatus[] statuses = index.getStatuses() != null ? index.getStatuses() : new GroupStatus[0];
            long[] pics = index.getPics() != null ? index.getPics() : new long[0];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(16 + groupIds.length * 20);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(VERSION);
            out.writeInt(index.getCount());
            writeLongs(out, groupIds);
            out.writeInt(statuses.length);
            for (GroupStatus status : statuses) {
                // Statuses are stored as their int values and mapped back by
                // getValueRepresentGroupStatus on read.
                out.writeInt(status.getValue());
            }
            writeLongs(out, pics);
            return bytes.toByteArray();
        } catch (IOException e) {
            ApiLogger.warn("groupIndexToBytes failed", e);
            return null;
        }
    }

    /**
     * Reads count, ids, statuses and pics in write order and hands them to GroupIndex as read,
     * without comparing the three lengths.
     */
    public static GroupIndex parseGroupIndexFromBytes(byte[] value) {
        DataInputStream in = open(value);
        if (in == null) {
            return null;
        }
        try {
            int count = in.readInt();
            long[] groupIds = readLongs(in);
            GroupStatus[] statuses = new GroupStatus[in.readInt()];
            for (int i = 0; i < statuses.length; i++) {
                statuses[i] = GroupStatus.getValueRepresentGroupStatus(in.readInt());
            }
            long[] pics = readLongs(in);
            return new GroupIndex(groupIds, statuses, pics, count);
        } catch (IOException e) {
            ApiLogger.warn("parseGroupIndexFromBytes failed", e);
            return null;
        }
    }

    /**
     * The like counter as its decimal text.
     */
    public static byte[] groupLikeToBytes(int counter) {
        // Unlike the other forms, this one carries no version byte and is not read through open().
        return String.valueOf(counter).getBytes();
    }

    /**
     * A null result or a null id array gives null. Example: ids {7, 9} give 1 version byte, a
     * 4-byte count of 2 and two 8-byte longs, 21 bytes in all.
     */
    private static byte[] idsToBytes(AttentionResult<long[]> result) {
        if (result == null || result.getAttentions() == null) {
            return null;
        }
        try {
            long[] ids = result.getAttentions();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(8 + ids.length * 8);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(VERSION);
            writeLongs(out, ids);
            return bytes.toByteArray();
        } catch (IOException e) {
            ApiLogger.warn("idsToBytes failed", e);
            return null;
        }
    }

    /**
     * An empty id list round-trips as an empty array; null means only that the bytes were not a
     * valid form.
     */
    private static AttentionResult<long[]> parseIds(byte[] value) {
        DataInputStream in = open(value);
        if (in == null) {
            return null;
        }
        try {
            long[] ids = readLongs(in);
            return new AttentionResult<long[]>(ids, 0, ids.length);
        } catch (IOException e) {
            ApiLogger.warn("parseIds failed", e);
            return null;
        }
    }

    /**
     * Returns a stream already past the version byte. Null, empty or other-version bytes give
     * null, which each parser treats as a miss.
     */
    private static DataInputStream open(byte[] value) {
        if (value == null || value.length == 0 || value[0] != VERSION) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(value));
        try {
            // Skips the version byte checked above. The length check makes this read succeed; the
            // catch only satisfies the checked exception.
            in.readByte();
        } catch (IOException e) {
            return null;
        }
        return in;
    }

    /**
     * Writes the count first so readLongs knows how many longs follow; each array takes 4 + 8n
     * bytes.
     */
    private static void writeLongs(DataOutputStream out, long[] values) throws IOException {
        out.writeInt(values.length);
        for (long value : values) {
            out.writeLong(value);
        }
    }

    private static long[] readLongs(DataInputStream in) throws IOException {
        long[] values = new long[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readLong();
        }
        return values;
    }

    /**
     * A presence flag lets null round-trip: null writes one false byte, while "" writes true
     * followed by a zero length.
     */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
