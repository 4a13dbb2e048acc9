// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.sql.RdmSqlException.
package com.garnolor.mdm.be.shared.sql;

/**
 * Unchecked failure of a database or storage operation; usually wraps the checked cause.
 */
public class RdmSqlException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RdmSqlException() {
        super();
    }

    public RdmSqlException(String message) {
        super(message);
    }

    public RdmSqlException(Throwable cause) {
        super(cause);
    }

    public RdmSqlException(String message, Throwable cause) {
        super(message, cause);
    }
}
