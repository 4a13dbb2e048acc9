// Replacement for the dqc-commons library type com.garnolor.dqc.commons.beanwriter.PropertyException.
package com.garnolor.dqc.commons.beanwriter;

import com.garnolor.dqc.commons.util.reflect.ReflectionException;

/**
 * A bean property that cannot be set or bound.
 */
public class PropertyException extends ReflectionException {

    private static final long serialVersionUID = 1L;

    public PropertyException(String message) {
        super(message);
    }

    public PropertyException(String message, Throwable cause) {
        super(message, cause);
    }
}
