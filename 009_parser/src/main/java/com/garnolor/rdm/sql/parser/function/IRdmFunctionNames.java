/*
 * Function names as users write them; they are the keys of the function registries, while a
 * declaration may emit a different SQL name.
 */
package com.garnolor.rdm.sql.parser.function;

public interface IRdmFunctionNames {

    String NOW = "now";
    String TODAY = "today";
    String TO_DATE_DEPRECATED = "to_date";
    String TO_DATE = "toDate";
    String TO_DATETIME = "toDateTime";
    String SUBSTRING = "substring";
    String INT_TO_STRING = "intToString";
    String UPPER = "upper";
    String LOWER = "lower";
    String LENGTH = "length";
    String CONCAT = "concat";
}
