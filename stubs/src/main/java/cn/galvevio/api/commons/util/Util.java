// Stand-in for the maker's cn.galvevio.api.commons.util.Util: byte/text conversions, CRC32,
// HTML escaping, id kinds and the batch size check.
package cn.galvevio.api.commons.util;

import com.weibo.api.ExcepFactor;
import com.weibo.api.WeiboApiException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public final class Util {

    /**
     * The most ids one batch call takes.
     */
    public static final int LIMIT_COUNT = 100;

    private static final long MIN_TOURIST_ID = 1000000000000L;
    private static final long MAX_TOURIST_ID = 9999999999999L;

    /**
     * Ids of non-user nodes (pages and other objects) start at 16 digits.
     */
    private static final long MIN_NODE_ID = 1000000000000000L;

    private Util() {
    }

    /**
     * CRC32 of the bytes, kept to 31 bits so that it is never negative (callers index lists with
     * it modulo their size).
     */
    public static int crc32(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return (int) (crc.getValue() & 0x7FFFFFFFL);
    }

    public static byte[] toBytes(String value) {
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The 8 bytes of the long, most significant first.
     */
    public static byte[] toBytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    public static String toStr(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Escapes the HTML special characters &amp; &lt; &gt; &quot; and '; null stays null.
     */
    public static String toEscChar(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Tourist (not logged in) ids have 13 digits.
     */
    public static boolean isTouristId(long id) {
        return id >= MIN_TOURIST_ID && id <= MAX_TOURIST_ID;
    }

    public static boolean isNodeId(long id) {
        return id >= MIN_NODE_ID;
    }

    /**
     * Throws WeiboApiException (E_INPUT_IDS_LIMIT) when a batch holds more than limit ids.
     */
    public static void checkParamSize(String method, int size, int limit) {
        if (size > limit) {
            throw new WeiboApiException(ExcepFactor.E_INPUT_IDS_LIMIT, method + ": " + size + " ids exceed the limit of " + limit);
        }
    }
}
