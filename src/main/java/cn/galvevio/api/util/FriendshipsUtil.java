/*
 * Turns the follow lists, page lists, relation carriers, fan pages and recent-follow lists into
 * flat byte arrays and reads them back, one writer and one reader per form. Each writer sizes its
 * buffer exactly from fixed header widths plus the array lengths, then writes fields in the order
 * its reader consumes them. Shared helpers carry the length-prefixed long arrays and the length
 * check, so readers fail with an underflow instead of a huge allocation when a stored length is
 * broken. Readers must use the writer's own form; the forms carry no tag telling them apart.
 */
package cn.galvevio.api.util;

import cn.galvevio.api.data.model.AttentionResult;
import cn.galvevio.api.data.model.RecentAttentionModel;
import cn.galvevio.api.data.model.RecentAttentionsMcModel;
import cn.galvevio.api.user.PageAttentions;
import cn.galvevio.api.user.UserAttentions;
import cn.galvevio.api.user.UserFriendShipAttributes;
import cn.galvevio.api.user.UserFriendShipCarrier;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Byte forms of the friendship lists kept in memcached. Each form is big-endian; an array is its
 * length (-1 for null) followed by its items. Bytes that end early give a
 * BufferUnderflowException.
 */
public class FriendshipsUtil {

    /**
     * uid, count, lastAddtime, the ids, the add times.
     */
    public static byte[] toBytes(UserAttentions attentions) {
        // 20 is the header: 8 for uid, 4 for count, 8 for lastAddtime; e.g. three ids and null add
        // times give 20 + (4 + 24) + 4 = 52 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(20 + sizeOf(attentions.getAttentions()) + sizeOf(attentions.getAddTimes()));
        buffer.putLong(attentions.getUid()).putInt(attentions.getCount()).putLong(attentions.getLastAddtime());
        putLongs(buffer, attentions.getAttentions());
        putLongs(buffer, attentions.getAddTimes());
        return buffer.array();
    }

    /**
     * Reads into a fresh UserAttentions, so fields missing from the bytes surface as an underflow,
     * never as defaults.
     */
    public static UserAttentions parseFromBytes(byte[] data) {
        return readAttentions(ByteBuffer.wrap(data), new UserAttentions());
    }

    /**
     * The recent unfollows of a user; same form as {@link #toBytes(UserAttentions)}.
     */
    public static byte[] toAttBytes(UserAttentions attentions) {
        return toBytes(attentions);
    }

    public static UserAttentions parseAttsFromBytes(byte[] data) {
        return parseFromBytes(data);
    }

    /**
     * uid, count, lastAddtime, the ids; add times are not kept.
     */
    public static byte[] toFollowersBytes(UserAttentions followers) {
        // Without the add-times array the buffer is 4 bytes shorter plus 8 per time, which is why
        // only parseFollowersFromBytes can read this form.
        ByteBuffer buffer = ByteBuffer.allocate(20 + sizeOf(followers.getAttentions()));
        buffer.putLong(followers.getUid()).putInt(followers.getCount()).putLong(followers.getLastAddtime());
        putLongs(buffer, followers.getAttentions());
        return buffer.array();
    }

    public static UserAttentions parseFollowersFromBytes(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        long uid = buffer.getLong();
        int count = buffer.getInt();
        long lastAddtime = buffer.getLong();
        long[] followers = getLongs(buffer);
        // The add times come back null because this form never held them.
        return new UserAttentions(uid, followers, count, lastAddtime);
    }

    /**
     * The form of {@link #toBytes(UserAttentions)}, then the types.
     */
    public static byte[] toBytes(PageAttentions attentions) {
        int[] types = attentions.getTypes();
        // The cast picks the UserAttentions overload; without it this call would resolve to this
        // method itself and recurse.
        byte[] head = toBytes((UserAttentions) attentions);
        // Two types after a 52-byte head give 52 + 4 + 8 = 64 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(head.length + 4 + (types == null ? 0 : types.length * 4)).put(head);
        if (types == null) {
            buffer.putInt(-1);
        } else {
            buffer.putInt(types.length);
            for (int type : types) {
                buffer.putInt(type);
            }
        }
        return buffer.array();
    }

    public static PageAttentions parsePageFromBytes(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        PageAttentions attentions = readAttentions(buffer, new PageAttentions());
        // A -1 here leaves the types null, matching a null array when written.
        int length = buffer.getInt();
        if (length >= 0) {
            checkRemaining(buffer, length, 4);
            int[] types = new int[length];
            for (int i = 0; i < length; i++) {
                types[i] = buffer.getInt();
            }
            attentions.setTypes(types);
        }
        return attentions;
    }

    /**
     * uid, type (-1 for none), factor, count, then uid, appId and add time of each relation.
     */
    public static byte[] carrierToBytes(UserFriendShipCarrier carrier) {
        UserFriendShipAttributes[] attributes = carrier.getToUidsAttributes();
        int length = attributes == null ? -1 : attributes.length;
        // 25 is uid 8, type 1, factor 8, count 4, length 4; each relation adds 8 + 4 + 8 = 20, and
        // a null array (-1) adds nothing.
        ByteBuffer buffer = ByteBuffer.allocate(25 + Math.max(length, 0) * 20);
        // The type is stored as its ordinal, so reordering the CarrierType constants changes what
        // stored bytes mean.
        buffer.putLong(carrier.getUid()).put((byte) (carrier.getType() == null ? -1 : carrier.getType().ordinal()))
                .putDouble(carrier.getFactor()).putInt(carrier.getCount()).putInt(length);
        for (int i = 0; i < length; i++) {
            buffer.putLong(attributes[i].getUid()).putInt(attributes[i].getAppId()).putLong(attributes[i].getAddTime());
        }
        return buffer.array();
    }

    public static UserFriendShipCarrier parseCarrierFromBytes(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        long uid = buffer.getLong();
        byte type = buffer.get();
        UserFriendShipCarrier carrier = new UserFriendShipCarrier(uid, type < 0 ? null
                : UserFriendShipCarrier.CarrierType.values()[type]);
        carrier.setFactor(buffer.getDouble());
        int count = buffer.getInt();
        int length = buffer.getInt();
        if (length >= 0) {
            checkRemaining(buffer, length, 20);
            UserFriendShipAttributes[] attributes = new UserFriendShipAttributes[length];
            for (int i = 0; i < length; i++) {
                // Java evaluates the arguments left to right, so uid, appId and add time are read
                // in the order they were written.
                attributes[i] = new UserFriendShipAttributes(buffer.getLong(), buffer.getInt(), buffer.getLong());
            }
            carrier.setToUidsAttributes(attributes);
        } else {
            carrier.setToUidsAttributes(null);
        }
        // The count is restored as stored, not taken from the array length, since it may differ.
        carrier.setCount(count);
        return carrier;
    }

    /**
     * next cursor, total, the ids.
     */
    public static byte[] fansForeMostToBytes(AttentionResult<long[]> result) {
        // 12 is the 8-byte cursor plus the 4-byte total.
        ByteBuffer buffer = ByteBuffer.allocate(12 + sizeOf(result.getAttentions()));
        buffer.putLong(result.getNextCursor()).putInt(result.getTotalNumber());
        putLongs(buffer, result.getAttentions());
        return buffer.array();
    }

    public static AttentionResult<long[]> parseFansForeMostFromBytes(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        long nextCursor = buffer.getLong();
        int total = buffer.getInt();
        return new AttentionResult<long[]>(getLongs(buffer), nextCursor, total);
    }

    /**
     * uid, then uid, add time and verified type of each recent follow, newest first.
     */
    public static byte[] recentAttentionToBytes(long uid, Map<Long, RecentAttentionModel> attentions) {
        List<RecentAttentionModel> items = new ArrayList<RecentAttentionModel>(attentions.values());
        // Sorted newest first by add time; Collections.sort is stable, so equal times keep the
        // map's iteration order.
        Collections.sort(items, new Comparator<RecentAttentionModel>() {
            @Override
            public int compare(RecentAttentionModel one, RecentAttentionModel other) {
                return Long.compare(other.getAddTime(), one.getAddTime());
            }
        });
        // 12 is uid plus the item count; each item is friend uid 8, add time 8 and verified type
        // 4.
        ByteBuffer buffer = ByteBuffer.allocate(12 + items.size() * 20);
        buffer.putLong(uid).putInt(items.size());
        for (RecentAttentionModel item : items) {
            buffer.putLong(item.getFriendUid()).putLong(item.getAddTime()).putInt(item.getVerifiedType());
        }
        return buffer.array();
    }

    public static RecentAttentionsMcModel parseRecentAttentionFromBytes(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        long uid = buffer.getLong();
        int length = buffer.getInt();
        // This form has no null marker, so a negative length is rejected here as broken.
        checkRemaining(buffer, length, 20);
        List<RecentAttentionModel> items = new ArrayList<RecentAttentionModel>(length);
        for (int i = 0; i < length; i++) {
            items.add(new RecentAttentionModel(buffer.getLong(), buffer.getLong(), buffer.getInt()));
        }
        return new RecentAttentionsMcModel(uid, items);
    }

    /**
     * Reads the form of {@link #toBytes(UserAttentions)} into attentions.
     */
    private static <T extends UserAttentions> T readAttentions(ByteBuffer buffer, T attentions) {
        // The order must match toBytes(UserAttentions); the PageAttentions reader relies on it to
        // stop exactly before the types.
        attentions.setUid(buffer.getLong());
        attentions.setCount(buffer.getInt());
        attentions.setLastAddtime(buffer.getLong());
        attentions.setAttentions(getLongs(buffer));
        attentions.setAddTimes(getLongs(buffer));
        return attentions;
    }

    private static int sizeOf(long[] values) {
        // The 4-byte length prefix is counted even for null, since putLongs writes -1 then.
        return 4 + (values == null ? 0 : values.length * 8);
    }

    private static void putLongs(ByteBuffer buffer, long[] values) {
        if (values == null) {
            buffer.putInt(-1);
            return;
        }
        buffer.putInt(values.length);
        for (long value : values) {
            buffer.putLong(value);
        }
    }

    private static long[] getLongs(ByteBuffer buffer) {
        int length = buffer.getInt();
        // Only a negative length means null; zero gives an empty array.
        if (length < 0) {
            return null;
        }
        // Checked before the array is made, so a broken length fails instead of allocating memory
        // the bytes cannot fill.
        checkRemaining(buffer, length, 8);
        long[] values = new long[length];
        for (int i = 0; i < length; i++) {
            values[i] = buffer.getLong();
        }
        return values;
    }

    /**
     * A length the bytes cannot hold is a broken entry, reported as the underflow it would become.
     */
    private static void checkRemaining(ByteBuffer buffer, int length, int itemSize) {
        // The multiply is done in long so a big length cannot wrap: 300,000,000 longs need
        // 2,400,000,000 bytes, past the int range.
        if (length < 0 || (long) length * itemSize > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
    }
}
