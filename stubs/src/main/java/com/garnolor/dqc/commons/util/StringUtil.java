// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.StringUtil.
package com.garnolor.dqc.commons.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Null-safe string helpers.
 */
public final class StringUtil {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private StringUtil() {
    }

    /**
     * Trims the value; null and a blank value give null.
     */
    public static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Joins the items with the separator; a null item is written as "null", a null collection
     * gives null.
     */
    public static String join(Iterable<?> items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        Iterator<?> it = items.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    public static String join(Object[] items, String separator) {
        return items == null ? null : join(Arrays.asList(items), separator);
    }

    /**
     * @return value, or the replacement when value is null
     */
    public static String nvl(String value, String replacement) {
        return value != null ? value : replacement;
    }

    public static String toUpperCaseSafe(String value) {
        return value == null ? null : value.toUpperCase(Locale.ROOT);
    }

    /**
     * Cuts the value to at most maxLength characters, ending a cut value with "...".
     */
    public static String shorten(String value, int maxLength) {
        if (value == null || value.length() <= maxLength) {
            return value;
        }
        if (maxLength <= 3) {
            return value.substring(0, maxLength);
        }
        return value.substring(0, maxLength - 3) + "...";
    }

    /**
     * Splits at every separator; empty parts are kept, e.g. "a;;b" gives "a", "", "b". A null
     * value gives an empty array.
     */
    public static String[] split(String value, char separator) {
        if (value == null) {
            return new String[0];
        }
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == separator) {
                parts.add(value.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(value.substring(start));
        return parts.toArray(new String[0]);
    }

    /**
     * Splits at any of the separator characters and drops empty parts, e.g. "/a//b\c" with "/\"
     * gives "a", "b", "c".
     */
    public static String[] splitByAny(String value, String separators) {
        if (value == null) {
            return new String[0];
        }
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (separators.indexOf(c) >= 0) {
                if (current.length() > 0) {
                    parts.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) {
            parts.add(current.toString());
        }
        return parts.toArray(new String[0]);
    }

    /**
     * Lower-case hexadecimal, two digits per byte.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
