// Replacement for the mdm-shared library type com.garnolor.mdm.shared.codec.ControlValueType.
package com.garnolor.mdm.shared.codec;

/**
 * Value type of a data field as the client controls see it.
 */
public enum ControlValueType {
    STRING,
    INTEGER,
    LONG,
    BIG_INTEGER,
    BIG_DECIMAL,
    BOOLEAN,
    /** date with time of day */
    DATETIME,
    /** date without time of day */
    DAY
}
