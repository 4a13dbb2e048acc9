// Replacement for the dqc-commons library type com.garnolor.dqc.commons.annotations.Obsolete.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an item kept only so older configurations still load.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Obsolete {}
