// Stand-in of the plan engine's AlgorithmCategory annotation: the palette category of an
// algorithm. The engine itself is not part of this project.
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Palette category of an algorithm.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AlgorithmCategory {

    /**
     * @return message key of the category name
     */
    String value();

    /**
     * @return resource path of the category's small icon
     */
    String smallIcon() default "";
}
