// Replacement for the one-graphql library type com.garnolor.one.graphql.SchemaGenerator.
package com.garnolor.one.graphql;

import graphql.schema.GraphQLSchema;

/**
 * Builds a graphql-java schema from annotated Java classes: root types extended by objects whose
 * {@code @GraphQLField} methods become root fields, plus registered object, input and enum types.
 */
public interface SchemaGenerator {

    /**
     * @return the Query root type
     */
    TypeReference getQuery();

    /**
     * @return the Mutation root type; it is left out of the schema while it has no fields
     */
    TypeReference getMutation();

    /**
     * @return the registry of the object, input and enum types the fields refer to
     */
    TypeRegistry getTypeRegistry();

    /**
     * Builds the schema. Every field gets a data fetcher that calls its annotated method.
     *
     * @throws IllegalArgumentException when a field uses a Java type that maps to no schema type
     */
    GraphQLSchema buildSchema();
}
