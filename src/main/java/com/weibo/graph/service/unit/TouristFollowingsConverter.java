/*
 * Serializes a tourist's followings to bytes and back, in the same layout as the private-relations
 * converter. That layout is a three-byte version tag, the write time in seconds, the tourist id, a
 * count, then a target id and a millisecond timestamp per following. Decoding returns null once
 * the stored write time is more than fifteen days old. Encoding first checks that every following
 * has a time, then writes.
 */
package com.weibo.graph.service.unit;

import cn.galvevio.api.commons.util.SecondTimer;

import com.google.common.base.Preconditions;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.TouristFollowing;
import com.weibo.graph.model.TouristFollowings;
import com.weibo.graph.stream.events.local.MillisecondsTime;
import com.weibo.graph.util.serialization.Version;

import java.nio.ByteBuffer;

public class TouristFollowingsConverter implements ObjectToObjectConvertable<byte[], TouristFollowings> {
    private final Version currentVersion = Version.tag(1, 0, 0);
    /**
     * Fifteen days in seconds (1296000). Only an entry older than this decodes to null.
     */
    private static final long enforcedExpiredSeconds = 60 * 60 * 24 * 15;

    private boolean needEnforceExpiring(final long cachedSeconds) {
        return SecondTimer.currentTimeSeconds() - cachedSeconds > enforcedExpiredSeconds;
    }

    @Override
    public TouristFollowings from(byte[] value) throws ClassCastException {
        final ByteBuffer space = ByteBuffer.wrap(Preconditions.checkNotNull(value, "value"));
        try {
            final byte[] bytesVersion = new byte[3];
            space.get(bytesVersion);
            final Version cachedVersion = Version.from(bytesVersion);
            if (!currentVersion.equals(cachedVersion)) {
                // A tag other than 1.0.0 is rejected. Bytes from another layout are never parsed
                // further.
                throw new ClassCastException("current version=1.0.0 but cached version=" + cachedVersion.string());
            }

            final long cachedSeconds = space.getLong();
            // The stale check runs before the tourist id is read, so expired entries cost only a
            // header read.
            if (needEnforceExpiring(cachedSeconds)) return null;

            final IdUser source = new IdUser(space.getLong());
            final int size = space.getInt();

            final TouristFollowings touristFollowings = TouristFollowings.forTourist(source, size);
            for (int i = 0; i < size; ++i) {
                final IdUser target = new IdUser(space.getLong());
                final MillisecondsTime time = MillisecondsTime.time(space.getLong());
                final TouristFollowing t = TouristFollowing.touristFollowingFor(source, target, time);
                touristFollowings.add(t);
            }
            return touristFollowings;
        } catch (ClassCastException e) {
            throw e;
        } catch (Exception e) {
            throw new ClassCastException(e.getMessage());
        }
    }

    @Override
    public byte[] to(final TouristFollowings value) throws ClassCastException {
        final int n = Preconditions.checkNotNull(value, "value must not be null").size();
        // Every time is checked before the buffer is allocated. A missing time fails here with
        // NullPointerException from Preconditions, outside the try, so it is not turned into
        // ClassCastException.
        for (final TouristFollowing t : value) {
            Preconditions.checkNotNull(t.time(), "value target must have a specified time");
        }
        // 3 version, 8 write time, 8 tourist id, 4 count, 16 per following. Three followings need
        // 3+8+8+4+48 = 71 bytes.
        final ByteBuffer space = ByteBuffer.allocate(3 + 8 + 8 + 4 + 16 * n);
        try {
            space.put(currentVersion.bytes());
            space.putLong(SecondTimer.currentTimeSeconds());
            space.putLong(value.tourist().userId());
            space.putInt(n);
            for (final TouristFollowing t : value) {
                space.putLong(t.target().userId());
                space.putLong(t.time().timestamp());
            }
            return space.array();
        } catch (Exception e) {
            throw new ClassCastException(e.getMessage());
        }
    }
}
