package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.sql.RdmDelegatingSqlSelectBuilder;

import java.util.Collection;

/**
 * Passes to a select builder and also collects every column registered there into a collection
 * of the caller.
 */
public class RdmRegisterColumnsSqlSelectBuilder extends RdmDelegatingSqlSelectBuilder {
	private final Collection<IRdmTableNaturalColumn> registeredColumns;

	public RdmRegisterColumnsSqlSelectBuilder(IRdmStatements.IRdmSqlSelectBuilder delegate, Collection<IRdmTableNaturalColumn> registeredColumns) {
		super(delegate);
		this.registeredColumns = registeredColumns;
	}

	@Override
	public IRdmTableNaturalColumn registerColumn(IRdmTableNaturalColumn column) {
		if (registeredColumns != null) {
			registeredColumns.add(column);
		}
		return super.registerColumn(column);
	}
}
