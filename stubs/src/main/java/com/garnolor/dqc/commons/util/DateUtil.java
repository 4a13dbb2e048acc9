// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.DateUtil.
package com.garnolor.dqc.commons.util;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers. The US date format is "MM/dd/yyyy HH:mm:ss".
 */
public final class DateUtil {

    private static final ThreadSafeSimpleDateFormat US_FORMAT = new ThreadSafeSimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    private static final ThreadSafeSimpleDateFormat US_DAY_FORMAT = new ThreadSafeSimpleDateFormat("MM/dd/yyyy");

    private DateUtil() {
    }

    /**
     * A null date gives null.
     */
    public static String formatUsDate(Date date) {
        return date == null ? null : US_FORMAT.format(date);
    }

    /**
     * Reads what formatUsDate writes; a date without time is accepted too. Null or blank gives
     * null, anything else unreadable fails with IllegalArgumentException.
     */
    public static Date parseUsDate(String value) {
        String v = StringUtil.trimToNull(value);
        if (v == null) {
            return null;
        }
        try {
            return v.indexOf(':') >= 0 ? US_FORMAT.parse(v) : US_DAY_FORMAT.parse(v);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a US date: '" + value + "'", e);
        }
    }

    /**
     * Adds amount units of the Calendar field to the date. A null amount leaves the date as it
     * is; a null date gives null.
     */
    public static Date datetimeAdd(Date date, Integer amount, int calendarField) {
        if (date == null || amount == null) {
            return date;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(calendarField, amount);
        return cal.getTime();
    }
}
