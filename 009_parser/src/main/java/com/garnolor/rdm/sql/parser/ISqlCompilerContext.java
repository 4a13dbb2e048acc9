package com.garnolor.rdm.sql.parser;

import java.util.Date;

/**
 * Evaluates the date functions at compile time. Both throw IllegalArgumentException for a date that
 * does not match the format.
 */
public interface ISqlCompilerContext {

    /**
     * The date of toDate(date, format), as text.
     */
    String toDate(String date, String format);

    /**
     * The value of toDateTime(date, format).
     */
    Date toDateTime(String date, String format);
}
