package com.garnolor.rdm.manager.persistence;

import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmColumnValue;
import com.garnolor.rdm.dblayer.persistence.RdmCompoundExecute;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmPhysicalTable;
import com.garnolor.rdm.dblayer.persistence.sequence.IRdmSequence;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class RdmDefaultTableSpi implements IRdmTableSpi {
	protected final IRdmPersistenceLayer persistenceLayer;

	protected final RdmPhysicalDescriptionsForEntity table;

	public final IRdmBusinessDatesSpi businessDatesSpi;

	/** Sequence for generating GPKs for the tables. */
	private IRdmSequence sequence;

	/** Sequence for generating GGIDs for the tables. */
	private IRdmSequence groupSequence;

	@Override
	public void createSequences() {
		// The GPK sequence is described over the GPK column of five tables, while the GGID
		// sequence below covers only the current, history and edit tables.
		sequence = persistenceLayer.createSequence(new IRdmPersistenceLayer.RdmSequenceCreatorParameters(
				table.getTable().getPhysicalTable(),
				new IRdmPersistenceLayer.RdmTableColumn[] {
						new IRdmPersistenceLayer.RdmTableColumn(table.getGpkColumn(), table.getTable().getPhysicalTable()),
						new IRdmPersistenceLayer.RdmTableColumn(table.getGpkColumn(), table.getHistoryTable().getPhysicalTable()),
						new IRdmPersistenceLayer.RdmTableColumn(table.getGpkColumn(), table.getEditTable().getPhysicalTable()),
						new IRdmPersistenceLayer.RdmTableColumn(table.getGpkColumn(), table.getUserRepresentantsTable().getPhysicalTable()),
						new IRdmPersistenceLayer.RdmTableColumn(table.getGpkColumn(), table.getRepresentantsTable().getPhysicalTable()) }));
		groupSequence = persistenceLayer.createSequence(new IRdmPersistenceLayer.RdmSequenceCreatorParameters(
				table.getTable().getPhysicalTable(),
				new IRdmPersistenceLayer.RdmTableColumn[] {
						new IRdmPersistenceLayer.RdmTableColumn(table.getGgidColumn(), table.getTable().getPhysicalTable()),
						new IRdmPersistenceLayer.RdmTableColumn(table.getGgidColumn(), table.getHistoryTable().getPhysicalTable()),
						new IRdmPersistenceLayer.RdmTableColumn(table.getGgidColumn(), table.getEditTable().getPhysicalTable()) }));
	}

	@Override
	public Stream<IRdmPersistenceLayer.IRdmPhysicalTable> getPhysicalTables() {
		return getSqlStructures().stream().map(RdmPhysicalTable::getPhysicalTable);
	}

	@Override
	public List<RdmPhysicalTable> getSqlStructures() {
		// Returned in a fixed order: current, edit, history, validation, representants, user
		// representants and tmp representants tables.
		final List<RdmPhysicalTable> tables = new ArrayList<>();

		tables.add(getTable().getTable());
		tables.add(getTable().getEditTable());
		tables.add(getTable().getHistoryTable());
		tables.add(getTable().getValidationTable());
		tables.add(getTable().getRepresentantsTable());
		tables.add(getTable().getUserRepresentantsTable());
		tables.add(getTable().getTmpRepresentantsTable());

		return tables;

	}

	@Override
	public IRdmSelect createAllTagsSelect(IRdmManagerSpi managerSpi) {
		return managerSpi.getTagTable().createAllTagsSelect();
	}

	@Override
	public IRdmSelect getTags(IRdmTransaction tran, IRdmManagerSpi managerSpi) {
		return tran.createSelect(createTagsSelect(managerSpi, tran), new IRdmTableNaturalColumn[] {
				managerSpi.getTagTable().getTagNameColumn(), getTable().getHistoryTable().getPrimaryKeyColumn(),
				getTable().getHistoryTable().getHistoryConfirmNumberColumn(),
				managerSpi.getTagTable().getTableNameColumn() }, null);
	}

	private IRdmSqlBuilder createTagsSelect(IRdmManagerSpi managerSpi, IRdmTransaction tran) {
		IRdmSqlBuilder b = tran.createSqlBuilder();
		IRdmTableNaturalColumn hcn = getTable().getHistoryTable().getHistoryConfirmNumberColumn();
		IRdmManagerSpi.IRdmTagTableSpi tt = managerSpi.getTagTable();

		// A tag matches a history row either by GPK and confirm number, or, when the tag has a
		// null primary key, by confirm number alone. This lets one tag apply to every row
		// confirmed in that step.
		b.append("select t.").append(tt.getTagNameColumn()).append(",h.").append(table.getGpkColumn()).append(",h.")
				.append(hcn);
		b.append(",t.").append(tt.getTableNameColumn());
		b.append(" from ").append(getTable().getHistoryTable()).append(" h inner join ").append(tt.getName())
				.append(" t on (h.");
		b.append(table.getGpkColumn()).append(" = t.").append(tt.getPrimaryKeyColumn()).append(" and t.")
				.append(tt.getHistoryConfirmNumberColumn()).append(" = h.").append(hcn);
		b.append(") or (h.").append(hcn).append(" = t.").append(tt.getHistoryConfirmNumberColumn()).append(" and t.")
				.append(tt.getPrimaryKeyColumn()).append(" is null)");

		return b;
	}

	/**
	 * Prepares the execute for bulk update of records.
	 * <p>
	 * The execute sets the edited column values on all rows listed in <code>gpksTable</code> - this means that all
	 * these rows will be updated equally.
	 * It first inserts edit records for rows that do not have one yet and then, if any column values are given,
	 * updates the edited columns of the edit records.
	 *
	 * @param tran transaction
	 * @param gpksTable table with the rows to update
	 * @param columnValues list of columns with values that are edited
	 * @param username username
	 *
	 * @return {@link IRdmExecute} to update data
	 */
	@Override
	public IRdmExecute createBulkEditExecute(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle gpksTable,
			Set<RdmColumnValue> columnValues, CaseCapableString username) {
		// Parameters are bound by position, so the binding order below must match the placeholders
		// that createBulkEditInsertEditedSql and createBulkEditUpdateEditedSql emit: first the
		// four fixed values, then one value per edited column in getTable().getColumns() order.
		RdmCompoundExecute execute = new RdmCompoundExecute();

		// insert
		IRdmExecute insertExecute = tran.createExecute(createBulkEditInsertEditedSql(gpksTable, columnValues, tran));
		int parIndex = 1;

		// This literal has to stay equal to the one in appendEdited, or the update step will not
		// find the rows this insert creates.
		insertExecute.setValue(parIndex++, "Edited", getTable().getWorkflowStateColumn().getType());
		insertExecute.setValue(parIndex++, username, getTable().getUsernameColumn().getType());
		// A delete flag of 0 makes the inserted rows pass appendNotDeleted, so the following
		// update also reaches them.
		insertExecute.setValue(parIndex++, 0, getTable().getDeleteColumn().getType());
		insertExecute.setValue(parIndex++, null, getTable().getStatementsColumn().getType());

		for (IRdmTableNaturalColumn col : getTable().getColumns()) {
			RdmColumnValue v = getColumnValue(col, columnValues);
			if (v != null) {
				insertExecute.setValue(parIndex++, v.getValue(), v.getColumn().getType());
			}
		}

		// The insert runs before the update. Rows that had no edit record get one here and are
		// then matched by the update as well.
		execute.addExecute(insertExecute);

		// With no edited columns the update would have an empty SET clause, so only the insert (a
		// plain copy of the current rows) is run.
		if (columnValues.size() == 0) {
			return execute;
		}

		// update

		IRdmExecute updateExecute = tran.createExecute(createBulkEditUpdateEditedSql(gpksTable, columnValues, tran));
		parIndex = 1;
		for (IRdmTableNaturalColumn col : getTable().getColumns()) {
			RdmColumnValue v = getColumnValue(col, columnValues);
			if (v != null) {
				updateExecute.setValue(parIndex++, v.getValue(), v.getColumn().getType());
			}
		}

		execute.addExecute(updateExecute);

		return execute;
	}

	/**
	 * Linear search over the set. If two values name the same column, which one is returned
	 * depends on the set's iteration order.
	 */
	private RdmColumnValue getColumnValue(IRdmTableNaturalColumn col, Set<RdmColumnValue> columnValues) {
		for (RdmColumnValue v : columnValues) {
			if (v.getColumn().equals(col)) {
				return v;
			}
		}

		return null;
	}

	private IRdmSqlBuilder createBulkEditUpdateEditedSql(IRdmAuxiliaryGpksTableHandle gpksTable,
			Collection<RdmColumnValue> editedColumnsValues, IRdmTransaction tran) {
		IRdmSqlBuilder b = tran.createSqlBuilder();
		b.append("update ").append(getTable().getEditTable()).append(" set ");

		boolean first = true;
		for (IRdmTableNaturalColumn col : getTable().getColumns()) {
			if (contains(editedColumnsValues, col)) {
				if (first) {
					first = false;
				} else {
					b.append(",");
				}
				b.append(col).append(" = ");
				b.append("?");
			}
		}

		// Existing edit records are updated only while they are not deleted and still in the
		// "Edited" workflow state. Other edit records keep their values.
		b.append(" where ").append(table.getGpkColumn()).append(" in (select ").append(gpksTable.getGpkColumn())
				.append(" from ").append(gpksTable).append(") and ");
		appendNotDeleted(b);
		b.append(" and ");
		appendEdited(b);

		return b;
	}

	private boolean contains(Collection<RdmColumnValue> columnValues, IRdmTableNaturalColumn col) {

		for (RdmColumnValue cv : columnValues) {
			if (col.equals(cv.getColumn())) {
				return true;
			}
		}

		return false;
	}

	protected void appendNotDeleted(IRdmSqlBuilder b) {
		appendNotDeleted(null, b);
	}

	@Override
	public void appendNotDeleted(String alias, IRdmSqlBuilder b) {
		// A null delete flag counts as not deleted, the same as 0.
		b.append('(');
		if (alias != null) {
			b.append(alias).append(".");
		}
		b.append(getTable().getDeleteColumn()).append(" = ").append(0).append(" or ");
		if (alias != null) {
			b.append(alias).append(".");
		}
		b.append(getTable().getDeleteColumn()).append(" is null)");
	}

	protected void appendEdited(IRdmSqlBuilder b) {
		b.append(getTable().getWorkflowStateColumn()).append(" = '").append("Edited").append('\'');
	}

	/**
	 * Creates a SQL for insertion of rows from the current table into the edit table of the {@link #table}.
	 * <p>
	 * Inserts only rows with <code>gpk</code> present in <code>gpksAuxTable</code> that have no edit record yet.
	 *
	 * @param gpksAuxTable Table from which to take <code>gpk</code>s to use for insertion
	 * @param editedColumnsValues columns that are set from parameters
	 * @param tran transaction used to create the Sql builder
	 *
	 * @return Sql builder with the insert statement
	 */
	private IRdmSqlBuilder createBulkEditInsertEditedSql(IRdmAuxiliaryGpksTableHandle gpksAuxTable,
			Collection<RdmColumnValue> editedColumnsValues, IRdmTransaction tran) {
		IRdmSqlBuilder b = tran.createSqlBuilder();
		// Columns not present in editedColumnsValues are inserted too, copied with their original values
		// from the current table.
		b.append("insert into ").append(getTable().getEditTable()).append("(");

		b.append(getTable().getWorkflowStateColumn()).append(",");
		b.append(getTable().getUsernameColumn()).append(",");
		b.append(getTable().getDeleteColumn()).append(",");
		b.append(getTable().getStatementsColumn());
		b.append(",").append(getTable().getGpkColumn());

		for (IRdmTableNaturalColumn col : getTable().getColumns()) {
			if (!table.isGpk(col)) {
				b.append(",").append(col);
			}
		}

		// The four leading placeholders take workflow state, username, delete flag and statements.
		// Edited non-GPK columns become further placeholders. Every other column is copied from
		// the current row "c".
		b.append(") select ?, ?, ?, ?, c.");
		b.append(table.getGpkColumn());

		for (IRdmTableNaturalColumn col : getTable().getColumns()) {
			if (!table.isGpk(col)) {
				b.append(",");
				if (contains(editedColumnsValues, col)) {
					b.append("?");
				} else {
					b.append("c.").append(col);
				}
			}
		}

		// The left join with "e.gpk is null" limits the insert to GPKs that have no edit record
		// yet, so repeating the bulk edit never inserts a second edit record.
		b.append(" from ").append(getTable().getTable()).append(" c left join ").append(getTable().getEditTable())
				.append(" e on e.").append(table.getGpkColumn());
		b.append(" = c.").append(table.getGpkColumn());
		b.append(" where c.").append(table.getGpkColumn()).append(" in (").append(" select ")
				.append(gpksAuxTable.getGpkColumn()).append(" from ").append(gpksAuxTable).append(") and e.");
		b.append(table.getGpkColumn()).append(" is null");

		return b;
	}

	@Override
	public RdmPhysicalDescriptionsForEntity getTable() {
		return table;
	}

	/**
	 * Appends SQL clause for selection of invalid ids.
	 * <p>
	 * For the purpose of the select it is considered that id is invalid when one of rows in <code>editTable</code>,
	 * that has the respective id as <code>gpk</code> or <code>ggid</code>, has validation error. The select resolves
	 * this for invalid <code>gpk</code>s as well as for invalid <code>ggid</code>s. It provides two outgoing columns;
	 * <code>gpk</code> - which is the <code>gpk</code> of the row involved in validation error and the
	 * <code>ggid</code>
	 * . Both the <code>gpk</code> and the <code>ggid</code> may be <code>null</code>
	 *
	 * @param b Sql builder
	 * @param name Value to be filtered for column <code>validationNameColumn</code>. May be <code>null</code>
	 * @param type Value to be filtered for column <code>validationTypeColumn</code>. May be <code>null</code>
	 */
	@Override
	public void appendInvalidIds(IRdmSqlBuilder b, String name, String type) {
		b.append(" select distinct v.").append(table.getGpkColumn()).append(" as ").append(table.getGpkColumn());

		// The GGID from the edit record wins over the one in the current table. If both are null,
		// the output GGID is null.
		b.append(", case when e.").append(table.getGgidColumn()).append(" is not null then e.")
				.append(table.getGgidColumn()).append(" else c.").append(table.getGgidColumn()).append(" end as ")
				.append(table.getGgidColumn());

		b.append(" from ");
		b.append(table.getValidationTable()).append(" v left join ").append(table.getEditTable()).append(" e on e.")
				.append(table.getGpkColumn()).append(" = v.").append(table.getGpkColumn());
		b.append(" left join ").append(table.getTable()).append(" c on c.").append(table.getGpkColumn())
				.append(" = v.").append(table.getGpkColumn());

		// Filters are added only for non-null arguments, so the caller must bind name and then
		// type, and only for the ones given.
		boolean first = true;

		if (name != null) {
			first = appendAndOp(b, first);
			b.append("v.").append(getTable().getValidationNameColumn()).append(" = ? ");
		}

		if (type != null) {
			first = appendAndOp(b, first);
			b.append("v.").append(getTable().getValidationTypeColumn()).append(" = ? ");
		}
	}

	@Override
	public IRdmSelect createHistorySelect(IRdmTransaction tran, Date d, int offset, int count,
			RdmInfiniteDate businessDate) {
		// Non-incremental select at date d, paged with offset and count.
		IRdmSelect select = tran.createSelect(createHistorySelect(d, null, false, null, businessDate));

		select.createFilter(offset, count);

		return select;
	}

	@Override
	public void appendSimpleHistorySelect(IRdmSqlBuilder b, Date d, final Long atHcn,
			Collection<IRdmSelect.RdmSelectParameter> parameters, boolean useD,
			Collection<IRdmTableNaturalColumn> outColumns, RdmInfiniteDate businessDate) {
		RdmPhysicalDescriptionsForEntity.RdmPhysicalHistoryTableForEntity ht = getTable().getHistoryTable();
		IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider variablesProvider = new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(
				new Object[] { "", ht });
		IRdmSqlBuilder lb = b.createBuilder(variablesProvider);

		if (outColumns != null) {
			// The order of outColumns must match the column order of the select text below.
			outColumns.addAll(Arrays.asList(ht.getColumns()));
			outColumns.add(ht.getUsernameColumn());
			outColumns.add(ht.getHistoryConfirmNumberColumn());
			outColumns.add(ht.getFromHistoryColumn());
			outColumns.add(ht.getToHistoryColumn());
			outColumns.add(ht.getStatementsColumn());
		}

		lb.at("select $columns:{c|h.$c$};separator=\",\"$, h.$usernameColumn$, h.$historyConfirmNumberColumn$, h.$fromHistoryColumn$, h.$toHistoryColumn$, h.$statementsColumn$ from $historyTable$ h ");

		boolean first = true;

		// With useD and a null date, only the open (current) versions are selected. With a date,
		// the version whose half-open interval [from, to) contains it is selected. For example,
		// from=1, to=5 matches d=1..4 but not d=5.
		if (useD) {
			first = appendAndOp(lb, first);

			if (d != null) {
				lb.at("($fromHistoryColumn$ <= ");
				persistenceLayer.appendLiteral(lb, d, ht.getFromHistoryColumn(), parameters);
				lb.at(" and ($toHistoryColumn$ is null or ");
				persistenceLayer.appendLiteral(lb, d, ht.getToHistoryColumn(), parameters);
				lb.at(" < $toHistoryColumn$))");
			} else {
				lb.at(" ($toHistoryColumn$ is null)");
			}
		}

		if (atHcn != null) {
			first = appendAndOp(lb, first);

			lb.at("($historyConfirmNumberColumn$ <= ");
			persistenceLayer.appendLiteral(lb, atHcn, ht.getToHistoryConfirmNumberColumn(), parameters);
			lb.at(" and ($toHistoryConfirmNumberColumn$ is null or ");
			persistenceLayer.appendLiteral(lb, atHcn, ht.getHistoryConfirmNumberColumn(), parameters);
			lb.at(" < $toHistoryConfirmNumberColumn$))");
		}

		// Business-date filtering is applied only when both the SPI and the date are present.
		if (!ignoreBusinessDate(businessDatesSpi, businessDate)) {
			first = appendAndOp(lb, first);
			this.businessDatesSpi.appendInInterval(lb, parameters, businessDate, "h");
		}

		b.append("(").append(lb).append(")");
	}

	@Override
	public IRdmStatements.IRdmSqlSelectBuilder createHistorySelect(final Date atDate, final Date incDate,
			final boolean incDateAllRows, final Long incHcn, final RdmInfiniteDate businessDate) {
		RdmPhysicalDescriptionsForEntity.RdmPhysicalHistoryTableForEntity ht = getTable().getHistoryTable();
		IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider variablesProvider = new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(
				new Object[] { "", ht });
		IRdmStatements.IRdmSqlSelectBuilder b = persistenceLayer.createSqlSelectBuilder(variablesProvider);

		for (IRdmTableNaturalColumn c : ht.getColumns()) {
			b.registerColumn(c);
		}

		b.registerColumn(ht.getUsernameColumn());
		b.registerColumn(ht.getStatementsColumn());
		b.registerColumn(ht.getFromHistoryColumn());
		b.registerColumn(ht.getToHistoryColumn());
		b.registerColumn(ht.getHistoryConfirmNumberColumn());

		if (!ignoreBusinessDate(businessDatesSpi, businessDate)) {
			// Business-date columns already among the history columns are not registered a second
			// time.
			if (!Arrays.asList(ht.getColumns()).contains(businessDatesSpi.getFromColumn())) {
				b.registerColumn(businessDatesSpi.getFromColumn());
			}
			if (!Arrays.asList(ht.getColumns()).contains(businessDatesSpi.getToColumn())) {
				b.registerColumn(businessDatesSpi.getToColumn());
			}
		}

		// The generated names are returned in the order requested: index 0 is the edit-state
		// column and index 1 is the row-number column.
		IRdmTableNaturalColumn[] generatedColumns = b.generateNonExistingColumns(new Object[] {
				IRdmSelect.RdmGeneratedColumnNames.EDIT_STATE, getTable().getEditStateColumn().getType(),
				IRdmSelect.RdmGeneratedColumnNames.ROW_NUMBER, RdmColumnType.LONG_INTEGER });

		IRdmTableNaturalColumn editStateColumn = generatedColumns[0];
		// Only the edit-state column is registered. The row-number column is used for filtering
		// and is not part of the outer select list.
		b.registerColumn(editStateColumn);

		IRdmTableNaturalColumn rowNumberColumn = generatedColumns[1];

		variablesProvider.add("editStateColumn", editStateColumn);
		variablesProvider.add("rowNumberColumn", rowNumberColumn);

		b.at("select a.$usernameColumn$, a.$statementsColumn$, a.$editStateColumn$, a.$historyConfirmNumberColumn$, a.$fromHistoryColumn$,");
		b.at("a.$toHistoryColumn$, $columns:{d|a.$d$};separator=\",\"$ from (select d.$usernameColumn$, d.$statementsColumn$, d.$editStateColumn$,");
		b.at("d.$historyConfirmNumberColumn$, d.$fromHistoryColumn$, d.$toHistoryColumn$, $columns:{d|d.$d$};separator=\",\"$ ");

		if (historySelectDeduplicates(incDate, incDateAllRows, incHcn)) {
			// When deduplicating, each primary key keeps only its row with the highest confirm
			// number (rn = 1 at the end).
			b.at(", row_number() over (partition by d.$pk$ order by d.$historyConfirmNumberColumn$ desc) as $rowNumberColumn$");
		}

		b.at(" from (select $columns:{c|c.$c$};separator=\",\"$, c.$usernameColumn$, c.$historyConfirmNumberColumn$, c.$fromHistoryColumn$, c.$toHistoryColumn$, c.$statementsColumn$,");
		RdmRowEditState.appendHistoryEditStateColumn(b, getTable().getHistoryTable().getPrimaryKeyColumn(),
				getTable().getHistoryTable().getToHistoryColumn());
		b.at(" as $editStateColumn$");

		appendAllHistoryFromTables(b);

		b.append(" ) d where ");

		// For an incremental select, atDate bounds the latest "from" time. Without business dates
		// this is d.fromHistory, otherwise a maximum computed by businessDatesSpi.
		if (isIncrement(incDate, incHcn)) {
			if (atDate == null) {
				b.append(" 1 = 1 ");
			} else {
				b.append("( ");
				if (!ignoreBusinessDate(businessDatesSpi, businessDate)) {
					// businessDate is non-null here because ignoreBusinessDate returned false.
					businessDatesSpi.appendMaxFromColumnAnd(b, ht.getFromHistoryColumn(), "d", false,
							businessDate.getDate());
				} else {
					b.at(" d.$fromHistoryColumn$ ");
				}
				b.append(" ) ");
				b.at(" <= ? ");
				b.registerParameter(ht.getFromHistoryColumn().getType(), atDate);
			}
		} else {
			if (atDate == null) {
				b.at("d.$toHistoryColumn$ is null ");
			} else {
				// The same atDate is bound to all three placeholders. Registration order must
				// follow the placeholder order in the text.
				b.at("((d.$fromHistoryColumn$ <= ? and d.$toHistoryColumn$ is null ) or (d.$fromHistoryColumn$ <= ? and ? < d.$toHistoryColumn$))");
				b.registerParameter(ht.getFromHistoryColumn().getType(), atDate);
				b.registerParameter(ht.getFromHistoryColumn().getType(), atDate);
				b.registerParameter(ht.getFromHistoryColumn().getType(), atDate);
			}
		}

		if (!ignoreBusinessDate(businessDatesSpi, businessDate)) {
			b.append(" and ");
			businessDatesSpi.appendInInterval(b, businessDate, "d");
		}

		// Only versions whose "from" time is strictly later than incDate are returned.
		if (incDate != null) {
			b.append(" and ( ");
			if (!ignoreBusinessDate(businessDatesSpi, businessDate)) {
				businessDatesSpi.appendMaxFromColumnAnd(b, ht.getFromHistoryColumn(), "d", true, businessDate.getDate());
			} else {
				b.at(" d.$fromHistoryColumn$ ");
			}
			b.append(" ) ");
			b.append(" > ? ");
			b.registerParameter(ht.getFromHistoryColumn().getType(), incDate);
		}

		// Only versions confirmed strictly after incHcn are returned.
		if (incHcn != null) {
			b.at(" and d.$historyConfirmNumberColumn$ > ?");
			b.registerParameter(ht.getHistoryConfirmNumberColumn().getType(), incHcn);
		}

		b.append(") a");

		if (historySelectDeduplicates(incDate, incDateAllRows, incHcn)) {
			b.at(" where a.$rowNumberColumn$ = 1 ");
		}

		return b;
	}


	/**
	 * Returns true if either the SPI or the date is null. Both must be present for business dates
	 * to be used.
	 */
	public static boolean ignoreBusinessDate(IRdmBusinessDatesSpi rdmBusinessDatesSpi,
											 RdmInfiniteDate businessDate) {
		return rdmBusinessDatesSpi == null || businessDate == null;
	}

	public static boolean isIncrement(Date incDate, Long incHcn) {
		return incDate != null || incHcn != null;
	}

	/**
	 * Deduplication applies only to incremental selects (incDate or incHcn set) without
	 * incDateAllRows. For example, incDate set with incDateAllRows=false deduplicates, while
	 * incDateAllRows=true returns every matching version.
	 */
	public static boolean historySelectDeduplicates(Date incDate, boolean incDateAllRows, Long incHcn) {
		return (incDate != null || incHcn != null) && !incDateAllRows;
	}
}
