package com.garnolor.rdm.manager.persistence;

import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmCompoundExecute;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Builds the SQL that confirms edited rows into the base and history tables and reads back their
 * change history.
 */
public class RdmDefaultTableSpi implements IRdmTableSpi {

	protected final IRdmPersistenceLayer persistenceLayer;
	protected final RdmPhysicalDescriptionsForEntity table;
	protected final IRdmConfirmStrategySpi confirmStrategySpi;

	/**
	 * Lists changed rows from the history table with their row id, validity range and user. A null
	 * editState lists every history version. Otherwise it lists only versions in that state.
	 */
	@Override
	public void appendChangedRowidsSql(Long greaterHcn, RdmRowEditState editState,
			IRdmStatements.IRdmSqlSelectBuilder b,
			IRdmTableNaturalColumn tableNameColumn, IRdmTableNaturalColumn rowidColumn,
			IRdmTableNaturalColumn fromDateColumn, IRdmTableNaturalColumn usernameColumn,
			IRdmTableNaturalColumn toDateColumn, String tableName, Collection<String> restrictiveSqlConditions) {

		b.append("select '").append(tableName).append("' as ").append(tableNameColumn).append(",");
		b.append("c.").append(rowidColumn).append(",");
		b.append("c.").append(getTable().getHistoryTable().getFromHistoryColumn()).append(" as ").append(fromDateColumn)
				.append(",");
		b.append("c.").append(getTable().getHistoryTable().getUsernameColumn()).append(" as ").append(usernameColumn)
				.append(",");
		b.append("c.").append(getTable().getHistoryTable().getToHistoryColumn()).append(" as ").append(toDateColumn);
		b.append(" from (select ");
		addRowidColumn(b, rowidColumn);
		b.append(" c.* ");
		if (editState == null) {
			b.append(" from ").append(getTable().getHistoryTable()).append(" c ");
		} else {
			appendAllHistoryFromTables(b);
			b.append(" where ");
			RdmRowEditState.appendHistoryEditStateColumn(b, getTable().getHistoryTable().getPrimaryKeyColumn(),
					getTable().getHistoryTable().getToHistoryColumn());
			b.append(" = ? ");
			b.registerParameter(table.getEditStateColumn().getType(), editState.toString());
		}
		b.append(") c");

		// Tracks whether a condition has already been added, so that each condition after the
		// derived table is joined correctly.
		boolean firstAndOp = true;
		if (greaterHcn != null) {
			firstAndOp = appendAndOp(b, firstAndOp);
			b.append(" (c.").append(getTable().getHistoryTable().getHistoryConfirmNumberColumn()).append(" > ?) ");
			b.registerParameter(getTable().getHistoryTable().getHistoryConfirmNumberColumn().getType(), greaterHcn);
		}
		if (restrictiveSqlConditions != null && !restrictiveSqlConditions.isEmpty()) {
			// Each condition is wrapped in parentheses so that an OR inside it cannot bind to the
			// neighbouring conditions. A null or empty collection adds no condition.
			for (String c : restrictiveSqlConditions) {

				firstAndOp = appendAndOp(b, firstAndOp);
				b.append("(").append(c).append(")");
			}
		}
	}

	/**
	 * Pairs each history version (c) with its previous (p) and next (n) version of the same key to
	 * show current and previous values and the edit state.
	 */
	private void createChangesSql(IRdmStatements.IRdmSqlSelectBuilder b,
			RdmTable.IRdmRowIdAuxiliaryGpksTableHandle rowIdsAuxHandle) {
		b.append("select a.* from ( ");
		b.append("select ");

		// First, add columns common for both expression.
		RdmPhysicalDescriptionsForEntity.RdmPhysicalHistoryTableForEntity ht = getTable().getHistoryTable();
		IRdmTableNaturalColumn pk = ht.getPrimaryKeyColumn();

		b.append("c.").append(b.registerColumn(ht.getUsernameColumn())).append(",");
		IRdmTableNaturalColumn hcn = ht.getHistoryConfirmNumberColumn();
		b.append("c.").append(b.registerColumn(hcn)).append(",");
		b.append("c.").append(b.registerColumn(ht.getFromHistoryColumn())).append(",");
		b.append("c.").append(b.registerColumn(ht.getToHistoryColumn())).append(",");
		b.append("c.").append(b.registerColumn(ht.getStatementsColumn())).append(",");
		IRdmTableNaturalColumn thcn = ht.getToHistoryConfirmNumberColumn();
		b.append("c.").append(b.registerColumn(thcn)).append(",");
		IRdmTableNaturalColumn rowidColumn = b.registerColumn(b.generateNonExistingColumns(new Object[]{IRdmSelect.RdmGeneratedColumnNames.ROWID_COLUMN,RdmColumnType.STRING})[0]);
		addRowidColumn(b,rowidColumn);
		// now iterate over all the natural columns which are in the table and add 'current' and 'previous' value.
		IRdmTableNaturalColumn[] naturalColumns = ht.getColumns();
		IRdmTableNaturalColumn[] naturalHiddenValueColumns = ht.getHiddenColumns();
		// Hidden columns are read by the same index as natural columns, so getHiddenColumns must
		// be at least as long as getColumns and in matching order.
		for (int i = 0; i < naturalColumns.length; i++) {
			IRdmTableNaturalColumn c = naturalColumns[i];

			b.append("c.").append(b.registerColumn(c));
			b.append(",p.").append(c).append(" as ").append(b.registerColumn(naturalHiddenValueColumns[i])).append(
					",");
		}

		// compute edit state of the row
		b.append("case when p.").append(pk).append(" is null then 'NEW' ");
		b.append("when n.").append(pk).append(" is null and c.").append(ht.getToHistoryColumn()).append(
				" is not null then 'DELETED' ");
		IRdmTableNaturalColumn editStateColumn = b.registerColumn(b.generateNonExistingColumns(new Object[]{IRdmSelect.RdmGeneratedColumnNames.EDIT_STATE,RdmColumnType.STRING})[0]);
		b.append(" else 'CHANGED' end as ").append(editStateColumn);

		// edit state column
		// Now finish the whole expression.
		// select from table c
		b.append(" from ").append(ht).append(" c left join ").append(ht);
		// get previous version
		b.append(" p on p.").append(pk).append(" = c.").append(pk).append(" and p.").append(thcn).append(" = c.")
				.append(hcn);
		// exclude
		b.append(" and p.").append(hcn).append(" <> c.").append(hcn);
		b.append(" left join ").append(ht).append(" n on n.").append(pk).append(" = c.").append(pk).append(" and n.");
		// and next version
		b.append(hcn).append(" = c.").append(thcn);
		// exclude
		b.append(" and n.").append(hcn).append(" <> c.").append(hcn);
		b.append(" ) a ");
		// A null handle returns all history versions. Otherwise only the row ids listed in the
		// auxiliary table are returned.
		if (rowIdsAuxHandle != null) {
			b.append(" inner join ").append(rowIdsAuxHandle.getPhysicalTable()).append(" rowids on rowids.").append(
					rowIdsAuxHandle.getRowidColumn()).append(" = a.").append(rowidColumn);

		}
	}

	/**
	 * Removes validation rows for the given keys whose edit row no longer exists.
	 */
	private IRdmSqlBuilder deleteValidationRowsSql(CaseCapableString username, IRdmAuxiliaryGpksTableHandle idsTable,
			IRdmTransaction tran) {
		IRdmSqlBuilder b = tran.createSqlBuilder();
		RdmPhysicalDescriptionsForEntity.RdmPhysicalEditTableForEntity et = getTable().getEditTable();
		RdmPhysicalDescriptionsForEntity.RdmPhysicalValidationTableForEntity vt = getTable().getValidationTable();

		b.append("delete from ").append(vt.getPhysicalTable()).append(" where ").append(vt.getPrimaryKeyColumn()).append(
				" in (select v.");
		b.append(vt.getPrimaryKeyColumn()).append(" from ").append(vt).append(" v inner join ");
		b.append(idsTable).append(" ids on ids.").append(idsTable.getGpkColumn()).append(" = v.").append(
				et.getPrimaryKeyColumn());
		b.append(" left join ").append(et.getPhysicalTable()).append(" e on e.").append(et.getPrimaryKeyColumn())
				.append(" = v.").append(vt.getPrimaryKeyColumn());
		b.append(" where e.").append(et.getPrimaryKeyColumn()).append(" is null ");
		b.append(" ) ");
		return b;
	}

	private IRdmSqlBuilder confirmDeleteSql(CaseCapableString username, IRdmAuxiliaryGpksTableHandle gpksAuxTable,
			IRdmTransaction tran) {
		IRdmSqlBuilder b = tran.createSqlBuilder();
		RdmPhysicalDescriptionsForEntity.RdmPhysicalEditTableForEntity et = getTable().getEditTable();
		b.append("delete from ").append(et.getPhysicalTable()).append(" where ").append(et.getPrimaryKeyColumn())
				.append(" in (select ");
		b.append(gpksAuxTable.getGpkColumn()).append(" from ").append(gpksAuxTable);
		b.append(" ) ");
		// username and workflow state are bound as parameters by the caller
		b.append(" and ").append(et.getUsernameColumn()).append(" = ?");
		b.append(" and ").append(et.getWorkflowStateColumn()).append(" = ? ");
		return b;
	}

	protected IRdmSqlBuilder createInsertHistorySql(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle gpksAuxTable,
			Collection<IRdmSelect.RdmSelectParameter> parameters, CaseCapableString username, Long hcn, Date now) {
		IRdmSqlBuilder b = tran.createSqlBuilder();
		// The insert column list and the select list below are matched by position: username,
		// to-history, from-history, confirm number, to-confirm-number, delete flag, statements,
		// then the natural columns.
		b.append("insert into ").append(getTable().getHistoryTable()).append("(");
		b.append(table.getUsernameColumn()).append(",");
		b.append(table.getHistoryTable().getToHistoryColumn()).append(",");
		b.append(table.getHistoryTable().getFromHistoryColumn()).append(",");
		b.append(getTable().getHistoryTable().getHistoryConfirmNumberColumn()).append(",");
		b.append(getTable().getHistoryTable().getToHistoryConfirmNumberColumn()).append(",");
		b.append(table.getDeleteColumn()).append(",");
		b.append(table.getStatementsColumn());
		for (IRdmTableNaturalColumn c : getTable().getColumns()) {
			b.append(",");
			b.append(c);
		}
		b.append(") select ");
		persistenceLayer.appendStringLiteral(b, username, getTable().getUsernameColumn());
		b.append(", ").append(
				getInsertHistorySqlToHistoryExpression(b.createBuilder(), parameters, tran, now)).append(" , ");
		persistenceLayer.appendDateLiteral(b, now, getTable().getHistoryTable().getFromHistoryColumn(), parameters);

		b.append(",");
		persistenceLayer.appendLiteral(b, hcn, getTable().getHistoryTable().getHistoryConfirmNumberColumn(), parameters);

		b.append(",").append(
				getInsertHistorySqlConfirmNumberToHistoryExpression(b.createBuilder(), parameters, hcn)).append(",");
		b.append(table.getDeleteColumn()).append(",");
		b.append(table.getStatementsColumn());
		for (IRdmTableNaturalColumn c : getTable().getColumns()) {
			b.append(",");
			b.append(c);
		}
		b.append(" from (").append(
				createMergeEditSelect(tran, true, gpksAuxTable, b.createBuilder())).append(") a");
		return b;
	}

	protected IRdmSqlBuilder getInsertHistorySqlConfirmNumberToHistoryExpression(IRdmSqlBuilder b,
			Collection<IRdmSelect.RdmSelectParameter> parameters, Long hcn) {
		// A row confirmed as deleted is inserted already closed by this confirm number. Other rows
		// stay open with null.
		b.append(" case when ").append(table.getDeleteColumn()).append(" = 1 then ");
		persistenceLayer.appendLiteral(b, hcn, getTable().getHistoryTable().getToHistoryConfirmNumberColumn(),
				parameters);
		b.append(" else null end ");
		return b;
	}

	protected IRdmSqlBuilder getInsertHistorySqlToHistoryExpression(IRdmSqlBuilder b,
			Collection<IRdmSelect.RdmSelectParameter> parameters, IRdmTransaction tran, Date now) {
		// A row confirmed as deleted is inserted with to-history "now", the same instant as its
		// from-history. Other rows stay open with null.
		b.append(" case when ").append(table.getDeleteColumn()).append(" = 1 then ");
		persistenceLayer.appendDateLiteral(b, now, getTable().getHistoryTable().getToHistoryColumn(), parameters);
		b.append(" else null end ");
		return b;
	}

	/**
	 * GPK columns are left out because they identify the row and are not overwritten by an update.
	 */
	protected IRdmTableNaturalColumn[] getUpdateColumns() {
		List<IRdmTableNaturalColumn> cols = new ArrayList<IRdmTableNaturalColumn>();
		for (IRdmTableNaturalColumn c : getTable().getColumns()) {
			if (!table.isGpk(c)) {
				cols.add(c);
			}
		}
		return cols.toArray(new IRdmTableNaturalColumn[0]);
	}

	/**
	 * Sets to-history and to-confirm-number on the currently open history version (null
	 * to-history) of every key the merge edit select returns. The version is matched by key and
	 * confirm number.
	 */
	protected IRdmExecute createUpdateHistoryExecute(IRdmTransaction tran, Date prev, long hcn,
			IRdmAuxiliaryGpksTableHandle gpksAuxTable) {
		RdmPhysicalDescriptionsForEntity.RdmPhysicalHistoryTableForEntity hn = getTable().getHistoryTable();
		List<IRdmStatements.RdmUpdateColumnsPair> setColumns = new ArrayList<IRdmStatements.RdmUpdateColumnsPair>();
		setColumns.add(new IRdmStatements.RdmUpdateColumnsPair(hn.getToHistoryColumn(), new IRdmSelect.RdmSelectParameter(hn
				.getToHistoryColumn().getType(), prev)));
		setColumns.add(new IRdmStatements.RdmUpdateColumnsPair(hn.getToHistoryConfirmNumberColumn(), new IRdmSelect.RdmSelectParameter(hn
				.getToHistoryConfirmNumberColumn().getType(), Long.valueOf(hcn))));
		IRdmSqlBuilder whereClauseB = tran.createSqlBuilder();
		whereClauseB.append(hn).append(".").append(getTable().getGpkColumn()).append(" = n.").append(
				getTable().getGpkColumn()).append(" and ");
		whereClauseB.append(hn).append(".").append(hn.getHistoryConfirmNumberColumn()).append(" = n.").append(
				hn.getHistoryConfirmNumberColumn());
		IRdmStatements.RdmUpdatePart whereClause = new IRdmStatements.RdmUpdatePart(whereClauseB);
		IRdmSqlBuilder editSelectB = createMergeEditSelect(tran, true, gpksAuxTable, tran.createSqlBuilder());
		IRdmSqlBuilder srcSqlB = editSelectB.createBuilder();
		srcSqlB.append("(select h.").append(hn.getPrimaryKeyColumn()).append(", h.").append(
				hn.getHistoryConfirmNumberColumn());
		srcSqlB.append(" from (").append(editSelectB).append(") s inner join ");
		srcSqlB.append(hn).append(" h on h.").append(hn.getPrimaryKeyColumn()).append(" = s.").append(
				hn.getPrimaryKeyColumn());
		srcSqlB.append(" where h.").append(hn.getToHistoryColumn()).append(" is null");
		srcSqlB.append(")");
		IRdmStatements.RdmUpdatePart srcSql = new IRdmStatements.RdmUpdatePart(srcSqlB);
		IRdmExecute updateHistory = tran.createUpdate(hn.getPhysicalTable(), srcSql, whereClause, setColumns, table
				.getHistoryTableKeyColumns());
		return updateHistory;
	}

	/**
	 * Runs in order: insert new rows, update edited rows, delete confirmed deletions, close the
	 * old history versions, insert the new history versions.
	 */
	@Override
	public IRdmExecute createConfirmRows(IRdmTransaction tran, CaseCapableString username, Long hcn, Date now,
			IRdmAuxiliaryGpksTableHandle gpksAuxTable) {
		RdmCompoundExecute mergeExecute = new RdmCompoundExecute();
		IRdmExecute newRecordsExecute = tran.createExecute(createNewRecordsSql(gpksAuxTable, tran));
		mergeExecute.addExecute(newRecordsExecute);

		IRdmExecute editedRecordsExecute = createConfirmRowsUpdatedEditedExecute(tran, gpksAuxTable);
		mergeExecute.addExecute(editedRecordsExecute);

		IRdmExecute deletedRecordsExecute = tran.createExecute(createDeleteOfConfirmedRows(gpksAuxTable, tran));
		mergeExecute.addExecute(deletedRecordsExecute);

		// Closing the old history versions at exactly "now" makes their to-history equal to the
		// from-history of the versions inserted below, so the history has no gap between versions.
		Date prev = now;
		// This must run before insertHistory: it closes every history row with a null to-history
		// for the merged keys, so the rows inserted in this confirm would be closed too if they
		// already existed.
		IRdmExecute updateHistory = createUpdateHistoryExecute(tran, prev, hcn, gpksAuxTable);
		mergeExecute.addExecute(updateHistory);

		Collection<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();

		IRdmExecute insertHistory = tran.createExecute(createInsertHistorySql(tran, gpksAuxTable, parameters,
				username, hcn, now));

		// Placeholders are bound from 1 in the order createInsertHistorySql added them to
		// parameters, so the literals must be appended in the same order they appear in the SQL
		// text.
		int i = 1;
		for (IRdmSelect.RdmSelectParameter p : parameters) {
			insertHistory.setValue(i++, p.getValue(), p.getType());
		}

		mergeExecute.addExecute(insertHistory);

		return mergeExecute;
	}

	/**
	 * Copies edited values into base rows that are waiting for confirm and belong to the given
	 * keys. Only non-key columns are set, because the key identifies the row being updated.
	 */
	protected IRdmExecute createConfirmRowsUpdatedEditedExecute(IRdmTransaction tran,
			IRdmAuxiliaryGpksTableHandle idsTable) {
		IRdmSqlBuilder b = tran.createSqlBuilder();
		b.append(" n.").append(table.getGpkColumn()).append(" = ").append(getTable().getTable()).append(".").append(
				table.getGpkColumn());
		IRdmSqlBuilder srcSqlB = tran.createSqlBuilder();
		srcSqlB.append("(select e.* from ").append(getTable().getEditTable().getPhysicalTable()).append(" e where ");
		confirmStrategySpi.appendWaitingForConfirmCondition(srcSqlB, false, "e");
		appendGpksCondition(srcSqlB, idsTable, "e");
		srcSqlB.append(")");
		IRdmStatements.RdmUpdatePart srcSql = new IRdmStatements.RdmUpdatePart(srcSqlB);
		IRdmStatements.RdmUpdatePart whereClause = new IRdmStatements.RdmUpdatePart(b);

		List<IRdmStatements.RdmUpdateColumnsPair> setColumns = new ArrayList<IRdmStatements.RdmUpdateColumnsPair>();
		for (IRdmTableNaturalColumn c : getUpdateColumns()) {
			setColumns.add(new IRdmStatements.RdmUpdateColumnsPair(c, c));
		}
		IRdmExecute editedRecordsExecute = tran.createUpdate(getTable().getTable().getPhysicalTable(), srcSql,
				whereClause, setColumns, getTable().getKeyColumn());
		return editedRecordsExecute;
	}

	/**
	 * Deletes only base rows that still exist (inner join) and whose edit row carries the delete
	 * flag.
	 */
	private IRdmSqlBuilder createDeleteOfConfirmedRows(IRdmAuxiliaryGpksTableHandle gpksAuxTable, IRdmTransaction tran) {
		IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", getTable().getTable(),
				"e", getTable().getEditTable()}));

		b
				.at("delete from $table$ where $pk$ in (select n.$pk$ from $eeditTable$ n inner join $table$ c on n.$epk$ = c.$pk$ where n.$edeleteColumn$ = 1 ");
		confirmStrategySpi.appendWaitingForConfirmCondition(b, true, "n");
		appendGpksCondition(b, gpksAuxTable, "n");
		b.append(")");
		return b;
	}

	/**
	 * Inserts edit rows that have no base row yet. The base and edit column lists are paired by
	 * position, so both must list the same columns in the same order.
	 */
	private IRdmSqlBuilder createNewRecordsSql(IRdmAuxiliaryGpksTableHandle gpksAuxTable, IRdmTransaction tran) {
		IRdmSqlBuilder b = tran.createSqlBuilder();
		b.append("insert into ").append(getTable().getTable()).append(" (");
		boolean first = true;
		for (IRdmTableNaturalColumn c : getTable().getTable().getColumns()) {
			if (first) {
				first = false;
			} else {
				b.append(",");
			}
			b.append(c);
		}
		b.append(") select ");
		first = true;
		for (IRdmTableNaturalColumn c : getTable().getEditTable().getColumns()) {
			if (first) {
				first = false;
			} else {
				b.append(",");
			}
			b.append("n.").append(c);
		}
		b.append(" from ").append(getTable().getEditTable().getPhysicalTable()).append(" n left join ").append(
				getTable().getTable()).append(" c on n.").append(getTable().getEditTable().getPrimaryKeyColumn());
		b.append(" = c.").append(getTable().getTable().getPrimaryKeyColumn());
		b.append(" where c.").append(getTable().getTable().getPrimaryKeyColumn()).append(" is null ");
		confirmStrategySpi.appendWaitingForConfirmCondition(b, true, "n");
		appendGpksCondition(b, gpksAuxTable, "n");
		return b;
	}

	/**
	 * The condition always starts with " and ", so it must follow at least one existing condition
	 * in the where clause.
	 */
	private void appendGpksCondition(IRdmSqlBuilder b, IRdmAuxiliaryGpksTableHandle gpksAuxTable, String alias) {
		b.append(" and ").append(alias).append(".").append(getTable().getGpkColumn()).append(" in (select t.").append(
				gpksAuxTable.getGpkColumn()).append(" from ").append(gpksAuxTable).append(" t)");
	}

	private void appendEditStateExpression(IRdmSqlBuilder b) {
		// The case order matters. A missing edit row means UNCHANGED. The delete flag is tested
		// before the missing base row, so a new row that was deleted while still being edited
		// reports DELETED, not NEW.
		b.append(" case when e.").append(getTable().getEditTable().getPrimaryKeyColumn()).append(" is null then '")
				.append(RdmRowEditState.UNCHANGED, RdmRowEditState.APPENDER).append("' ");
		b.append(" when e.").append(getTable().getEditTable().getDeleteColumn()).append(" = 1 then '")
				.append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' ");
		b.append(" when c.").append(getTable().getTable().getPrimaryKeyColumn()).append(" is  null then '")
				.append(RdmRowEditState.NEW, RdmRowEditState.APPENDER).append("' ");
		b.append(" else ").append(" '").append(RdmRowEditState.CHANGED, RdmRowEditState.APPENDER).append("' end ");
	}

	/**
	 * Builds the row id as key text, "_" and confirm number text, e.g. key 42 at confirm number 7
	 * gives "42_7", so each history version gets its own id. It reads from alias c and appends a
	 * trailing comma, so a further column must follow.
	 */
	protected void addRowidColumn(IRdmSqlBuilder b, IRdmTableNaturalColumn rowidColumn) {
		IRdmSqlBuilder gpkToTextColumnExpr =  convertTextInUnion(b.createBuilder().append("c.").append(table.getGpkColumn()),getTable().getGpkColumn(),b.createBuilder());
		IRdmSqlBuilder underScoreExpr = b.createBuilder().append("'_'");
		IRdmSqlBuilder hcnToTextColumnExpr = convertTextInUnion(b.createBuilder().append("c.").append(getTable().getHistoryTable().getHistoryConfirmNumberColumn()),getTable().getHistoryTable().getHistoryConfirmNumberColumn(),b.createBuilder());
		persistenceLayer.appendStringConcatantion(b,new IRdmSqlBuilder[]{gpkToTextColumnExpr,underScoreExpr,hcnToTextColumnExpr});
		b.append(" as ").append(rowidColumn).append(",");
	}

	protected IRdmSqlBuilder convertTextInUnion(IRdmSqlBuilder exp, IRdmTableNaturalColumn column, IRdmSqlBuilder b) {
		persistenceLayer.appendToTextConvertedExpression(b, null, column, exp);
		return b;
	}

}
