// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate.
package com.garnolor.mdm.be.shared.sql.date;

import java.util.Date;
import java.util.Objects;

/**
 * A point in time that may also be minus or plus infinity (an open end of a business date
 * interval). Ordering: minus infinity, then finite dates, then plus infinity.
 */
public class RdmInfiniteDate implements Comparable<RdmInfiniteDate> {

    /** -1 minus infinity, 0 finite, 1 plus infinity */
    private final int infinity;

    private final Date date;

    /**
     * An infinite date: true gives plus infinity, false minus infinity.
     */
    public RdmInfiniteDate(boolean plusInfinity) {
        this.infinity = plusInfinity ? 1 : -1;
        this.date = null;
    }

    /**
     * A finite date.
     */
    public RdmInfiniteDate(Date date) {
        this.infinity = 0;
        this.date = date == null ? null : new Date(date.getTime());
    }

    public boolean isFinite() {
        return infinity == 0;
    }

    public boolean isInfinite() {
        return infinity != 0;
    }

    public boolean isPlusInfinite() {
        return infinity > 0;
    }

    public boolean isMinusInfinite() {
        return infinity < 0;
    }

    /**
     * The finite date; null for an infinite one.
     */
    public Date getDate() {
        return date;
    }

    /**
     * The finite date, or the given stand-in dates for the infinities (either may be null).
     */
    public Date getDate(Date minusInfinityDate, Date plusInfinityDate) {
        if (isMinusInfinite()) {
            return minusInfinityDate;
        }
        if (isPlusInfinite()) {
            return plusInfinityDate;
        }
        return date;
    }

    /**
     * Moves a finite date by the given number of units. A result that reaches the plus infinity
     * date (or falls to the minus infinity date) becomes that infinity. Infinite dates, and any
     * date when no unit is given, are returned unchanged.
     */
    public RdmInfiniteDate increment(RdmDateTimeUnit unit, int units, Date minusInfinityDate, Date plusInfinityDate) {
        if (isInfinite() || unit == null || date == null) {
            return this;
        }
        Date moved = unit.inc(date, units);
        if (plusInfinityDate != null && !moved.before(plusInfinityDate)) {
            return new RdmInfiniteDate(true);
        }
        if (minusInfinityDate != null && !moved.after(minusInfinityDate)) {
            return new RdmInfiniteDate(false);
        }
        return new RdmInfiniteDate(moved);
    }

    @Override
    public int compareTo(RdmInfiniteDate other) {
        if (infinity != other.infinity) {
            return Integer.compare(infinity, other.infinity);
        }
        if (infinity != 0 || date == other.date) {
            return 0;
        }
        if (date == null) {
            return -1;
        }
        if (other.date == null) {
            return 1;
        }
        return date.compareTo(other.date);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RdmInfiniteDate)) {
            return false;
        }
        RdmInfiniteDate other = (RdmInfiniteDate) o;
        return infinity == other.infinity && Objects.equals(date, other.date);
    }

    @Override
    public int hashCode() {
        return Objects.hash(infinity, date);
    }

    @Override
    public String toString() {
        if (isMinusInfinite()) {
            return "-infinity";
        }
        if (isPlusInfinite()) {
            return "+infinity";
        }
        return String.valueOf(date);
    }
}
