// Replacement for the mdm-gwt library type com.garnolor.mdm.gwt.csv.GwtCsvUtils.
package com.garnolor.mdm.gwt.csv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One line of comma-separated values. A value holding a comma, a quote, a line break or
 * leading/trailing spaces is written between double quotes, with inner quotes doubled.
 */
public final class GwtCsvUtils {

    private static final char SEPARATOR = ',';

    private static final char QUOTE = '"';

    private GwtCsvUtils() {
    }

    /**
     * Joins the values into one line, e.g. [a, "b,c", d"e] gives a,"b,c","d""e". A null value
     * is written as an empty field; a null collection gives null.
     */
    public static String join(Collection<String> values) {
        if (values == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        boolean first = true;
        for (String v : values) {
            if (!first) {
                b.append(SEPARATOR);
            }
            first = false;
            if (v == null) {
                continue;
            }
            if (needsQuotes(v)) {
                b.append(QUOTE).append(v.replace("\"", "\"\"")).append(QUOTE);
            } else {
                b.append(v);
            }
        }
        return b.toString();
    }

    private static boolean needsQuotes(String v) {
        return v.indexOf(SEPARATOR) >= 0 || v.indexOf(QUOTE) >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0
                || (!v.isEmpty() && (Character.isWhitespace(v.charAt(0)) || Character.isWhitespace(v.charAt(v.length() - 1))));
    }

    /**
     * Splits a line written by {@link #join(Collection)} back into its values; an empty line gives
     * one empty value. Returns null for a null line or a malformed one (an unclosed quote, or
     * text after a closing quote).
     */
    public static List<String> split(String line) {
        if (line == null) {
            return null;
        }
        List<String> values = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int i = 0;
        int n = line.length();
        while (true) {
            current.setLength(0);
            if (i < n && line.charAt(i) == QUOTE) {
                i++;
                boolean closed = false;
                while (i < n) {
                    char c = line.charAt(i);
                    if (c == QUOTE) {
                        if (i + 1 < n && line.charAt(i + 1) == QUOTE) {
                            current.append(QUOTE);
                            i += 2;
                        } else {
                            i++;
                            closed = true;
                            break;
                        }
                    } else {
                        current.append(c);
                        i++;
                    }
                }
                if (!closed || (i < n && line.charAt(i) != SEPARATOR)) {
                    return null;
                }
            } else {
                while (i < n && line.charAt(i) != SEPARATOR) {
                    current.append(line.charAt(i));
                    i++;
                }
            }
            values.add(current.toString());
            if (i >= n) {
                return values;
            }
            i++; // skip the separator
        }
    }
}
