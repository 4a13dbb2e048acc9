// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.DateUtil.
package com.garnolor.mdm.be.shared;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parsing of date literals given with a SimpleDateFormat pattern.
 */
public final class DateUtil {

    /** Form of the date strings returned by {@link #toDate(String, String)} (SQL date literal form). */
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private DateUtil() {
    }

    /**
     * Parses the whole input with the pattern, strictly (no lenient roll-over, no trailing text).
     * Null input gives null.
     *
     * @throws IllegalArgumentException when the pattern is invalid or the input does not match it
     */
    public static Date toDateTime(String input, String pattern) {
        if (input == null) {
            return null;
        }
        if (pattern == null) {
            throw new IllegalArgumentException("No date pattern given for '" + input + "'");
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(input, pos);
        if (date == null || pos.getIndex() != input.length()) {
            throw new IllegalArgumentException("Cannot parse '" + input + "' with pattern '" + pattern + "'");
        }
        return date;
    }

    /**
     * Parses the input like {@link #toDateTime(String, String)} and returns the day as
     * "yyyy-MM-dd" (the time of day is dropped). Null input gives null.
     *
     * @throws IllegalArgumentException when the pattern is invalid or the input does not match it
     */
    public static String toDate(String input, String pattern) {
        Date date = toDateTime(input, pattern);
        return date == null ? null : new SimpleDateFormat(DATE_PATTERN).format(date);
    }
}
