// Replacement for the dqc-commons library type com.garnolor.dqc.commons.type.runtime.RuntimeDataType.
package com.garnolor.dqc.commons.type.runtime;

import java.util.EnumMap;
import java.util.Map;

import com.garnolor.dqc.commons.type.DataTypeEnum;

/**
 * The run-time form of a data type; there is one instance per DataTypeEnum constant, plus the
 * type of the null value (valueOf(null)).
 */
public final class RuntimeDataType {

    private static final Map<DataTypeEnum, RuntimeDataType> TYPES = new EnumMap<>(DataTypeEnum.class);
    private static final RuntimeDataType NULL = new RuntimeDataType(null);

    static {
        for (DataTypeEnum e : DataTypeEnum.values()) {
            TYPES.put(e, new RuntimeDataType(e));
        }
    }

    private final DataTypeEnum type;

    private RuntimeDataType(DataTypeEnum type) {
        this.type = type;
    }

    /**
     * @return the instance of the type; null gives the type of the null value
     */
    public static RuntimeDataType valueOf(DataTypeEnum type) {
        return type == null ? NULL : TYPES.get(type);
    }

    /**
     * @return the type's constant; null for the type of the null value
     */
    public DataTypeEnum toEnum() {
        return type;
    }

    public boolean isNull() {
        return type == null;
    }

    public boolean isBoolean() {
        return type == DataTypeEnum.BOOLEAN;
    }

    public boolean isString() {
        return type == DataTypeEnum.STRING;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RuntimeDataType && ((RuntimeDataType) o).type == type;
    }

    @Override
    public int hashCode() {
        return type == null ? 0 : type.hashCode();
    }

    @Override
    public String toString() {
        return type == null ? "NULL" : type.name();
    }
}
