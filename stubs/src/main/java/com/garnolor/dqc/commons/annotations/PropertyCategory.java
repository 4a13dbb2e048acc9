// Replacement for the dqc-commons library type com.garnolor.dqc.commons.annotations.PropertyCategory.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Message key of the category a property is grouped under, and the category's order.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyCategory {

    String value();

    int priority() default 0;
}
