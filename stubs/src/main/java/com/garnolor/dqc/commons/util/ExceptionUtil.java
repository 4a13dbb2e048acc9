// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.ExceptionUtil.
package com.garnolor.dqc.commons.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception texts.
 */
public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * The stack trace of t as printed by printStackTrace, causes included.
     */
    public static String collectStackTrace(Throwable t) {
        if (t == null) {
            return null;
        }
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            t.printStackTrace(pw);
        }
        return sw.toString();
    }

    /**
     * The messages of t and each of its causes, one per line, followed by the full stack trace.
     */
    public static String collectFullExceptionDump(Throwable t) {
        if (t == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            sb.append(c.getClass().getName()).append(": ").append(c.getMessage()).append('\n');
        }
        sb.append(collectStackTrace(t));
        return sb.toString();
    }

    /**
     * The message of t; when it has none, the first message found among its causes, and else the
     * class name.
     */
    public static String getExceptionMessage(Throwable t) {
        if (t == null) {
            return null;
        }
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (c.getMessage() != null) {
                return c.getMessage();
            }
        }
        return t.getClass().getName();
    }
}
