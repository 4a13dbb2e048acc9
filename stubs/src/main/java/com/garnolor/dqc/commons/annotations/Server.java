// Replacement for the dqc-commons library type com.garnolor.dqc.commons.annotations.Server.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a property that is evaluated on the server.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Server {}
