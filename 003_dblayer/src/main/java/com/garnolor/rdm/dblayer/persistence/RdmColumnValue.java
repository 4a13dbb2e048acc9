package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.rdm.dblayer.persistence.generators.IRdmColumnValueGenerator;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

/**
 * Immutable class encapsulating one column data, for use in generic select, insert or update statements.
 *
 */
public class RdmColumnValue {

    /**
     * Column definition.
     */
    private final IRdmTableNaturalColumn naturalColumn;

    /**
     * Actual column value.
     */
    private final Object value;

    private IRdmColumnValueGenerator generator;

    public RdmColumnValue( final IRdmTableNaturalColumn column,  final Object value, IRdmColumnValueGenerator generator) {
        this.naturalColumn = column;
        this.value = value;
        this.generator = generator;
    }
    
    /**
     * The parameter carries the stored value, never a generated one, and it is typed by the
     * column's type.
     */
    public IRdmSelect.RdmSelectParameter createParameter() {
    	return new IRdmSelect.RdmSelectParameter(naturalColumn.getType(), getValue());
    }

    public String getName() {
        return naturalColumn.getName();
    }

    /**
     * Getter for the column.
     *
     * @return column to get
     */
    public IRdmTableNaturalColumn getColumn() {
        return naturalColumn;
    }

    /**
     * Getter for the column value.
     *
     * @return column value to get.
     */
    public Object getValue() {
        return value;
    }

    /**
     * Returns null when there is no generator. The generated value is handed back and is not
     * stored, so getValue keeps returning the value given at construction.
     */
    public Object generate(IRdmTransaction tran) {
        if (generator == null) {
            return null;
        } else {
            return generator.generate(tran);
        }
    }

}
