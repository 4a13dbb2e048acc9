// Replacement for the semantic logger library type
// com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory.
package com.garnolor.lib.logging.semanticlogger.core.api;

/**
 * Gives semantic loggers by name.
 */
public final class SemanticLoggerFactory {

    private SemanticLoggerFactory() {
    }

    public static SemanticLogger getLogger(Class<?> type) {
        return new SemanticLogger(type.getName());
    }

    public static SemanticLogger getLogger(String name) {
        return new SemanticLogger(name);
    }
}
