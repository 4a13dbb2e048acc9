/*
 * Extends a column definition with the name of the input column whose values feed it. It also
 * checks that input column's type against the declared data type.
 */
package com.garnolor.rdm.manager.steps;

import com.garnolor.dqc.commons.annotations.Required;
import com.garnolor.dqc.model.annotations.Column;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;

/**
 * Column mapping definition
 */
public class RdmStepColumnMapping extends RdmStepColumn {
    private String inColumn;

    public RdmStepColumnMapping() {
    }

    public RdmStepColumnMapping(String name, RdmStepDataType type, String inColumn) {
        super(name, type);
        this.inColumn = inColumn;
    }

    /**
     * Input column mapped to this column.
     * @return input column
     */
    @Required
    @Column
    public String getInColumn() {
        return inColumn;
    }

    public void setInColumn(String inColumn) {
        this.inColumn = inColumn;
    }

    /**
     * Adds an error on the type property only when the input column exists in fmt and its runtime
     * type is incompatible. A missing format, an unset input column, an unknown column name or an
     * unset type all pass here without a message.
     */
    public void validate(IValidationContext vma, PathContext path, IRecordFormat fmt) {
        if (fmt == null || inColumn == null) {
            return;
        }

        ColumnInfo c = fmt.getColumnByName(inColumn);
        if (c != null && getType() != null && !getType().isCompatible(c.getType())) {
            vma.addMessage(Severity.ERROR, "rdm.column_not_compatible_type", new Object[]{}, path.addProperty("type"));
        }
    }
}
