package cn.galvevio.api.util;

import java.nio.ByteBuffer;

/**
 * Byte layouts of the key-list (HBase) rows, columns and values: big-endian, so that the byte
 * order of the columns is the numeric order of their leading long.
 */
public class HbaseUtil {

    /**
     * The row of a uid: its 8 bytes.
     */
    public static byte[] getHBaseRowKey(long uid) {
        return ByteBuffer.allocate(8).putLong(uid).array();
    }

    /**
     * A 16-byte column: first, then second.
     */
    public static byte[] getByte(long first, long second) {
        return ByteBuffer.allocate(16).putLong(first).putLong(second).array();
    }

    /**
     * A 12-byte value: the int, then the long.
     */
    public static byte[] getByteInt(int first, long second) {
        return ByteBuffer.allocate(12).putInt(first).putLong(second).array();
    }
}
