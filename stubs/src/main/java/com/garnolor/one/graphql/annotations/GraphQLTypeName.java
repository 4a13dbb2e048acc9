// Replacement for the one-graphql library type com.garnolor.one.graphql.annotations.GraphQLTypeName.
package com.garnolor.one.graphql.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Schema name of a registered object or input type. Without it the simple class name is used.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GraphQLTypeName {

    String value();
}
