// Stand-in of the plan engine's Algorithm annotation: marks a step class as an algorithm of the
// engine's palette. The engine itself is not part of this project.
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Palette entry of a step: its icon and category.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Algorithm {

    /**
     * @return resource path of the step's large icon
     */
    String largeIcon() default "";

    AlgorithmCategory category();
}
