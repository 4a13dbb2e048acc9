// Replacement for the dqc-io library type com.garnolor.dqc.io.line.CSVLineProvider.
package com.garnolor.dqc.io.line;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads CSV lines from a stream, as written by {@link CsvWriter}: fields split at the field
 * separator, values optionally qualified (a qualified value may hold separators and line breaks;
 * inside it the escape followed by the qualifier stands for the qualifier). An unqualified empty
 * field reads as null, a qualified empty one as "". Problems do not stop reading: the line is
 * returned with a status other than 0.
 */
public class CSVLineProvider {

    private final int maximalLength;
    private final String lineSeparator;
    private final String fieldSeparator;
    private final String stringQualifier;
    private final String stringQualifierEscape;

    private Reader reader;
    private boolean closeInput;
    private final StringBuilder ahead = new StringBuilder();
    private boolean eof;
    private long lineNumber;

    /**
     * @param maximalLength longest line (in characters) read without a {@link ParsedLine#STATUS_TOO_LONG} status
     * @param lineSeparator ends a line; null or empty for any of "\r\n", "\n" and "\r"
     * @param fieldSeparator between fields
     * @param stringQualifier around qualified values; null or empty for none
     * @param stringQualifierEscape before a qualifier inside a qualified value; null or empty for
     *            the qualifier itself
     */
    public CSVLineProvider(int maximalLength, String lineSeparator, String fieldSeparator, String stringQualifier,
            String stringQualifierEscape) {
        this.maximalLength = maximalLength;
        this.lineSeparator = lineSeparator == null || lineSeparator.isEmpty() ? null : lineSeparator;
        this.fieldSeparator = fieldSeparator == null || fieldSeparator.isEmpty() ? "," : fieldSeparator;
        this.stringQualifier = stringQualifier == null ? "" : stringQualifier;
        this.stringQualifierEscape = stringQualifierEscape == null || stringQualifierEscape.isEmpty()
                ? this.stringQualifier : stringQualifierEscape;
    }

    /**
     * Starts reading a new stream (a provider can be opened again after the previous one).
     *
     * @param encoding the stream's character set name
     * @param closeInput whether {@link #close()} also closes the stream
     * @throws java.io.UnsupportedEncodingException for an unknown encoding
     */
    public void open(InputStream in, String encoding, boolean closeInput) throws IOException {
        this.reader = new BufferedReader(new InputStreamReader(in, encoding));
        this.closeInput = closeInput;
        this.ahead.setLength(0);
        this.eof = false;
        this.lineNumber = 0;
    }

    /**
     * @return the next line, or null at the end of the stream
     */
    public ParsedLine readLine() throws IOException {
        if (reader == null) {
            throw new IllegalStateException("Provider is not open.");
        }
        if (!fill(1)) {
            return null;
        }
        lineNumber++;
        List<String> fields = new ArrayList<>();
        int status = ParsedLine.STATUS_OK;
        int length = 0;
        StringBuilder field = new StringBuilder();
        boolean qualified = false;
        boolean lineEnded = false;
        while (!lineEnded) {
            field.setLength(0);
            qualified = false;
            if (!stringQualifier.isEmpty() && startsWith(stringQualifier)) {
                qualified = true;
                length += consume(stringQualifier.length());
                boolean closed = false;
                while (!closed) {
                    if (!fill(1)) {
                        if (status == ParsedLine.STATUS_OK) {
                            status = ParsedLine.STATUS_UNTERMINATED_QUALIFIER;
                        }
                        break;
                    }
                    if (!stringQualifierEscape.equals(stringQualifier) && startsWith(stringQualifierEscape + stringQualifierEscape)) {
                        field.append(stringQualifierEscape);
                        length += consume(stringQualifierEscape.length() * 2);
                    } else if (startsWith(stringQualifierEscape + stringQualifier)) {
                        field.append(stringQualifier);
                        length += consume(stringQualifierEscape.length() + stringQualifier.length());
                    } else if (startsWith(stringQualifier)) {
                        length += consume(stringQualifier.length());
                        closed = true;
                    } else {
                        field.append(ahead.charAt(0));
                        length += consume(1);
                    }
                }
            }
            // Unqualified text, or whatever follows a closing qualifier, up to the next separator.
            while (true) {
                if (!fill(1)) {
                    lineEnded = true;
                    break;
                }
                int sepLength = lineSeparatorAhead();
                if (sepLength > 0) {
                    consume(sepLength);
                    lineEnded = true;
                    break;
                }
                if (startsWith(fieldSeparator)) {
                    length += consume(fieldSeparator.length());
                    break;
                }
                if (qualified && status == ParsedLine.STATUS_OK) {
                    status = ParsedLine.STATUS_TEXT_AFTER_QUALIFIER;
                }
                field.append(ahead.charAt(0));
                length += consume(1);
            }
            fields.add(!qualified && field.length() == 0 ? null : field.toString());
        }
        if (length > maximalLength && status == ParsedLine.STATUS_OK) {
            status = ParsedLine.STATUS_TOO_LONG;
        }
        return new ParsedLine(fields.toArray(new String[0]), status, lineNumber);
    }

    /**
     * Closes the stream when the provider was opened with closeInput.
     */
    public void close() throws IOException {
        if (reader != null && closeInput) {
            reader.close();
        }
        reader = null;
    }

    /** @return the length of the line separator at the read position, 0 when there is none */
    private int lineSeparatorAhead() throws IOException {
        if (lineSeparator != null) {
            return startsWith(lineSeparator) ? lineSeparator.length() : 0;
        }
        if (startsWith("\r\n")) {
            return 2;
        }
        return startsWith("\n") || startsWith("\r") ? 1 : 0;
    }

    private boolean startsWith(String s) throws IOException {
        if (!fill(s.length())) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (ahead.charAt(i) != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /** Makes at least n characters available ahead; false when the stream ends first. */
    private boolean fill(int n) throws IOException {
        while (ahead.length() < n && !eof) {
            int c = reader.read();
            if (c < 0) {
                eof = true;
            } else {
                ahead.append((char) c);
            }
        }
        return ahead.length() >= n;
    }

    private int consume(int n) {
        ahead.delete(0, n);
        return n;
    }
}
