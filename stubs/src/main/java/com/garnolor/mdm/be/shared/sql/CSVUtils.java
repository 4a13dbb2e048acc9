// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.sql.CSVUtils.
package com.garnolor.mdm.be.shared.sql;

import com.garnolor.dqc.io.line.CSVLineProvider;
import com.garnolor.dqc.io.line.CsvWriter;

/**
 * Readers and writers of the server's CSV dialect: fields separated by ',' (unless told
 * otherwise), text qualified by '"', a '"' inside a value doubled.
 */
public final class CSVUtils {

    public static final String FIELD_SEPARATOR = ",";

    public static final String STRING_QUALIFIER = "\"";

    public static final String STRING_QUALIFIER_ESCAPE = "\"";

    /** Longest line the readers accept. */
    public static final int MAXIMAL_LINE_LENGTH = 16 * 1024 * 1024;

    private CSVUtils() {
    }

    /**
     * @param writeHeader whether the column names are written as the first line
     * @param lineSeparator text written after each line
     */
    public static CsvWriter createCSVWriter(boolean writeHeader, String lineSeparator) {
        return new CsvWriter(writeHeader, lineSeparator, FIELD_SEPARATOR, STRING_QUALIFIER, STRING_QUALIFIER_ESCAPE);
    }

    /**
     * A reader with the default field separator.
     */
    public static CSVLineProvider createCSVReader(String lineSeparator) {
        return createCSVReader(lineSeparator, null);
    }

    /**
     * @param fieldSeparator null for the default ','
     */
    public static CSVLineProvider createCSVReader(String lineSeparator, String fieldSeparator) {
        return new CSVLineProvider(MAXIMAL_LINE_LENGTH, lineSeparator, fieldSeparator != null ? fieldSeparator : FIELD_SEPARATOR,
                STRING_QUALIFIER, STRING_QUALIFIER_ESCAPE);
    }
}
