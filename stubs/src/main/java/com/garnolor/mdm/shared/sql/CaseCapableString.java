// Replacement for the mdm-shared library type com.garnolor.mdm.shared.sql.CaseCapableString.
package com.garnolor.mdm.shared.sql;

import java.io.Serializable;
import java.util.Locale;

/**
 * A string that knows whether it is compared with or without regard to case. A case-insensitive
 * value is compared through its canonical (lower-case) form; a case-sensitive one as it is.
 */
public class CaseCapableString implements Serializable, Comparable<CaseCapableString> {

    private static final long serialVersionUID = 1L;

    private final String value;

    private final boolean caseInsensitive;

    /**
     * @param value the string, may be null
     * @param caseInsensitive true when case does not matter
     */
    public CaseCapableString(String value, boolean caseInsensitive) {
        this.value = value;
        this.caseInsensitive = caseInsensitive;
    }

    /**
     * The form used for comparing and storing: lower-cased when case-insensitive, the value as
     * given otherwise; null for a null value.
     */
    public String getCanonicalValue() {
        return canonical(value, caseInsensitive);
    }

    /**
     * Null-safe form of {@link #getCanonicalValue()}: null gives null.
     */
    public static String getCanonicalValue(CaseCapableString s) {
        return s == null ? null : s.getCanonicalValue();
    }

    private static String canonical(String s, boolean caseInsensitive) {
        if (s == null || !caseInsensitive) {
            return s;
        }
        return s.toLowerCase(Locale.ROOT);
    }

    /**
     * Equal to another CaseCapableString or to a plain String when the values match; the
     * comparison ignores case when either side is case-insensitive.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        String other;
        boolean otherInsensitive;
        if (o instanceof CaseCapableString) {
            other = ((CaseCapableString) o).value;
            otherInsensitive = ((CaseCapableString) o).caseInsensitive;
        } else if (o instanceof String) {
            other = (String) o;
            otherInsensitive = false;
        } else {
            return false;
        }
        if (value == null || other == null) {
            return value == other;
        }
        boolean insensitive = caseInsensitive || otherInsensitive;
        return canonical(value, insensitive).equals(canonical(other, insensitive));
    }

    /**
     * Built from the lower-cased value in every case, so values equal under {@link #equals}
     * share a hash code.
     */
    @Override
    public int hashCode() {
        return value == null ? 0 : value.toLowerCase(Locale.ROOT).hashCode();
    }

    /**
     * Orders by value, ignoring case when either side is case-insensitive; null values first.
     */
    @Override
    public int compareTo(CaseCapableString other) {
        if (value == null || other.value == null) {
            return value == other.value ? 0 : (value == null ? -1 : 1);
        }
        boolean insensitive = caseInsensitive || other.caseInsensitive;
        return canonical(value, insensitive).compareTo(canonical(other.value, insensitive));
    }

    /**
     * The value as given.
     */
    @Override
    public String toString() {
        return value;
    }
}
