// Replacement for the dqc-io library type com.garnolor.dqc.io.line.CsvWriter.
package com.garnolor.dqc.io.line;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes a table as CSV lines. Text columns are always qualified; other values only when they
 * contain a separator, qualifier or line break. A null value is written as nothing, an empty
 * text as two qualifiers, so {@link CSVLineProvider} reads them back apart. A qualifier inside a
 * value is preceded by the escape (with escape = qualifier this doubles it); when the escape
 * differs from the qualifier, an escape inside a value is doubled as well.
 */
public class CsvWriter {

    private final boolean writeHeader;
    private final String lineSeparator;
    private final String fieldSeparator;
    private final String stringQualifier;
    private final String stringQualifierEscape;

    /**
     * @param writeHeader whether the column names are written first
     * @param lineSeparator written after each line (may be empty)
     * @param fieldSeparator written between fields
     * @param stringQualifier put around qualified values; null or empty for none
     * @param stringQualifierEscape put before a qualifier inside a value
     */
    public CsvWriter(boolean writeHeader, String lineSeparator, String fieldSeparator, String stringQualifier,
            String stringQualifierEscape) {
        this.writeHeader = writeHeader;
        this.lineSeparator = lineSeparator == null ? "" : lineSeparator;
        this.fieldSeparator = fieldSeparator == null ? "," : fieldSeparator;
        this.stringQualifier = stringQualifier == null ? "" : stringQualifier;
        this.stringQualifierEscape = stringQualifierEscape == null || stringQualifierEscape.isEmpty()
                ? this.stringQualifier : stringQualifierEscape;
    }

    /**
     * Writes the header (when asked) and every remaining row of the provider, then flushes the
     * writer without closing it.
     */
    public void write(IDataTableProvider data, Writer w) throws IOException {
        int count = data.getColumnCount();
        if (writeHeader) {
            String[] names = data.getColumnNames();
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    w.write(fieldSeparator);
                }
                String name = names[i];
                if (name != null) {
                    w.write(qualify(name));
                }
            }
            w.write(lineSeparator);
        }
        while (data.nextRow()) {
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    w.write(fieldSeparator);
                }
                String v = data.getColumnValue(i);
                if (v == null) {
                    continue;
                }
                if (data.isColumnString(i) || needsQualifier(v)) {
                    w.write(qualify(v));
                } else {
                    w.write(v);
                }
            }
            w.write(lineSeparator);
        }
        w.flush();
    }

    private boolean needsQualifier(String v) {
        return v.isEmpty() || v.contains(fieldSeparator) || (!stringQualifier.isEmpty() && v.contains(stringQualifier))
                || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0 || (!lineSeparator.isEmpty() && v.contains(lineSeparator));
    }

    private String qualify(String v) {
        if (stringQualifier.isEmpty()) {
            return v;
        }
        String escaped = v;
        if (!stringQualifierEscape.equals(stringQualifier)) {
            escaped = escaped.replace(stringQualifierEscape, stringQualifierEscape + stringQualifierEscape);
        }
        escaped = escaped.replace(stringQualifier, stringQualifierEscape + stringQualifier);
        return stringQualifier + escaped + stringQualifier;
    }
}
