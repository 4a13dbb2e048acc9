// Replacement for the expression library's ObjectAttributeInfo: name and type of one attribute of
// an object format.
package com.garnolor.dqc.expressions.model.data;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

/**
 * Name and type of an attribute.
 */
public class ObjectAttributeInfo {

    private final String name;
    private final RuntimeDataType type;

    public ObjectAttributeInfo(String name, RuntimeDataType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public RuntimeDataType getType() {
        return type;
    }

    @Override
    public String toString() {
        return name + ":" + type;
    }
}
