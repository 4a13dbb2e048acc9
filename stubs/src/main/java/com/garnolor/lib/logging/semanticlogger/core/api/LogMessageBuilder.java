// Replacement for the semantic logger library type
// com.garnolor.lib.logging.semanticlogger.core.api.LogMessageBuilder.
package com.garnolor.lib.logging.semanticlogger.core.api;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Builds a log message: named parameters and a throwable, then the level method writes it.
 */
public class LogMessageBuilder extends LogMessageLogging {

    LogMessageBuilder(Logger logger, String idKind, String id) {
        super(logger, idKind, id, new ArrayList<>(), null);
    }

    /**
     * Adds a named parameter (its text is the value's toString()).
     *
     * @return this builder
     */
    public LogMessageBuilder param(String name, Object value) {
        params().add(new Object[] { name, value });
        return this;
    }

    /**
     * Attaches a throwable (null for none).
     *
     * @return the message, ready to be written
     */
    public LogMessageLogging throwable(Throwable t) {
        setThrowable(t);
        return this;
    }
}
