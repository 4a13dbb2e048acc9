// Replacement for the one-graphql library type com.garnolor.one.graphql.TypeReference.
package com.garnolor.one.graphql;

/**
 * A root type (Query or Mutation) of the schema being generated.
 */
public interface TypeReference {

    /**
     * Adds every public {@code @GraphQLField} method of the object's class as a field of this type.
     * The fields' data fetchers call the methods on this very object.
     *
     * @return this type
     */
    TypeReference extendByObject(Object extension);
}
