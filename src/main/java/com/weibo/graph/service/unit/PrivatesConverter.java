/*
 * Serializes a user's private relations to bytes and back. Each encoding is stamped with the
 * current time in seconds, so decoding can discard entries older than fifteen days. The layout is
 * a three-byte version tag, the write time, the source user id, a count, then a target id and a
 * millisecond timestamp per entry. from() returns null for a stale entry. Malformed input or a
 * version mismatch becomes ClassCastException.
 */
package com.weibo.graph.service.unit;

import cn.galvevio.api.commons.util.SecondTimer;

import com.google.common.base.Preconditions;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.Private;
import com.weibo.graph.model.Privates;
import com.weibo.graph.stream.events.local.MillisecondsTime;
import com.weibo.graph.util.serialization.Version;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PrivatesConverter implements ObjectToObjectConvertable<byte[], Privates> {
    private final Version currentVersion = Version.tag(2, 0, 1);
    /**
     * Fifteen days in seconds: 60*60*24*15 = 1296000.
     */
    private static final long enforcedExpiredSeconds = 60 * 60 * 24 * 15;

    @Nullable
    @Override
    public Privates from(@Nonnull final byte[] value) throws ClassCastException {
        final ByteBuffer space = wrapSpace(Preconditions.checkNotNull(value, "value"));
        try {
            final byte[] bytesVersion = new byte[3];
            space.get(bytesVersion);
            final Version cachedVersion = Version.from(bytesVersion);
            if (!currentVersion.equals(cachedVersion)) {
                // This is thrown inside the try, so the catch below rewraps it with the same
                // message.
                throw new ClassCastException("current version=2.0.1 but cached version=" + cachedVersion.string());
            }

            // The write time comes right after the tag, matching the order to() writes it. It is
            // checked before any ids are parsed.
            final long cachedSeconds = space.getLong();
            // A stale entry yields null without reading the rest of the buffer.
            if (needEnforceExpiring(cachedSeconds)) return null;

            final IdUser source = new IdUser(space.getLong());
            final int size = space.getInt();

            final Privates privates = Privates.forSource(source, size);
            for (int i = 0; i < size; ++i) {
                final IdUser target = new IdUser(space.getLong());
                final MillisecondsTime time = MillisecondsTime.time(space.getLong());
                final Private aPrivate = Private.privateFor(source, target, time);
                privates.add(aPrivate);
            }
            return privates;
        } catch (Exception e) {
            throw new ClassCastException(e.getMessage());
        }
    }

    /**
     * The comparison is strictly greater. An entry exactly 1296000 seconds old is still accepted,
     * and one second older is dropped.
     */
    private boolean needEnforceExpiring(final long cachedSeconds) {
        return SecondTimer.currentTimeSeconds() - cachedSeconds > enforcedExpiredSeconds;
    }

    private ByteBuffer wrapSpace(final byte[] value) {
        return ByteBuffer.wrap(value);
    }

    private ByteBuffer allocateSpace(final int n) {
        // The total counts bytes, not bits: version 3, write time 8, source 8, count 4, plus 16
        // per entry. With n = 2 that is 3+8+8+4+32 = 55.
        final int totalBits = 3
                + 8
                + 8
                + 4
                + 8 * n     // for target user ids
                + 8 * n;    // for target timestamps
        return ByteBuffer.allocate(totalBits);
    }

    @Nonnull
    @Override
    public byte[] to(@Nonnull final Privates value) throws ClassCastException {
        // The size is read once. It both sizes the buffer and is stored as the count that from()
        // loops over.
        final int n = Preconditions.checkNotNull(value, "value").size();

        final ByteBuffer space = allocateSpace(n);
        try {
            space.put(currentVersion.bytes());
            // Write time in seconds, which from() compares against the clock to enforce the
            // fifteen-day expiry.
            space.putLong(SecondTimer.currentTimeSeconds());
            space.putLong(value.source().userId());
            space.putInt(n);
            for (final Private aPrivate : value) {
                space.putLong(aPrivate.target().userId());
                space.putLong(aPrivate.time().timestamp());
            }
            return space.array();
        } catch (Exception e) {
            throw new ClassCastException(e.getMessage());
        }
    }
}
