// Stand-in of the plan engine's Column annotation: marks a step property whose value is the name
// of a column of an input endpoint. The engine itself is not part of this project.
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.garnolor.dqc.commons.type.DataTypeEnum;

/**
 * Property holding a column name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Column {

    /**
     * @return the column types the property may name; empty for any
     */
    DataTypeEnum[] expectedColumnTypes() default {};

    /**
     * @return name of the endpoint whose columns the property names; empty for the step's
     *         default input
     */
    String sourceName() default "";
}
