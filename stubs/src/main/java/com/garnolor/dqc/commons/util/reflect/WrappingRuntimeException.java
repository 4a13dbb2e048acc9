// Replacement for the dqc-commons library type com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException.
package com.garnolor.dqc.commons.util.reflect;

/**
 * Carries a checked exception through code that may only throw unchecked ones.
 */
public class WrappingRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WrappingRuntimeException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }

    public WrappingRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
