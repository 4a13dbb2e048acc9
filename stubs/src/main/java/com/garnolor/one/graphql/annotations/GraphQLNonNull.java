// Replacement for the one-graphql library type com.garnolor.one.graphql.annotations.GraphQLNonNull.
package com.garnolor.one.graphql.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Wraps the type of a field (on a method) or of an argument (on a parameter) in a non-null type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface GraphQLNonNull {
}
