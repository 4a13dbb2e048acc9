// Replacement for the dqc-commons library type com.garnolor.dqc.commons.annotations.Required.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a property that must be set.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Required {}
