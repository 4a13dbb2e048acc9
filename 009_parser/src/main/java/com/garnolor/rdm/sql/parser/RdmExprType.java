package com.garnolor.rdm.sql.parser;

/**
 * Types of expression values, columns and function signatures.
 */
public enum RdmExprType {
    STRING,
    INTEGER,
    LONG_INTEGER,
    DATETIME,
    DATE,
    BOOLEAN,
    BIG_INTEGER,
    MNREFERENCES,
    FLOAT;

    /**
     * Numbers compare with numbers and dates with date-times; every other type only with itself.
     */
    public boolean isComparableWith(RdmExprType other) {
        return family() == other.family();
    }

    private RdmExprType family() {
        switch (this) {
        case INTEGER:
        case LONG_INTEGER:
        case BIG_INTEGER:
        case FLOAT:
            return FLOAT;
        case DATE:
        case DATETIME:
            return DATETIME;
        default:
            return this;
        }
    }
}
