package com.garnolor.rdm.dblayer.persistence.impl;

import com.garnolor.rdm.dblayer.persistence.IRdmBatchUpdate;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlHints;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements.RdmUpdateColumnsPair;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements.RdmUpdatePart;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.sql.IRdmSqlConnectionSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * PostgreSQL update from a source: update t set c = n.c, d = ? from (source) n where (where).
 * Without a where part the rows are matched on the key columns (t.k = n.k). The text is made
 * when it is executed, so the parts may still be filled after creation. Hints are other
 * databases' (PostgreSQL has none) and are not written.
 */
public class RdmUpdateFromStmt extends RdmStatement implements IRdmBatchUpdate {
	private final IRdmPhysicalTable table;
	private final RdmUpdatePart source;
	private final RdmUpdatePart where;
	private final Collection<RdmUpdateColumnsPair> columns;
	private final IRdmTableNaturalColumn[] keyColumns;

	public RdmUpdateFromStmt(RdmPostgresPersistenceLayer layer, IRdmSqlConnectionSource connectionSource, IRdmPhysicalTable table,
			RdmUpdatePart source, RdmUpdatePart where, Collection<RdmUpdateColumnsPair> columns, IRdmTableNaturalColumn[] keyColumns) {
		super(layer, connectionSource);
		this.table = table;
		this.source = source;
		this.where = where;
		this.columns = columns;
		this.keyColumns = keyColumns;
	}

	@Override
	public IRdmBatchUpdate hints(IRdmSqlHints hints) {
		return this;
	}

	/**
	 * Values come with the parts; there are none to set.
	 */
	@Override
	public void setValue(int index, Object value, RdmColumnType type) {
	}

	@Override
	public long execute() {
		String t = layer.adaptTable(table).getSqlName();
		List<RdmSelectParameter> parameters = new ArrayList<>();
		StringBuilder b = new StringBuilder("update ").append(t).append(" set ");
		boolean first = true;
		for (RdmUpdateColumnsPair p : columns) {
			if (!first) {
				b.append(", ");
			}
			first = false;
			b.append(layer.adaptColumn(p.getDestinationColumn()).getSqlName()).append(" = ");
			if (p.getSourceColumn() != null) {
				b.append("n.").append(layer.adaptColumn(p.getSourceColumn()).getSqlName());
			} else {
				b.append('?');
				parameters.add(p.getParameter());
			}
		}
		b.append(" from ").append(source.getSql().getText()).append(" n where ");
		parameters.addAll(source.getParameters());
		if (where != null && !where.getSql().getText().trim().isEmpty()) {
			b.append('(').append(where.getSql().getText()).append(')');
			parameters.addAll(where.getParameters());
		} else {
			for (int i = 0; i < keyColumns.length; i++) {
				String k = layer.adaptColumn(keyColumns[i]).getSqlName();
				b.append(i > 0 ? " and " : "").append(t).append('.').append(k).append(" = n.").append(k);
			}
		}
		return run(b.toString(), parameters);
	}
}
