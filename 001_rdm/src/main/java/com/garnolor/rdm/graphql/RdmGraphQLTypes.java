/*
 * Type names under which the GraphQL schema exposes the DTOs, enums and config argument. STATE,
 * ENTITY_TYPE and COLUMN_TYPE are the names the schema builder passes when registering the enums.
 */
package com.garnolor.rdm.graphql;

// DTO type names
public final class RdmGraphQLTypes {
    public static final String STATE = "State";
    public static final String ENTITY_TYPE = "EType";

    public static final String ENTITIES = "Entities";
    public static final String TABLE = "Table";
    public static final String VIEW = "View";
    public static final String DATASET = "Dataset";
    public static final String COLUMN = "Column";
    public static final String COLUMN_TYPE = "CType";
    public static final String ROW = "Row";
    public static final String FIELD = "Field";
    public static final String RELATIONSHIP = "Relationship";
    public static final String UNIQUE_KEY = "UniqueKey";

    public static final String CONFIG_RESPONSE = "ConfigResponse";
    public static final String CONFIG_ARGUMENT = "ConfigArgument";

}
