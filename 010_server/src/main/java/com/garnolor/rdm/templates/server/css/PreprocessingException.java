package com.garnolor.rdm.templates.server.css;

/**
 * Exception thrown when an error occurs during the processing of CSS template.
 */
public class PreprocessingException extends Exception {
    /**
     * The class's serial version UID.
     */
    private static final long serialVersionUID = 2182617548401127854L;

    /**
     * Creates a new exception object.
     *
     * @param reason the reason of the exception
     * @param cause the Throwable that caused this error, if any (<code>null</code> if not)
     */
    public PreprocessingException(String reason, Throwable cause) {
        // Each nesting level wraps the error again, so the cause chain runs from the main document
        // down to the failing include.
        super(reason, cause);
    }
}
