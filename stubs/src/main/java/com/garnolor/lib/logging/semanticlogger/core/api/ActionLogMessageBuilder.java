// Replacement for the semantic logger library type
// com.garnolor.lib.logging.semanticlogger.core.api.ActionLogMessageBuilder.
package com.garnolor.lib.logging.semanticlogger.core.api;

import java.util.logging.Logger;

/**
 * Messages about one action: its start, its finish or its failure, each with the action id and
 * the phase as parameters.
 */
public class ActionLogMessageBuilder {

    private final Logger logger;
    private final String actionId;

    ActionLogMessageBuilder(Logger logger, String actionId) {
        this.logger = logger;
        this.actionId = actionId;
    }

    public LogMessageBuilder start() {
        return phase("start");
    }

    public LogMessageBuilder finish() {
        return phase("finish");
    }

    public LogMessageBuilder failure() {
        return phase("failure");
    }

    private LogMessageBuilder phase(String phase) {
        return new LogMessageBuilder(logger, "actionId", actionId).param("phase", phase);
    }
}
