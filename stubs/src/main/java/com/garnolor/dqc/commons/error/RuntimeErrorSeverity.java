// Replacement for the dqc-commons library type com.garnolor.dqc.commons.error.RuntimeErrorSeverity.
package com.garnolor.dqc.commons.error;

/**
 * Severity of a problem reported while a plan runs, least severe first.
 */
public enum RuntimeErrorSeverity {
    INFO,
    WARNING,
    ERROR
}
