/*
 * String constants naming the fields exposed on the GraphQL DTOs and input arguments, kept
 * together so every reference uses the same spelling.
 */
package com.garnolor.rdm.graphql;

// DTO fields
public final class RdmGraphQLFields {
    public static final String NAME = "name";
    public static final String LABEL = "label";
    /**
     * The exposed name is "descr", not the constant's name, and clients must query that string.
     */
    public static final String DESCRIPTION = "descr";

    public static final String COLUMNS = "columns";
    public static final String COLUMN = "column";
    public static final String DATATYPE = "datatype";
    public static final String SIZE = "size";

    public static final String FIELDS = "fields";
    public static final String FIELD = "field";
    public static final String VALUE = "value";

    public static final String ENTITY_TYPE = "entitytype";

    public static final String UNIQUE_KEYS = "uniqueKeys";

    public static final String RELATIONSHIPS = "relationships";
    public static final String PARENT_TABLE_NAME = "parentTable";
    public static final String PARENT_COLUMN_NAMES = "parentColumns";
    public static final String CHILD_TABLE_NAME = "childTable";
    public static final String CHILD_COLUMN_NAMES = "childColumns";

    public static final String ROOT_TABLE = "rootTable";
    public static final String SQL_QUERY = "sqlQuery";

    public static final String TABLES = "tables";
    public static final String VIEWS = "views";
    public static final String DATASETS = "datasets";


    /**
     * Exposed as "success", not under the constant's name.
     */
    public static final String CONFIG_RESULT = "success";

    public static final String CONFIG_INPUT = "configuration";
    public static final String VERSION = "version";
    public static final String URL = "url";
    public static final String MODEL = "model";
}
