// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.sql.date.RdmDateTimeUnit.
package com.garnolor.mdm.be.shared.sql.date;

import java.util.Calendar;
import java.util.Date;

/**
 * Granularity of business dates. Calendar arithmetic uses the JVM's default time zone.
 */
public enum RdmDateTimeUnit {
    SECOND(Calendar.SECOND),
    MINUTE(Calendar.MINUTE),
    HOUR(Calendar.HOUR_OF_DAY),
    DAY(Calendar.DAY_OF_MONTH),
    MONTH(Calendar.MONTH),
    YEAR(Calendar.YEAR);

    private final int calendarField;

    RdmDateTimeUnit(int calendarField) {
        this.calendarField = calendarField;
    }

    /**
     * Adds the given number of units (negative to go back). A null date stays null.
     */
    public Date inc(Date date, int units) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(calendarField, units);
        return cal.getTime();
    }

    /**
     * Cuts off everything finer than this unit, e.g. DAY gives midnight of the same day and MONTH
     * the first day of the month. Infinite dates are returned unchanged.
     */
    public RdmInfiniteDate floor(RdmInfiniteDate date) {
        if (date == null || date.isInfinite()) {
            return date;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date.getDate());
        cal.set(Calendar.MILLISECOND, 0);
        if (this == SECOND) {
            return new RdmInfiniteDate(cal.getTime());
        }
        cal.set(Calendar.SECOND, 0);
        if (this == MINUTE) {
            return new RdmInfiniteDate(cal.getTime());
        }
        cal.set(Calendar.MINUTE, 0);
        if (this == HOUR) {
            return new RdmInfiniteDate(cal.getTime());
        }
        cal.set(Calendar.HOUR_OF_DAY, 0);
        if (this == DAY) {
            return new RdmInfiniteDate(cal.getTime());
        }
        cal.set(Calendar.DAY_OF_MONTH, 1);
        if (this == MONTH) {
            return new RdmInfiniteDate(cal.getTime());
        }
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        return new RdmInfiniteDate(cal.getTime());
    }
}
