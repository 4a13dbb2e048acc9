// Replacement for the dqc-commons library type com.garnolor.dqc.commons.annotations.PropertyTab.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Message key of the tab a property is shown on.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyTab {

    String value();
}
