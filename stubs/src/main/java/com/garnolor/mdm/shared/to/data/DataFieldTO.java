// Replacement for the transfer object com.garnolor.mdm.shared.to.data.DataFieldTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.data;

import com.garnolor.mdm.shared.codec.ControlValueType;
import com.garnolor.mdm.shared.data.IFieldBasicDescriptor;

import java.io.Serializable;

/**
 * One named, typed field of a data record together with its value.
 */
public class DataFieldTO implements IFieldBasicDescriptor, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Field name.
     */
    private String name;

    /**
     * Field value type.
     */
    private ControlValueType type;

    /**
     * Display label, may be null.
     */
    private String label;

    /**
     * Typed value holder; never null after construction.
     */
    private DataFieldValueTO typedValue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ControlValueType getType() {
        return type;
    }

    public void setType(ControlValueType type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public DataFieldValueTO getTypedValue() {
        return typedValue;
    }

    public void setTypedValue(DataFieldValueTO typedValue) {
        this.typedValue = typedValue;
    }

    public DataFieldTO() {
        this(null, null, null, null);
    }

    /**
     * A null value gets an empty {@link DataFieldValueTO}, so the value slots can be written
     * right away.
     */
    public DataFieldTO(String name, ControlValueType type, String label, DataFieldValueTO typedValue) {
        this.name = name;
        this.type = type;
        this.label = label;
        this.typedValue = typedValue != null ? typedValue : new DataFieldValueTO();
    }
}
