// Replacement for the dqc-commons library type com.garnolor.dqc.commons.type.DataTypeEnum.
package com.garnolor.dqc.commons.type;

/**
 * The data types of values in plans and expressions.
 */
public enum DataTypeEnum {
    STRING,
    INTEGER,
    LONG,
    FLOAT,
    BOOLEAN,
    DATETIME,
    DAY
}
