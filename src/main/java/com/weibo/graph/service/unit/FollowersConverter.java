/*
 * Converts a Followers list to and from a flat big-endian byte array for caching. to writes a
 * 3-byte version, the current time in seconds, the source id, the count and a pair of longs per
 * follower; from reads the fields back in that same order. Bytes of another version throw, and
 * bytes cached more than 15 days ago read as null.
 */
package com.weibo.graph.service.unit;

import static cn.galvevio.api.commons.util.SecondTimer.currentTimeSeconds;
import static com.google.common.base.Preconditions.checkNotNull;

import com.weibo.graph.model.Follower;
import com.weibo.graph.model.Followers;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.stream.events.local.MillisecondsTime;
import com.weibo.graph.util.serialization.Version;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * Bytes format:
 * {@code
 * |version|cached at unix-time|Followers#source().userId|Followers.size|user_id of target|follower.time|...}
 * The app origins are not cached: they are looked up after each read.
 */
public class FollowersConverter implements ObjectToObjectConvertable<byte[], Followers> {

    private final Version currentVersion = Version.tag(1, 0, 0);
    /**
     * 15 days in seconds: 15 * 24 * 3600 = 1,296,000.
     */
    private static final long enforcedExpiredSeconds = 15 * 24 * 3600L;

    /**
     * True only when strictly more than 1,296,000 seconds have passed, so an entry cached exactly
     * 15 days ago is still read.
     */
    private boolean needEnforceExpiring(long cachedSeconds) {
        return (currentTimeSeconds() - cachedSeconds) > enforcedExpiredSeconds;
    }

    @Override
    public Followers from(@Nonnull byte[] value) throws ClassCastException {
        ByteBuffer space = ByteBuffer.wrap(checkNotNull(value, "value"));
        try {
            byte[] bytesVersion = new byte[3];
            space.get(bytesVersion);
            Version cachedVersion = Version.from(bytesVersion);
            // A version mismatch throws instead of returning null, so callers can tell bytes of
            // another format apart from an expired entry.
            if (!currentVersion.equals(cachedVersion)) {
                throw new ClassCastException(
                    "current version=1.0.0 but cached version=" + cachedVersion.string());
            }
            long cachedSeconds = space.getLong();
            if (needEnforceExpiring(cachedSeconds)) {
                return null;
            }
            IdUser source = new IdUser(space.getLong());
            int size = space.getInt();
            Followers followers = Followers.forSource(source, size);
            for (int i = 0; i < size; i++) {
                // Bytes shorter than the stored size claims make getLong throw, and the catch
                // below turns that into a ClassCastException.
                IdUser target = new IdUser(space.getLong());
                MillisecondsTime time = MillisecondsTime.time(space.getLong());
                followers.add(Follower.followerFor(source, target, time));
            }
            return followers;
        } catch (ClassCastException e) {
            throw e;
        } catch (Exception e) {
            throw new ClassCastException(e.getMessage());
        }
    }

    @Override
    public byte[] to(@Nonnull Followers value) throws ClassCastException {
        int n = checkNotNull(value, "value").size();
        for (Follower f : value) {
            // Checked in a first pass so a follower without a time fails before any bytes are
            // written.
            checkNotNull(f.time(), "value target must have a specified time");
        }
        // check-version=3 + data=(8+8+4+n*8+n*8)
        ByteBuffer space = ByteBuffer.allocate(3 + 8 + 8 + 4 + 16 * n);
        try {
            space.put(currentVersion.bytes());
            // The write time is stored so that from can apply the 15-day expiry; for example 2
            // followers make 3 + 8 + 8 + 4 + 32 = 55 bytes.
            space.putLong(currentTimeSeconds());
            space.putLong(value.source().userId());
            space.putInt(n);
            for (Follower f : value) {
                space.putLong(f.target().userId());
                space.putLong(f.time().timestamp());
            }
            return space.array();
        } catch (Exception e) {
            throw new ClassCastException(e.getMessage());
        }
    }
}
