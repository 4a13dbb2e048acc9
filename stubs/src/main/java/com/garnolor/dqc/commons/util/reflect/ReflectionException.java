// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.reflect.ReflectionException.
package com.garnolor.dqc.commons.util.reflect;

/**
 * A failure to read, write or create a bean through reflection.
 */
public class ReflectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReflectionException(String message) {
        super(message);
    }

    public ReflectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
