package com.garnolor.rdm.dblayer.persistence.impl;

import com.garnolor.rdm.dblayer.persistence.IRdmBatchUpdate;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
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
 * Update of a table from a source: set columns from the source's (alias n) or to values where the
 * where part holds. Without a where part the rows are matched on the key columns (t.k = n.k). The
 * text is made when it is executed, so the parts may still be filled after creation; its form is
 * the dialect's (RdmPersistenceLayer.updateFrom), which also decides whether the hints are written.
 */
public class RdmUpdateFromStmt extends RdmStatement implements IRdmBatchUpdate {
	private final IRdmPhysicalTable table;
	private final RdmUpdatePart source;
	private final RdmUpdatePart where;
	private final Collection<RdmUpdateColumnsPair> columns;
	private final IRdmTableNaturalColumn[] keyColumns;
	private IRdmSqlHints hints;

	public RdmUpdateFromStmt(RdmPersistenceLayer layer, IRdmSqlConnectionSource connectionSource, IRdmPhysicalTable table,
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
		this.hints = hints;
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
		RdmUpdateText u = new RdmUpdateText();
		u.table = t;
		for (RdmUpdateColumnsPair p : columns) {
			u.destinations.add(layer.adaptColumn(p.getDestinationColumn()).getSqlName());
			u.sources.add(p.getSourceColumn() != null ? layer.adaptColumn(p.getSourceColumn()).getSqlName() : null);
			u.values.add(p.getSourceColumn() != null ? null : p.getParameter());
		}
		u.source = source.getSql().getText();
		u.sourceParameters.addAll(source.getParameters());
		if (where != null && !where.getSql().getText().trim().isEmpty()) {
			u.condition = "(" + where.getSql().getText() + ")";
			u.conditionParameters.addAll(where.getParameters());
		} else {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < keyColumns.length; i++) {
				String k = layer.adaptColumn(keyColumns[i]).getSqlName();
				b.append(i > 0 ? " and " : "").append(t).append('.').append(k).append(" = n.").append(k);
			}
			u.condition = b.toString();
		}
		if (hints != null) {
			IRdmSqlBuilder h = layer.createSqlBuilder();
			IRdmSqlHints.appendHint(h, hints);
			u.hint = h.getText().trim().isEmpty() ? null : h.getText();
		}
		List<RdmSelectParameter> parameters = new ArrayList<>();
		return run(layer.updateFrom(u, parameters), parameters);
	}

	/**
	 * The parts of the update in SQL text: the i-th set column takes either sources[i] (a column of
	 * n) or the value values[i].
	 */
	static final class RdmUpdateText {
		String table;
		final List<String> destinations = new ArrayList<>();
		final List<String> sources = new ArrayList<>();
		final List<RdmSelectParameter> values = new ArrayList<>();
		String source;
		final List<RdmSelectParameter> sourceParameters = new ArrayList<>();
		String condition;
		final List<RdmSelectParameter> conditionParameters = new ArrayList<>();
		/** Hint text (RdmSqlTextHint) or null. */
		String hint;
	}
}
