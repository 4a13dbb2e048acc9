// Replacement for the semantic logger library type
// com.garnolor.lib.logging.semanticlogger.core.api.LogMessageLogging; it logs through java.util.logging.
package com.garnolor.lib.logging.semanticlogger.core.api;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A log message ready to be written at a level. The text is the id followed by the parameters,
 * e.g. {@code [messageId=startup-rdm] message=Starting}; the throwable, if any, is attached to
 * the log record.
 */
public class LogMessageLogging {

    private final Logger logger;
    private final String idKind;
    private final String id;
    private final List<Object[]> params;
    private Throwable throwable;

    LogMessageLogging(Logger logger, String idKind, String id, List<Object[]> params, Throwable throwable) {
        this.logger = logger;
        this.idKind = idKind;
        this.id = id;
        this.params = params == null ? new ArrayList<>() : params;
        this.throwable = throwable;
    }

    List<Object[]> params() {
        return params;
    }

    void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    Logger logger() {
        return logger;
    }

    String idKind() {
        return idKind;
    }

    String id() {
        return id;
    }

    Throwable throwable() {
        return throwable;
    }

    public void debug() {
        log(Level.FINE);
    }

    public void info() {
        log(Level.INFO);
    }

    public void warn() {
        log(Level.WARNING);
    }

    public void error() {
        log(Level.SEVERE);
    }

    private void log(Level level) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder sb = new StringBuilder("[").append(idKind).append('=').append(id).append(']');
        for (Object[] p : params) {
            sb.append(' ').append(p[0]).append('=').append(p[1]);
        }
        LogRecord r = new LogRecord(level, sb.toString());
        r.setLoggerName(logger.getName());
        r.setSourceClassName(logger.getName());
        r.setSourceMethodName(null);
        r.setThrown(throwable);
        logger.log(r);
    }
}
