// Replacement for the dqc-commons library type com.garnolor.dqc.commons.annotations.SupportedAuthentications.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The authentication methods (e.g. "none", "basic") a property supports.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SupportedAuthentications {

    String[] value();
}
