// Replacement for the semantic logger library type
// com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger.
package com.garnolor.lib.logging.semanticlogger.core.api;

import java.util.logging.Logger;

/**
 * Logger whose messages are identified by an id (a message, an event or an action) and carry
 * named parameters instead of free text. Writes to the java.util.logging logger of the same name.
 */
public class SemanticLogger {

    private final Logger logger;

    SemanticLogger(String name) {
        this.logger = Logger.getLogger(name);
    }

    public LogMessageBuilder messageId(String messageId) {
        return new LogMessageBuilder(logger, "messageId", messageId);
    }

    public LogMessageBuilder eventId(String eventId) {
        return new LogMessageBuilder(logger, "eventId", eventId);
    }

    public ActionLogMessageBuilder actionId(String actionId) {
        return new ActionLogMessageBuilder(logger, actionId);
    }
}
