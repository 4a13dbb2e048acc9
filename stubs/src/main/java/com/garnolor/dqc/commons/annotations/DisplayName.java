// Replacement for the dqc-commons library type com.garnolor.dqc.commons.annotations.DisplayName.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Message key of the name a step or property is shown with.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DisplayName {

    String value();
}
