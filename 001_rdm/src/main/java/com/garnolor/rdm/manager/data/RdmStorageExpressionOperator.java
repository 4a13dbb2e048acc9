package com.garnolor.rdm.manager.data;

/**
 * Operator of a column condition in a table filter. The comparison operators carry the SQL
 * operator text handed to the filter definition; the text operators (contains, begins with, ends
 * with, except) carry the name of the text match, and the empty tests are rendered by their own
 * filter operators.
 */
public enum RdmStorageExpressionOperator {
    EQ("="),
    NEQ("<>"),
    LT("<"),
    LTE("<="),
    GT(">"),
    GTE(">="),
    CONTAINS("contains"),
    EXCEPT("not contains"),
    BEGINS_WITH("begins with"),
    ENDS_WITH("ends with"),
    IS_EMPTY("is null"),
    IS_NOT_EMPTY("is not null");

    private final String stringOperator;

    RdmStorageExpressionOperator(String stringOperator) {
        this.stringOperator = stringOperator;
    }

    /**
     * Operator text, for example "=" for EQ and "&lt;&gt;" for NEQ.
     */
    public String getStringOperator() {
        return stringOperator;
    }
}
