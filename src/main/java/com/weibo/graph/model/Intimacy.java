package com.weibo.graph.model;

import com.google.common.base.Objects;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Ints;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The intimacy of a fan (source) with a user (target). The value is the score as a 4-byte
 * big-endian int (an encoding of this project's own: no caller fixes one); it is stored
 * gzip-compressed: {@link #zip()} before storing, {@link #unzip()} after reading.
 */
public class Intimacy {

    private final long sourceUid;
    private final long targetUid;
    private byte[] valueBytes;

    public Intimacy(long sourceUid, long targetUid, byte[] valueBytes) {
        this.sourceUid = sourceUid;
        this.targetUid = targetUid;
        this.valueBytes = valueBytes;
    }

    public Intimacy(long sourceUid, long targetUid, int score) {
        this(sourceUid, targetUid, Ints.toByteArray(score));
    }

    public long getSourceUid() {
        return sourceUid;
    }

    public long getTargetUid() {
        return targetUid;
    }

    /**
     * The value as it is now, zipped or not.
     */
    public byte[] getValueBytes() {
        return valueBytes;
    }

    /**
     * The score, read from the value whether it is zipped or not; 0 for an empty value.
     */
    public int getScore() {
        byte[] plain = isZipped(valueBytes) ? gunzip(valueBytes) : valueBytes;
        return plain != null && plain.length >= 4 ? Ints.fromByteArray(plain) : 0;
    }

    public boolean isValid() {
        return sourceUid > 0 && targetUid > 0 && valueBytes != null && valueBytes.length > 0 && getScore() >= 0;
    }

    /**
     * Compresses the value; a value already compressed is left as it is.
     */
    public void zip() {
        if (valueBytes != null && !isZipped(valueBytes)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream zipped = new GZIPOutputStream(out)) {
                zipped.write(valueBytes);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            valueBytes = out.toByteArray();
        }
    }

    /**
     * Decompresses the value; a value not compressed is left as it is.
     */
    public void unzip() {
        if (isZipped(valueBytes)) {
            valueBytes = gunzip(valueBytes);
        }
    }

    private static boolean isZipped(byte[] bytes) {
        return bytes != null && bytes.length > 2
            && bytes[0] == (byte) GZIPInputStream.GZIP_MAGIC
            && bytes[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8);
    }

    private static byte[] gunzip(byte[] bytes) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return ByteStreams.toByteArray(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("intimacy value is not a valid gzip stream", e);
        }
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
            .add("sourceUid", sourceUid)
            .add("targetUid", targetUid)
            .add("score", getScore())
            .toString();
    }
}
