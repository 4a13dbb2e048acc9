// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.ArrayUtil.
package com.garnolor.dqc.commons.util;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Array helpers.
 */
public final class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * Joins the arrays in order into a new array of the first array's runtime type. Null arrays
     * are skipped.
     */
    @SafeVarargs
    public static <T> T[] joinArrays(T[]... arrays) {
        T[] first = null;
        int length = 0;
        for (T[] a : arrays) {
            if (a != null) {
                if (first == null) {
                    first = a;
                }
                length += a.length;
            }
        }
        if (first == null) {
            return null;
        }
        T[] out = Arrays.copyOf(first, length);
        int pos = 0;
        for (T[] a : arrays) {
            if (a != null) {
                System.arraycopy(a, 0, out, pos, a.length);
                pos += a.length;
            }
        }
        return out;
    }

    /**
     * Joins the arrays in order into a new array whose item type is componentType. Null arrays are
     * skipped.
     */
    public static Object[] joinArrays(Class<?> componentType, Object[]... arrays) {
        int length = 0;
        for (Object[] a : arrays) {
            length += a == null ? 0 : a.length;
        }
        Object[] out = (Object[]) Array.newInstance(componentType, length);
        int pos = 0;
        for (Object[] a : arrays) {
            if (a != null) {
                System.arraycopy(a, 0, out, pos, a.length);
                pos += a.length;
            }
        }
        return out;
    }

    /**
     * The items from start to the end, in a new array of the same runtime type.
     */
    public static <T> T[] subArray(T[] array, int start) {
        return array == null ? null : Arrays.copyOfRange(array, start, array.length);
    }
}
