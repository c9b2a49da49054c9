/*
 * Encodes the exposure users of one source into a versioned, time-stamped byte array and decodes
 * it back. The layout is a 3-byte version, the write time in seconds, the source id and the count.
 * Each user then adds a target id and a millisecond time. Decoding rejects versions other than
 * 1.0.0, returns null for data written more than 7 days ago, and reports every failure as
 * GraphException.
 */
package com.weibo.graph.service.unit;

import static cn.galvevio.api.commons.util.SecondTimer.currentTimeSeconds;
import static com.google.common.base.Preconditions.checkNotNull;

import com.weibo.graph.model.ExposureUser;
import com.weibo.graph.model.ExposureUsers;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.stream.events.local.MillisecondsTime;
import com.weibo.graph.util.GraphException;
import com.weibo.graph.util.serialization.Version;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

public class ExposureUsersConverter implements ObjectToObjectConvertable<byte[], ExposureUsers> {

    private final Version currentVersion = Version.tag(1, 0, 0);
    /**
     * 7 days is 604,800 seconds.
     */
    private static final long ENFORCED_EXPIRED_SECONDS = 7 * 24 * 3600L;

    /**
     * Public and static so other code can apply the same 7-day rule; strictly greater, so data
     * exactly 7 days old still decodes.
     */
    public static boolean needEnforceExpiring(long cachedSeconds) {
        return (currentTimeSeconds() - cachedSeconds) > ENFORCED_EXPIRED_SECONDS;
    }

    @Override
    public ExposureUsers from(@Nonnull byte[] value) {
        ByteBuffer space = ByteBuffer.wrap(checkNotNull(value, "value"));
        try {
            byte[] bytesVersion = new byte[3];
            space.get(bytesVersion);
            Version cachedVersion = Version.from(bytesVersion);
            if (!currentVersion.equals(cachedVersion)) {
                throw new ClassCastException(
                    "current version=1.0.0 but cached version=" + cachedVersion.string());
            }
            long cachedSeconds = space.getLong();
            if (needEnforceExpiring(cachedSeconds)) {
                return null;
            }
            // ExposureUser#source
            IdUser source = new IdUser(space.getLong());
            // ExposureUsers.size
            int size = space.getInt();
            ExposureUsers exposureUsers = ExposureUsers.forSource(source, size);
            for (int i = 0; i < size; i++) {
                // ExposureUser#target
                IdUser target = new IdUser(space.getLong());
                // ExposureUser#time
                MillisecondsTime time = MillisecondsTime.time(space.getLong());
                ExposureUser exposureUser
                    = ExposureUser.exposureItem(source, target, time);
                exposureUsers.add(exposureUser);
            }
            return exposureUsers;
        } catch (Exception e) {
            // This also catches the version-mismatch ClassCastException thrown above, so callers
            // only see GraphException. A null input fails before the try with
            // NullPointerException.
            throw new GraphException(e.getMessage(), e);
        }
    }

    @Override
    public byte[] to(@Nonnull ExposureUsers value) {
        int n = checkNotNull(value, "value").size();
        // Each user must carry a time, checked before allocating, since the encoding writes it for
        // every entry.
        for (ExposureUser user : value.toList()) {
            checkNotNull(user.time(), "value target must have a specified time");
        }
        // check-version=3 + data=(8+8+4+n*8+n*8)
        ByteBuffer space
            = ByteBuffer.allocate(3 + 8 + 8 + 4 + 16 * n);
        try {
            space.put(currentVersion.bytes());
            space.putLong(currentTimeSeconds());
            space.putLong(value.source()
                              .userId());
            // ExposureUsers.size
            space.putInt(n);
            // Written in toList() order, which is the order from() rebuilds them in.
            for (ExposureUser user : value.toList()) {
                space.putLong(user.target()
                                  .userId());
                space.putLong(user.time()
                                  .timestamp());
            }
            return space.array();
        } catch (Exception e) {
            throw new GraphException(e.getMessage(), e);
        }
    }


}
