// Replacement for the dqc-commons library type com.garnolor.dqc.commons.annotations.DisplayExpression.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Template of the label a configured item is shown with, e.g. "${name} ${type}".
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DisplayExpression {

    String value();
}
