// Replacement for the dqc-commons library type com.garnolor.dqc.commons.logging.loggers.ILogger.
package com.garnolor.dqc.commons.logging.loggers;

/**
 * A logger handed to the persistence layer.
 */
public interface ILogger {

    /**
     * Logs an error that stops the current work.
     */
    void fatal(String message, Throwable t);
}
