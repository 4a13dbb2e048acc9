// Stand-in of the plan engine's ColumnInfo: name, type and access mode of one column of a record
// format.
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

/**
 * Column of a record format.
 */
public class ColumnInfo {

    private final RuntimeDataType type;
    private final String name;
    private final AccessMode accessMode;

    public ColumnInfo(DataTypeEnum type, String name, AccessMode accessMode) {
        this(RuntimeDataType.valueOf(type), name, accessMode);
    }

    public ColumnInfo(RuntimeDataType type, String name, AccessMode accessMode) {
        this.type = type;
        this.name = name;
        this.accessMode = accessMode;
    }

    public RuntimeDataType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public AccessMode getAccessMode() {
        return accessMode;
    }

    @Override
    public String toString() {
        return name + ":" + type;
    }
}
