package com.weibo.graph.util;

import com.google.common.base.Preconditions;

import java.lang.reflect.Array;

/**
 * Argument checks (as Guava's {@link Preconditions}) and array boxing.
 */
public final class GenericUtil {

    private GenericUtil() {
    }

    public static <T> T checkNotNull(T reference) {
        return Preconditions.checkNotNull(reference);
    }

    public static <T> T checkNotNull(T reference, Object errorMessage) {
        return Preconditions.checkNotNull(reference, errorMessage);
    }

    /**
     * Returns the index when 0 &lt;= index &lt; size, else throws IndexOutOfBoundsException.
     */
    public static int checkElementIndex(int index, int size, String desc) {
        return Preconditions.checkElementIndex(index, size, desc);
    }

    /**
     * Copies a primitive array into a new array of the given wrapper type, for example a long[]
     * into a Long[]; null stays null.
     */
    public static Object convertPrimitiveArray(Object primitiveArray, Class<?> wrapperType) {
        if (primitiveArray == null) {
            return null;
        }
        int length = Array.getLength(primitiveArray);
        Object result = Array.newInstance(wrapperType, length);
        for (int i = 0; i < length; i++) {
            Array.set(result, i, Array.get(primitiveArray, i));
        }
        return result;
    }
}
