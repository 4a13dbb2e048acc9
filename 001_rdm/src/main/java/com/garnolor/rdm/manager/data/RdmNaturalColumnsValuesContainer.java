/*
 * Holds values keyed by natural column in a HashMap and serves them through the values provider
 * interface; a column that is not present yields null.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RdmNaturalColumnsValuesContainer implements IRdmNaturalColumnsValuesProvider {

	private final Map<IRdmTableNaturalColumn, Object> columnValues = new HashMap<>();

	/**
	 * A null map or provider leaves the container empty; otherwise the entries are copied, so
	 * later changes to the source map do not show here.
	 */
	public RdmNaturalColumnsValuesContainer(Map<IRdmTableNaturalColumn, Object> col2Values) {
		if(col2Values!=null){
			this.columnValues.putAll(col2Values);
		}
	}

	public RdmNaturalColumnsValuesContainer() {

	}

	public RdmNaturalColumnsValuesContainer(IRdmNaturalColumnsValuesProvider col2Values) {
		if(col2Values!=null){
			for(IRdmTableNaturalColumn c: col2Values.getColumns()){
				this.columnValues.put(c, col2Values.getValue(c));
			}
		}
	}

	@Override
	public Object getValue(IRdmTableNaturalColumn column) {
		return columnValues.get(column);
	}

	public void put(IRdmTableNaturalColumn naturalColumn, Object value) {
		columnValues.put(naturalColumn, value);
	}

	@Override
	public Collection<IRdmTableNaturalColumn> getColumns() {
		return columnValues.keySet();
	}


	public void putAll(Map<IRdmTableNaturalColumn, Object> columnValues) {
		this.columnValues.putAll(columnValues);
	}

}
