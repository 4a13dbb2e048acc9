// Replacement for the dqc-commons library type com.garnolor.dqc.commons.annotations.ConditionallyRequiredStep.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a step that is required only under a condition; value names the condition (e.g. the product, "RDM").
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ConditionallyRequiredStep {

    String value();
}
