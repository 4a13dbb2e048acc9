package com.garnolor.rdm.dblayer.persistence.compare;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer.IRdmPhysicalTable;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect.RdmSelectParameter;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmTableNaturalColumnDescription;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fills the "all history" compare table for one confirm number (hcn) by comparing it with the
 * state at hcn: the open versions (to hcn null) that the state no longer holds with the same keys
 * and data get to = date and to hcn = hcn, then every row of the state without an open version of
 * its keys is inserted as a new open version (from = date, hcn, user, keys, data).
 */
public class RdmHistoryCompareProducer {
	private final IRdmPhysicalTable table;
	private final IRdmTableNaturalColumn fromColumn;
	private final IRdmTableNaturalColumn toColumn;
	private final IRdmTableNaturalColumn hcnColumn;
	private final IRdmTableNaturalColumn toHcnColumn;
	private final IRdmTableNaturalColumn usernameColumn;
	private final RdmTableNaturalColumnDescription[] keyColumns;
	private final IRdmSelectProvider selectProvider;

	public RdmHistoryCompareProducer(IRdmPhysicalTable table, IRdmTableNaturalColumn fromColumn, IRdmTableNaturalColumn toColumn,
			IRdmTableNaturalColumn hcnColumn, IRdmTableNaturalColumn toHcnColumn, IRdmTableNaturalColumn usernameColumn,
			RdmTableNaturalColumnDescription[] keyColumns, IRdmSelectProvider selectProvider, IRdmPersistenceLayer layer) {
		this.table = table;
		this.fromColumn = fromColumn;
		this.toColumn = toColumn;
		this.hcnColumn = hcnColumn;
		this.toHcnColumn = toHcnColumn;
		this.usernameColumn = usernameColumn;
		this.keyColumns = keyColumns;
		this.selectProvider = selectProvider;
	}

	public void execute(IRdmTransaction tran, long hcn, Date date, IRdmPersistenceLayer layer, CaseCapableString username) {
		// close the open versions that the state at hcn holds no more (changed or gone)
		IRdmStatements.IRdmSqlSelectBuilder source = tran.createSqlSelectBuilder();
		selectProvider.appendSelect(source, hcn);
		IRdmSqlBuilder update = tran.createSqlBuilder();
		update.append("update ").append(table).append(" set ").append(toColumn).append(" = ?, ").append(toHcnColumn)
				.append(" = ? where ").append(toHcnColumn).append(" is null and not exists (select 1 from (").append(source.getText())
				.append(") s where ");
		appendSameVersion(update, table.getSqlName(), layer, true);
		update.append(")");
		List<RdmSelectParameter> updateParameters = new ArrayList<>();
		updateParameters.add(new RdmSelectParameter(toColumn.getType(), date));
		updateParameters.add(new RdmSelectParameter(toHcnColumn.getType(), Long.valueOf(hcn)));
		updateParameters.addAll(source.getParameters());
		run(tran.createExecute(update), updateParameters);

		// insert the rows of the state at hcn that have no open version left
		IRdmStatements.IRdmSqlSelectBuilder insertSource = tran.createSqlSelectBuilder();
		selectProvider.appendSelect(insertSource, hcn);
		IRdmSqlBuilder insert = tran.createSqlBuilder();
		IRdmSqlBuilder values = tran.createSqlBuilder();
		insert.append("insert into ").append(table).append(" (").append(fromColumn).append(", ").append(hcnColumn).append(", ")
				.append(usernameColumn);
		values.append("?, ?, ?");
		List<IRdmTableNaturalColumn> done = new ArrayList<>();
		done.add(fromColumn);
		done.add(toColumn);
		done.add(hcnColumn);
		done.add(toHcnColumn);
		done.add(usernameColumn);
		for (RdmTableNaturalColumnDescription k : keyColumns) {
			insert.append(", ").append(k.getColumn());
			values.append(", s.").append(selectProvider.getColumn(selectProvider.getKeyColumn(k).getColumn()));
			done.add(k.getColumn());
		}
		for (IRdmTableNaturalColumn c : table.getColumns()) {
			IRdmTableNaturalColumn data = done.contains(c) ? null : selectProvider.getDataColumn(c);
			if (data != null) {
				insert.append(", ").append(c);
				values.append(", s.").append(selectProvider.getColumn(data));
			}
		}
		insert.append(") select ").append(values).append(" from (").append(insertSource.getText()).append(") s where not exists (select 1 from ")
				.append(table).append(" o where o.").append(toHcnColumn).append(" is null and ");
		appendSameVersion(insert, "o", layer, false);
		insert.append(")");
		List<RdmSelectParameter> insertParameters = new ArrayList<>();
		insertParameters.add(new RdmSelectParameter(fromColumn.getType(), date));
		insertParameters.add(new RdmSelectParameter(hcnColumn.getType(), Long.valueOf(hcn)));
		insertParameters.add(new RdmSelectParameter(usernameColumn.getType(), username));
		insertParameters.addAll(insertSource.getParameters());
		run(tran.createExecute(insert), insertParameters);
	}

	/**
	 * s.key = alias.key for every key (null-safe where nullable) and, with data, null-safe
	 * s.data = alias.data for every data column; 1=1 when there is nothing to compare.
	 */
	private void appendSameVersion(IRdmSqlBuilder b, String alias, IRdmPersistenceLayer layer, boolean data) {
		List<IRdmTableNaturalColumn> done = new ArrayList<>(List.of(fromColumn, toColumn, hcnColumn, toHcnColumn, usernameColumn));
		String and = "";
		for (RdmTableNaturalColumnDescription k : keyColumns) {
			IRdmTableNaturalColumn sourceKey = selectProvider.getColumn(selectProvider.getKeyColumn(k).getColumn());
			b.append(and);
			if (k.isNullable()) {
				layer.appendEqualsCondWithNvl(b, "s", alias, sourceKey, k.getColumn(), null, null);
			} else {
				b.append("s.").append(sourceKey).append(" = ").append(alias).append(".").append(k.getColumn());
			}
			done.add(k.getColumn());
			and = " and ";
		}
		for (IRdmTableNaturalColumn c : data ? table.getColumns() : new IRdmTableNaturalColumn[0]) {
			IRdmTableNaturalColumn dataColumn = done.contains(c) ? null : selectProvider.getDataColumn(c);
			if (dataColumn != null) {
				b.append(and);
				layer.appendEqualsCondWithNvl(b, "s", alias, selectProvider.getColumn(dataColumn), c, null, null);
				and = " and ";
			}
		}
		if (and.isEmpty()) {
			b.append("1=1");
		}
	}

	private static void run(IRdmExecute execute, List<RdmSelectParameter> parameters) {
		int i = 1;
		for (RdmSelectParameter p : parameters) {
			execute.setValue(i++, p.getValue(), p.getType());
		}
		execute.execute();
	}
}
