// Replacement for the one-graphql library type com.garnolor.one.graphql.TypeRegistry.
package com.garnolor.one.graphql;

/**
 * Types of the schema being generated, besides the root types. Fields refer to them by their Java
 * type. Each type is named by its {@code @GraphQLTypeName}, or else by its simple class name.
 */
public interface TypeRegistry {

    /**
     * Registers an output object type: one field per public {@code @GraphQLField} method, inherited
     * ones included, each fetched by calling the method on the source object.
     */
    void registerObjectType(Class<?> type);

    /**
     * Registers an input object type: one input field per {@code @GraphQLField} getter. An argument of
     * this type reaches the field method as an instance of it (a proxy over the input values when the
     * type is an interface).
     */
    void registerInputObjectType(Class<?> type);

    /**
     * Registers an enum type named name, with one value per constant, named by the constant.
     */
    void registerEnum(String name, Class<? extends Enum<?>> type);
}
