// Replacement for the dqc-commons library type com.garnolor.dqc.commons.annotations.Expanded.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a property shown expanded.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Expanded {}
