/*
 * Serializes a user's mute list to bytes and back: a three-byte version tag, the source user id, a
 * count, then a target id and a millisecond timestamp for each mute. The scope is not stored in
 * the bytes. Decoding rebuilds every mute with the scope given to the constructor, so one
 * converter instance serves one scope. Both directions turn any failure into ClassCastException.
 */
package com.weibo.graph.service.unit;

import com.google.common.base.Preconditions;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.Mute;
import com.weibo.graph.model.Mutes;
import com.weibo.graph.stream.events.local.MillisecondsTime;
import com.weibo.graph.util.serialization.Version;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MutesConverter extends EnforcedInvalidationConverter<Mutes> {

    private final Version currentVersion = Version.tag(2, 0, 0);
    private final Mute.Scope scope;

    public MutesConverter(final Mute.Scope scope) {
        // 1296000 equals 60*60*24*15, the same figure the sibling converters in this package use
        // as their fifteen-day expiry in seconds. Here it is handed to the superclass together
        // with a long timestamp header format.
        super(1296000,
                EnforcedInvalidationConverter.TimestampHeaderFormat.LongTimestampHeaderFormat);
        this.scope = Preconditions.checkNotNull(scope, "scope");
    }

    @Nullable
    @Override
    protected Mutes handleFrom(@Nonnull final byte[] value) throws ClassCastException {
        try {
            final ByteBuffer data = ByteBuffer.wrap(value);

            final byte[] bytesVersion = new byte[3];
            data.get(bytesVersion);
            final Version version = Version.from(bytesVersion);
            // Bytes written under any other tag are rejected instead of being misread. A layout
            // change therefore needs a new tag.
            if (!currentVersion.equals(version)) {
                throw new ClassCastException(String.format("current version=%s but cached version=%s", currentVersion, version));
            }

            final IdUser user = new IdUser(data.getLong());
            final int size = data.getInt();
            final Mutes mutes = Mutes.forSource(user, size);
            for (int i = 0; i < size; ++i) {
                mutes.add(Mute.maskFor(user, new IdUser(data.getLong()), scope, MillisecondsTime.time(data.getLong())));
            }
            return mutes;
        } catch (ClassCastException e) {
            throw e;
        } catch (Exception e) {
            // Covers short or truncated input. For example, a BufferUnderflowException from
            // reading past the end becomes a ClassCastException.
            throw new ClassCastException(e.getMessage());
        }
    }

    @Nonnull
    @Override
    protected byte[] handleTo(@Nullable final Mutes value) throws ClassCastException {
        if (value == null) {
            // A null list encodes as zero bytes. Decoding that array underflows on the version
            // read and surfaces as ClassCastException.
            return new byte[0];
        }
        try {
            // The buffer takes 3 version bytes, 8 for the source id, 4 for the count and 16 per
            // mute. Two mutes give 3+8+4+32 = 47 bytes, exactly what the writes below fill.
            final ByteBuffer data = ByteBuffer.allocate(3 + 8 + 4 + 16 * value.size());
            data.put(currentVersion.bytes());
            data.putLong(value.source().userId());
            data.putInt(value.size());
            for (final Mute mute : value) {
                data.putLong(mute.target().userId());
                data.putLong(mute.time().timestamp());
            }
            return data.array();
        } catch (Exception e) {
            throw new ClassCastException(e.getMessage());
        }
    }
}
