// Stand-in for the maker's cn.galvevio.api.commons.util.ArrayUtil: conversions between
// collections, boxed and primitive arrays.
package cn.galvevio.api.commons.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ArrayUtil {

    private ArrayUtil() {
    }

    public static long[] toLongArr(Collection<Long> values) {
        if (values == null) {
            return new long[0];
        }
        long[] result = new long[values.size()];
        int i = 0;
        for (Long value : values) {
            result[i++] = value;
        }
        return result;
    }

    public static Long[] toLongArr(long[] values) {
        Long[] result = new Long[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i];
        }
        return result;
    }

    /**
     * Parses each trimmed decimal text.
     */
    public static Long[] toLongArr(String[] values) {
        Long[] result = new Long[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = Long.valueOf(values[i].trim());
        }
        return result;
    }

    public static int[] toIntArr(List<Integer> values) {
        int[] result = new int[values.size()];
        int i = 0;
        for (Integer value : values) {
            result[i++] = value;
        }
        return result;
    }

    /**
     * Keeps the array's order; null gives an empty set.
     */
    public static Set<Long> arrayToSet(long[] values) {
        Set<Long> result = new LinkedHashSet<Long>();
        if (values != null) {
            for (long value : values) {
                result.add(value);
            }
        }
        return result;
    }
}
