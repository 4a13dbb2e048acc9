/*
 * Loads rows from a temporary input table into the persistent input table. mergeData first counts
 * primary-key values that occur more than once in the temporary table and stops with a validation
 * error if there are any. Otherwise mergeDataMerge inserts the rows whose key is not yet in the
 * target, then updates every input column on key-matched rows. getKeyColumns supplies the key
 * columns for that update: the order column, plus the username column when the target is a
 * per-user table.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.data.RdmInputColumn;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForInput;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForUserInput;

import java.util.ArrayList;
import java.util.List;

public abstract class RdmDefaultInputTableSpi implements IRdmInputTableSpi {

	/**
	 * The list order fixes the order of columns in both the insert column list and its select
	 * list, so the two stay aligned.
	 */
	protected final List<RdmInputColumn> inputColumns;

	protected final RdmPhysicalDescriptionsForInput physicalInputTable;

	protected RdmDefaultInputTableSpi(IRdmPersistenceLayer persistenceLayer, List<RdmInputColumn> inputColumns, boolean addUsernameColumn, RdmPhysicalDescriptionsForInput physicalInputTable) {
		this.physicalInputTable = physicalInputTable;
		this.inputColumns = inputColumns;
	}

	@Override
	public void mergeData(IRdmTransaction tran, IRdmServerMessages<RdmMessageTO> serverMessages) throws RdmExecException {
		// The temporary table is exposed to the template as $tmpTable$; the count column is added
		// as a further variable below.
		final IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider vp = new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[] {"", physicalInputTable.getTmpTable()});
		final IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder(vp);
		// A fresh column typed as a long integer is generated to alias the count, and it is
		// registered so the row can be read through it.
		final IRdmTableNaturalColumn countColumn = b.generateNonExistingColumns(new Object[] {"c", RdmColumnType.LONG_INTEGER})[0];
		vp.add("countColumn", countColumn);
		b.registerColumn(countColumn);
		// Only non-null keys seen more than once survive the inner query. For example, keys A, A,
		// B and null give one group (A), so the count is 1.
		b.at("select count(*) as $countColumn$ from (select 1 as a from $tmpTable$ where  $pk$ is not null group by $pk$ having count(*) > 1) a");
		final IRdmSelect checkUniqueness = tran.createSelect(b);
		// count(*) over the derived table returns exactly one row even when no duplicates exist,
		// so reading row 0 does not fail on empty input.
		long nonUniqueRowsCount = ((IRdmRow) checkUniqueness.select().get(0)).getLong(countColumn);
		
		if(nonUniqueRowsCount > 0) {
			// The error names the primary column so the message points at the field that must be
			// unique.
			throw new RdmExecException((RdmMessageTO) serverMessages.validationInputDataMustBeUniqueInRelationshipTo(physicalInputTable.getPrimaryColumn().getName()));
		}

		// The merge runs only after the uniqueness check; a duplicated key would otherwise feed
		// several source rows into one insert or update.
		mergeDataMerge(tran);
	}

	protected void mergeDataMerge(IRdmTransaction tran) {
		// create new row in table
		IRdmSqlBuilder insertNewSql = tran.createSqlBuilder();
		insertNewSql.append("insert into ").append(physicalInputTable.getTable()).append("(");

		insertNewSql.append(physicalInputTable.getPrimaryColumn()).append(",");
		insertNewSql.append(physicalInputTable.getTable().getOrderColumn());

		for (RdmInputColumn ic: inputColumns) {
			insertNewSql.append(",");
			insertNewSql.append(ic.getNaturalColumn());
		}

		insertNewSql.append(") select ");

		insertNewSql.append("t.").append(physicalInputTable.getPrimaryColumn()).append(",");
		insertNewSql.append("t.").append(physicalInputTable.getTmpTable().getOrderColumn());

		for(RdmInputColumn ic : inputColumns) {
			insertNewSql.append(",");
			insertNewSql.append("t.").append(ic.getNaturalColumn());
		}
		// The left join keeps only temporary rows with no target row for the same primary key, so
		// this insert never adds a second row for an existing key.
		insertNewSql.append(" from ").append(physicalInputTable.getTmpTable()).append(" t left join ")
			.append(physicalInputTable.getTable()).append(" i on t.").append(physicalInputTable.getPrimaryColumn());
		insertNewSql.append(" = i.").append(physicalInputTable.getPrimaryColumn()).append(" where i.").
			append(physicalInputTable.getPrimaryColumn()).append(" is null");

		final IRdmExecute insertNew = tran.createExecute(insertNewSql);
		insertNew.execute();

		// update existing values at matching keys - for every input column
		IRdmStatements.RdmUpdatePart srcSql = new IRdmStatements.RdmUpdatePart(tran.createSqlBuilder().append(
			physicalInputTable.getTmpTable()));

		IRdmSqlBuilder updateExistingSql = tran.createSqlBuilder();

		updateExistingSql.append(physicalInputTable.getTable()).append(".")
			.append(physicalInputTable.getPrimaryColumn()).append(" = n.")
			.append(physicalInputTable.getPrimaryColumn());

		IRdmStatements.RdmUpdatePart whereClause = new IRdmStatements.RdmUpdatePart(updateExistingSql);

		final List<IRdmStatements.RdmUpdateColumnsPair> setColumns = new ArrayList<IRdmStatements.RdmUpdateColumnsPair>();
		for(final RdmInputColumn ic : inputColumns) {
			setColumns.add(new IRdmStatements.RdmUpdateColumnsPair(ic.getNaturalColumn(), ic.getNaturalColumn()));
		}

		// Each input column is set from the same-named column of the temporary table, with the
		// join condition above and the key columns from getKeyColumns.
		final IRdmExecute updateExisting = tran.createUpdate(physicalInputTable.getTable().getPhysicalTable(), srcSql, whereClause, setColumns, getKeyColumns());

		updateExisting.execute();
	}

	private boolean hasUsernameColumn() {
		// A per-user table is recognised only by the runtime type of the table description.
		return physicalInputTable.getTable() instanceof RdmPhysicalDescriptionsForUserInput.RdmPhysicalUserTableForInput;
	}

	@Override
	public IRdmTableNaturalColumn[] getKeyColumns() {
		if (hasUsernameColumn()) {
			// For per-user tables the username joins the order column as a key, so rows are
			// separated per user.
			return new IRdmTableNaturalColumn[] {physicalInputTable.getOrderColumn(),
				((RdmPhysicalDescriptionsForUserInput.RdmPhysicalUserTableForInput)physicalInputTable.getTable()).getUsernameColumn()};
		}
		return new IRdmTableNaturalColumn[]{physicalInputTable.getOrderColumn()};
	}
}
