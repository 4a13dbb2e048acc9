/*
 * Immutable record of one column's new value, previous value, column name and display label, as
 * built by RdmChanges.addChange from a field's value and hidden value.
 */
package com.garnolor.rdm.manager.data;

public class RdmChange {
    private final Object value;
    private final Object oldValue;
    private final String columnName;
	private final String columnLabel;
    
    public RdmChange(Object value, Object oldValue, String columnName, String columnLabel) {
        super();
        this.value = value;
        this.oldValue = oldValue;
        this.columnName = columnName;
        this.columnLabel = columnLabel;
    }
    
    public Object getValue() {
        return value;
    }
    
    public Object getOldValue() {
        return oldValue;
    }
    
    public String getColumnName() {
        return columnName;
    }

	public String getColumnLabel() {
		return columnLabel;
	}
    
    
}
