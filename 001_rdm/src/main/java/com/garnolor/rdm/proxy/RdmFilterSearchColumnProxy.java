/*
 * Holds one search condition on a data set column: an operator string, a comparison value and a
 * case-sensitivity flag. The name and type are read from the wrapped column on each call rather
 * than copied.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.data.dataSets.IRdmDataSetColumn;

public class RdmFilterSearchColumnProxy {

    private final IRdmDataSetColumn column;

    private final String operator;
    private final Object value;
    /**
     * Not final, though this class sets it only in the constructor.
     */
    private boolean caseSensitive;

    public RdmFilterSearchColumnProxy(IRdmDataSetColumn column, String operator, Object value, boolean caseSensitive) {
        super();
        this.column = column;

        this.operator = operator;
        this.value = value;
        this.caseSensitive = caseSensitive;
    }

    public String getName() {
        return column.getName();
    }

    public RdmColumnType getDataType() {
        return column.getType();
    }

    public String getOperator() {
        return operator;
    }

    public Object getValue() {
        return value;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }
}
