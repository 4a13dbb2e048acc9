// Replacement for the dqc-commons library type com.garnolor.dqc.commons.error.IRuntimeErrorProcessingSupport.
package com.garnolor.dqc.commons.error;

/**
 * Where a running step reports problems. Messages are given by key with arguments.
 */
public interface IRuntimeErrorProcessingSupport {

    /**
     * Reports a problem; the step goes on.
     *
     * @param detail free text (e.g. the item concerned), may be empty
     */
    void reportError(RuntimeErrorSeverity severity, String detail, String messageKey, Object... args);

    /**
     * Reports a problem and stops the step.
     *
     * @param detail free text, may be empty
     */
    void abortExecution(RuntimeErrorSeverity severity, String messageKey, String detail, Object... args);

    /**
     * Reports a problem caused by an exception and stops the step.
     */
    void abortExecution(RuntimeErrorSeverity severity, String messageKey, Throwable cause, Object... args);
}
