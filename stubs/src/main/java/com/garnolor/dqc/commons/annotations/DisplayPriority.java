// Replacement for the dqc-commons library type com.garnolor.dqc.commons.annotations.DisplayPriority.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Order of a property among the others; lower comes first.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DisplayPriority {

    int priority();
}
