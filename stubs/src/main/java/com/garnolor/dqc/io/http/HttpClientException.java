// Replacement for the dqc-io library type com.garnolor.dqc.io.http.HttpClientException.
package com.garnolor.dqc.io.http;

/**
 * A request could not be made or its answer not received.
 */
public class HttpClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpClientException(String message) {
        super(message);
    }

    public HttpClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
