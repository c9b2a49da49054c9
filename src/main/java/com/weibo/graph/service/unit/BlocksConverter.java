/*
 * Encodes a Blocks list into a versioned, time-stamped byte array and decodes it back, following
 * the layout in the class comment. Decoding first checks the 3-byte version against 1.0.0. It then
 * returns null for data written more than 15 days ago. Otherwise it rebuilds each Block from the
 * source, target and millisecond time.
 */
package com.weibo.graph.service.unit;

import static cn.galvevio.api.commons.util.SecondTimer.currentTimeSeconds;
import static com.google.common.base.Preconditions.checkNotNull;

import com.weibo.graph.model.Block;
import com.weibo.graph.model.Blocks;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.stream.events.local.MillisecondsTime;
import com.weibo.graph.util.serialization.Version;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * Bytes format:
 * {@code
 * |version|cached at unix-time|Blocks#source().userId|Blocks.size|user_id of target|block.time|...}
 */
public class BlocksConverter implements ObjectToObjectConvertable<byte[], Blocks> {

    /**
     * Written as the first 3 bytes of every encoding; from() refuses any other version.
     */
    private final Version currentVersion = Version.tag(1, 0, 0);
    private static final long enforcedExpiredSeconds = 15 * 24 * 3600L;

    /**
     * Strictly greater, so data exactly 15 days old is still decoded.
     */
    private boolean needEnforceExpiring(long cachedSeconds) {
        return (currentTimeSeconds() - cachedSeconds) > enforcedExpiredSeconds;
    }

    @Override
    public Blocks from(@Nonnull byte[] value) throws ClassCastException {
        // A null input fails this check before the try, so it raises NullPointerException, not
        // ClassCastException.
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
            // Blocks#source
            IdUser source = new IdUser(space.getLong());
            // Blocks.size
            int size = space.getInt();
            Blocks blocks = Blocks.forSource(source, size);
            for (int i = 0; i < size; i++) {
                // Block#target
                IdUser target = new IdUser(space.getLong());
                // Block#time
                MillisecondsTime time = MillisecondsTime.time(space.getLong());
                Block block = Block.blockFor(source, target, time);
                blocks.add(block);
            }
            return blocks;
        } catch (ClassCastException e) {
            throw e;
        } catch (Exception e) {
            throw new ClassCastException(e.getMessage());
        }
    }

    @Override
    public byte[] to(@Nonnull Blocks value) throws ClassCastException {
        int n = checkNotNull(value, "value").size();
        // Every block must have a time, checked before any space is allocated, since the encoding
        // writes a timestamp for each entry.
        for (Block b : value) {
            checkNotNull(b.time(), "value target must have a specified time");
        }
        // check-version=3 + data=(8+8+4+n*8+n*8)
        ByteBuffer space
            = ByteBuffer.allocate(3 + 8 + 8 + 4 + 16 * n);
        try {
            space.put(currentVersion.bytes());
            space.putLong(currentTimeSeconds());
            space.putLong(value.source()
                .userId());
            // Blocks.size
            space.putInt(n);
            for (Block b : value) {
                space.putLong(b.target()
                    .userId());
                space.putLong(b.time()
                    .timestamp());
            }
            return space.array();
        } catch (Exception e) {
            throw new ClassCastException(e.getMessage());
        }
    }


}
