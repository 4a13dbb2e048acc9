// Replacement for the dqc-io library type com.garnolor.dqc.io.line.ParsedLine.
package com.garnolor.dqc.io.line;

/**
 * One line read by {@link CSVLineProvider}: its fields and how parsing went.
 */
public class ParsedLine {

    /** The line was parsed without problems. */
    public static final int STATUS_OK = 0;

    /** The line is longer than the provider's maximal length. */
    public static final int STATUS_TOO_LONG = 1;

    /** A qualified field is not closed before the end of the input. */
    public static final int STATUS_UNTERMINATED_QUALIFIER = 2;

    /** A qualified field's closing qualifier is followed by text other than a field separator. */
    public static final int STATUS_TEXT_AFTER_QUALIFIER = 3;

    private final String[] data;
    private final int status;
    private final long lineNumber;

    public ParsedLine(String[] data, int status, long lineNumber) {
        this.data = data;
        this.status = status;
        this.lineNumber = lineNumber;
    }

    /**
     * @return the fields; an unqualified empty field is null
     */
    public String[] getData() {
        return data;
    }

    /**
     * @return {@link #STATUS_OK} (0) or one of the other STATUS_ constants
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return 1-based number of the line in the input
     */
    public long getLineNumber() {
        return lineNumber;
    }

    /**
     * @return the status as a sentence naming the line
     */
    public String getStatusAsText() {
        switch (status) {
            case STATUS_OK:
                return "OK";
            case STATUS_TOO_LONG:
                return "Line " + lineNumber + " is too long.";
            case STATUS_UNTERMINATED_QUALIFIER:
                return "Line " + lineNumber + ": quoted value is not terminated.";
            case STATUS_TEXT_AFTER_QUALIFIER:
                return "Line " + lineNumber + ": text after the end of a quoted value.";
            default:
                return "Line " + lineNumber + ": status " + status + ".";
        }
    }
}
