/*
 * Exposes a select builder's selected columns, order columns and bound parameters, plus its
 * generated columns keyed by RdmGeneratedColumnNames.
 */
package com.garnolor.rdm.dblayer.persistence;

import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.Collection;
import java.util.Map;

public interface IRdmSqlSelectBuilderInternals {
	IRdmTableNaturalColumn[] getColumns();
	IRdmTableNaturalColumn[] getOrderColumns();
	Collection<IRdmSelect.RdmSelectParameter> getParameters();
	Map<IRdmSelect.RdmGeneratedColumnNames, IRdmTableNaturalColumn> getGeneratedColumns();
}
