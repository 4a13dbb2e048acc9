// Replacement for the dqc-io library type com.garnolor.dqc.io.http.RequestTimeoutException.
package com.garnolor.dqc.io.http;

/**
 * No answer came within the client's timeout.
 */
public class RequestTimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    public RequestTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
