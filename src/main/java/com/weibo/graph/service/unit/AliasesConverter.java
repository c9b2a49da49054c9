/*
 * Converts an Aliases set to a byte array and back. The bytes start with a header of write time in
 * seconds, source user id and alias count. Each alias then follows as its target id, a one-byte
 * length and that many UTF-8 bytes. from() returns null once the stored write time is more than 15
 * days old, so callers must treat null as a miss. Malformed bytes raise ClassCastException.
 */
package com.weibo.graph.service.unit;

import static cn.galvevio.api.commons.util.SecondTimer.currentTimeSeconds;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.Lists;
import com.weibo.graph.model.Alias;
import com.weibo.graph.model.Aliases;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.util.CharsetUtil;

import java.nio.ByteBuffer;
import java.util.List;

public class AliasesConverter implements ObjectToObjectConvertable<byte[], Aliases> {

    /**
     * 15 days is 1,296,000 seconds; data older than this makes from() return null.
     */
    private static final long enforcedExpiredSeconds = 15 * 24 * 3600L;
    private boolean enabledCompression;

    public AliasesConverter(boolean allowBytesCompressing) {
        enabledCompression = allowBytesCompressing;
    }

    /**
     * True only when strictly more than the limit has passed, so data exactly 15 days old still
     * decodes. A stored time in the future gives a negative age and is kept.
     */
    private boolean needEnforceExpiring(long cachedSeconds) {
        return (currentTimeSeconds() - cachedSeconds) > enforcedExpiredSeconds;
    }

    @Override
    public Aliases from(byte[] value) throws ClassCastException {
        // The null check sits outside the try, so a null input raises NullPointerException rather
        // than ClassCastException.
        ByteBuffer space = ByteBuffer.wrap(checkNotNull(value, "value must not be null"));
        try {
            long cachedSeconds = space.getLong();
            if (needEnforceExpiring(cachedSeconds)) {
                return null;
            }
            // source
            IdUser source = new IdUser(space.getLong());
            // aliases.size
            int size = space.getInt();
            Aliases aliases = Aliases.forSource(source, size);
            for (int i = 0; i < size; i++) {
                // alias.target
                IdUser target = new IdUser(space.getLong());
                // length of alias bytes
                byte bytesLength = space.get();
                byte[] bytes = new byte[bytesLength];
                space.get(bytes);
                aliases.add(Alias.aliasFor(source, target, new String(bytes, CharsetUtil.UTF_8)));
            }
            return aliases;
        } catch (Exception e) {
            // Any read failure, such as running past the end of a truncated buffer, is rethrown as
            // ClassCastException with only the message kept.
            throw new ClassCastException(e.getMessage());
        }
    }

    @Override
    public byte[] to(Aliases value) throws ClassCastException {
        int n = checkNotNull(value, "value must not be null").size();
        // header: cached time + source + size
        int totalLength = 8 + 8 + 4;
        List<byte[]> aliasesBytes = Lists.newArrayListWithCapacity(n);
        for (Alias alias : value) {
            // convert string to byte array
            byte[] remark = alias.alias().getBytes(CharsetUtil.UTF_8);
            aliasesBytes.add(remark);
            // Each alias adds 8 bytes of target id, 1 length byte and the text; alias "ab" adds
            // 11, so a set with just that alias encodes to 20 + 11 = 31 bytes.
            totalLength += 9 + remark.length;
        }
        ByteBuffer space = ByteBuffer.allocate(totalLength);
        try {
            space.putLong(currentTimeSeconds());
            space.putLong(value.source()
                           .userId());
            // aliases.size
            space.putInt(n);
            for (int i = 0; i < n; i++) {
                // Indexed access must follow the same order as the iteration above, since
                // aliasesBytes is matched by position.
                Alias item = value.get(i);
                // alias.target
                space.putLong(item.target()
                              .userId());
                byte[] bytes = aliasesBytes.get(i);
                // length of alias bytes
                if (bytes.length > Byte.MAX_VALUE) {
                    throw new ClassCastException("the length(" + bytes.length + ") of alias bytes is out of range "
                                                 + Byte.MAX_VALUE);
                }
                space.put((byte)bytes.length);
                space.put(bytes);
            }
            return space.array();
        } catch (Exception e) {
            throw new ClassCastException(e.getMessage());
        }
    }
}
