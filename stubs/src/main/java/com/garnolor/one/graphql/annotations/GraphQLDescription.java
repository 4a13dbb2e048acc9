// Replacement for the one-graphql library type com.garnolor.one.graphql.annotations.GraphQLDescription.
package com.garnolor.one.graphql.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Description of a schema field; an empty value gives no description.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GraphQLDescription {

    String value();
}
