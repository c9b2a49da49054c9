package com.weibo.graph.service.unit;

import static cn.galvevio.api.commons.util.SecondTimer.currentTimeSeconds;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A converter that adds an {@code expireAfter} upon top of corresponding {@code to()} and
 * {@code from()} operations. The concrete sub-class should implement underlying {@code
 * `handleFrom`} and {@code `handleTo`}.
 * <ul> Rules listed below:
 * <li>{@link #from } throws a {@link ClassCastException}, if the data is shorter than the time header.
 * <li>{@link #from } returns a {@code null}, if
 * {@code currentSeconds - cachedCreatedSeconds > expireAfter}
 * </ul>
 */
public abstract class EnforcedInvalidationConverter<To> implements
    ObjectToObjectConvertable<byte[], To> {

    /**
     * In seconds. Compared against the header time written by to().
     */
    private final int expireAfter;
    private final TimestampHeaderFormat timestampHeaderFormat;

    /**
     * Sub-class should provide the important parameter at initialing {@code Converter}
     *
     * @param expireAfter it is an hint that the cache must expire within that timespan
     *
     * @see #EnforcedInvalidationConverter(int, TimestampHeaderFormat)
     */
    protected EnforcedInvalidationConverter(int expireAfter) {
        // by default
        this(expireAfter, TimestampHeaderFormat.IntTimestampHeaderFormat);
    }

    /**
     * Sub-class should provide the important parameter at initialing {@code Converter}
     *
     * @param expireAfter it is an hint that the cache must expire within that timespan
     * @param timestampHeaderFormat the format of time header
     */
    protected EnforcedInvalidationConverter(int expireAfter,
                                            @Nonnull TimestampHeaderFormat timestampHeaderFormat) {
        // A zero or negative window fails here with IllegalArgumentException.
        checkArgument(expireAfter > 0, "expireAfter must > 0");
        this.expireAfter = expireAfter;
        this.timestampHeaderFormat = checkNotNull(timestampHeaderFormat, "timestamp header format");
    }

    /**
     * If {@code `bytes`} is empty, you should generate a default value with type of {@code `To`} to
     * return.
     *
     * @param bytes binary format which can be converted to {@code `To`}
     *
     * @return a {@code To} entity, or a {@code null}
     *
     * @throws ClassCastException bytes format cannot convert to a {@code `To`}
     */
    @Nullable
    protected abstract To handleFrom(@Nonnull byte[] bytes) throws ClassCastException;

    /**
     * @param value a {@code To} convertable class object
     *
     * @return binary format of {@code `To`} type object
     *
     * @throws ClassCastException if cannot be converted to bytes
     */
    @Nonnull
    protected abstract byte[] handleTo(@Nullable To value) throws ClassCastException;

    @Override
    public final To from(byte[] value) throws ClassCastException {
        if (value != null) {
            // Fewer bytes than the header length cannot hold a write time.
            if (value.length < timestampHeaderFormat.headerLength()) {
                throw new ClassCastException("data was broken");
            }
            int cachedSecond = timestampHeaderFormat.secondFromFormat(
                Arrays.copyOfRange(value, 0, timestampHeaderFormat.headerLength()));
            // Age is computed in int seconds. With expireAfter 3600 and a header of 1000, now 4600
            // still reads the data while 4601 returns null.
            int now = (int)currentTimeSeconds();
            if (now - cachedSecond > expireAfter) {
                // Expired data never reaches handleFrom.
                return null;
            }
            // Header-only data passes an empty array, the same as null input, so subclasses see a
            // single "no payload" case.
            return handleFrom(value.length == timestampHeaderFormat.headerLength()
                              ? new byte[0]
                              : Arrays.copyOfRange(value, timestampHeaderFormat.headerLength(), value.length));
        } else {
            // Null input skips the age check and asks the subclass for its empty value.
            return handleFrom(new byte[0]);
        }
    }

    @Override
    public final byte[] to(To value) throws ClassCastException {
        // handleTo must not return null, because its length sizes the buffer.
        byte[] original = handleTo(value);
        ByteBuffer data = ByteBuffer.allocate(timestampHeaderFormat.headerLength() + original.length);
        // The header records the write time. Guava's Ints/Longs encode it big-endian.
        data.put(timestampHeaderFormat.formatSecond((int)currentTimeSeconds()));
        data.put(original);
        return data.array();
    }

    /**
     * @see #IntTimestampHeaderFormat
     * @see #LongTimestampHeaderFormat
     */
    public enum TimestampHeaderFormat {

        /**
         * Used for store timestamp as an {@code int}; the default format
         */
        IntTimestampHeaderFormat(4) {
            @Override
            public int secondFromFormat(@Nonnull byte[] formatSecond) {
                return Ints.fromByteArray(formatSecond);
            }

            @Nonnull
            @Override
            public byte[] formatSecond(int second) {
                return Ints.toByteArray(second);
            }
        },

        /**
         * Used for store timestamp as a {@code long}, please use it carefully. You should manually
         * upgrade to this type if you use different type of timestamp header type from previous
         * one
         */
        @Deprecated
        LongTimestampHeaderFormat(8) {
            @Override
            public int secondFromFormat(@Nonnull byte[] formatSecond) {
                // Only the low 32 bits are kept, so both formats carry the same int range of
                // seconds.
                return (int)Longs.fromByteArray(formatSecond);
            }

            @Nonnull
            @Override
            public byte[] formatSecond(int second) {
                return Longs.toByteArray((long)second);
            }
        };

        /**
         * Either 4 or 8 bytes. Data written in one format misreads under the other, so the format
         * must match the one stored entries were written with.
         */
        private final int headerLength;

        TimestampHeaderFormat(int headerLength) {
            this.headerLength = headerLength;
        }

        /**
         * Get length of that field
         *
         * @return length
         */
        public int headerLength() {
            return headerLength;
        }

        /**
         * Convert from a binary to a integer time(second)
         *
         * @param formatted formatted time, which with length of {@link #headerLength}
         *
         * @return converted time
         */
        public abstract int secondFromFormat(@Nonnull byte[] formatted);

        /**
         * Convert second to a binary
         *
         * @param second seconds need to be converted {@link #headerLength} bytes length array
         *
         * @return binary of formatted bytes
         */
        @Nonnull
        public abstract byte[] formatSecond(int second);
    }

}
