// Replacement for the auditing library type com.garnolor.auditing.exceptions.AuditException.
package com.garnolor.auditing.exceptions;

/**
 * Auditing could not be set up or an audit entry not written.
 */
public class AuditException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuditException(String message) {
        super(message);
    }

    public AuditException(Throwable cause) {
        super(cause);
    }
}
