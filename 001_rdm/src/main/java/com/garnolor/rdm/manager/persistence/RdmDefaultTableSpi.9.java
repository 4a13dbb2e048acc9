package com.garnolor.rdm.manager.persistence;

import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.RdmCompoundExecute;
import com.garnolor.rdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.dblayer.persistence.sequence.IRdmSequence;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RdmDefaultTableSpi implements IRdmTableSpi {
	protected final IRdmPersistenceLayer persistenceLayer;
	protected final RdmPhysicalDescriptionsForEntity table;
	public final IRdmBusinessDatesSpi businessDatesSpi;

	private IRdmSequence sequence;
	protected final IRdmConfirmStrategySpi confirmStrategySpi;

	@Override
	public IRdmSelect createRejectRowsSelect(final IRdmTransaction tran,
			final IRdmAuxiliaryGpksTableHandle gpksAuxTable) {
		IRdmSqlBuilder b = tran.createSqlBuilder(table.getEditTable());
		b.at("select $pk$, $gpk$, $workflowStateColumn$ from $editTable$ e where ");
		confirmStrategySpi.appendWaitingForConfirmCondition(b, false, "e");
		if (gpksAuxTable != null) {
			// The filtered select is kept as text before b is replaced, then wrapped as a subquery
			// and joined to the aux table so that only listed keys come back. With no aux table,
			// every waiting row is returned.
			final String innerSql = b.getText();
			b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[] { "",
					table.getEditTable(), "idsTable", gpksAuxTable, "idsColumn", gpksAuxTable.getGpkColumn(),
					"innerSql", innerSql }));
			b.at("select a.$pk$, a.$gpk$, a.$workflowStateColumn$"
					+ " from ($innerSql$) a inner join $idsTable$ crt on crt.$idsColumn$ = a.$pk$");
		}
		return tran.createSelect(b, new IRdmTableNaturalColumn[] { table.getGpkColumn(), table.getGgidColumn() },
				null);
	}

	@Override
	public IRdmExecute createRejectRows(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle gpksAuxTable) {

		// gpksAuxTable is dereferenced here, so it must not be null, unlike in
		// createRejectRowsSelect.
		final IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(
				new Object[] { "", table.getEditTable(), "idsTable", gpksAuxTable, "idsColumn",
						gpksAuxTable.getGpkColumn() }));
		// Only rows currently waiting for confirm are reset. Parameter 1 is the new state Edited,
		// and parameter 2 is the state required in the where clause.
		b.at("update $editTable$ set $workflowStateColumn$ = ?, $statementsColumn$ = null"
				+ " where $pk$ in (select ids.$idsColumn$ from $idsTable$ ids) and $workflowStateColumn$ = ?");

		final IRdmExecute execute = tran.createExecute(b);
		execute.setValue(1, "Edited", table.getWorkflowStateColumn().getType());
		execute.setValue(2, "Waiting for confirm", table.getWorkflowStateColumn().getType());
		return execute;
	}

	@Override
	public IRdmSelect createEditedRowsSelect(IRdmTransaction tran, int offset, int count) {

		return createFindRowsSelect(false, true, tran, null, null, null, true);
	}

	@Override
	public IRdmSelect createFindLabeledRows(final List<IRdmTableNaturalColumn> labeledColumns, final String query,
			final int limit, final IRdmTableNaturalColumn labelColumn) {

		final IRdmStatements.IRdmSqlSelectBuilder b = persistenceLayer.createSqlSelectBuilder();
		b.append("select a.* from (select a.*, ");

		final Collection<IRdmSqlBuilder> labelColumnExpressions = new ArrayList<>();
		for (final IRdmTableNaturalColumn c : labeledColumns) {
			final IRdmSqlBuilder labelColumnExpr = appendConvertColumnToText(b, b.createBuilder().append("a.").append(c),
					c.getType());
			if (labelColumnExpr != null) {
				labelColumnExpressions.add(labelColumnExpr);
			}
		}

		final Collection<IRdmSqlBuilder> labelColumnWithSpaceExpressions = new ArrayList<>();
		final IRdmSqlBuilder spaceExpression = persistenceLayer.createSqlBuilder().append("' '");
		boolean first = true;
		// A space goes between label parts, not before the first. For example, three columns give
		// c1, ' ', c2, ' ', c3.
		for (final IRdmSqlBuilder labelColumnExpression : labelColumnExpressions) {
			if (first) {
				first = false;
			} else {
				labelColumnWithSpaceExpressions.add(spaceExpression);
			}
			labelColumnWithSpaceExpressions.add(labelColumnExpression);
		}

		// This is checked after the loops. The builder already holds the opening text, but it is
		// dropped when no column could be turned into text.
		if (labelColumnExpressions.size() == 0) {
			return null;
		}

		persistenceLayer.appendStringConcatantion(b, labelColumnWithSpaceExpressions.toArray(new IRdmSqlBuilder[] {}));
		b.append(" as ").append(b.registerColumn(labelColumn));
		b.append(" from (");
		createFindRowsSql(false, false, false, false, null, null, null, b, null, false, null);
		// The match is case-insensitive and anywhere in the label. For example, query "ab" matches
		// the label "xABy". The query is bound as parameter 1 below.
		b.append(") a ) a where upper(a.");

		b.append(labelColumn).append(") like upper(");
		persistenceLayer.appendStringConcatantion(b,
				new IRdmSqlBuilder[] { b.createBuilder().append("'%'"), b.createBuilder().append("?"),
						b.createBuilder().append("'%'") });
		b.append(")");
		b.registerOrderColumn(labelColumn);
		final IRdmSelect select = persistenceLayer.createSelect(b);

		// At most limit rows are returned, starting from the first.
		final RdmFilterDefinition filter = select.createFilter(0, limit);
		filter.setValue(1, query, labelColumn.getType());
		return select;

	}

	private IRdmSqlBuilder appendConvertColumnToText(final IRdmSqlBuilder b, final IRdmSqlBuilder cname,
			final RdmColumnType t) {
		// Numeric and date columns are converted to text by the persistence layer, and string
		// columns are used as they are. Other types give null and are left out of the label.
		switch (t) {
			case BIG_INTEGER:
			case INTEGER:
			case LONG_INTEGER:
			case DATE:
			case DATETIME:
				final IRdmSqlBuilder exprTextBuilder = b.createBuilder();
				persistenceLayer.appendToString(exprTextBuilder, t, cname);
				return exprTextBuilder;
			case STRING:
				return b.createBuilder().append(cname);
		}
		return null;
	}

	@Override
	public IRdmSelect createIdsForMergeSelect(final IRdmTransaction tran, final IRdmAuxiliaryGpksTableHandle idsInputTable,
			final RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable,
			final RdmSession session, final boolean onlyInEditedState) {
		final IRdmSqlBuilder b = tran.createSqlBuilder();
		b.append("select i.* ").append(" from ");

		final List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();
		appendRepresentantsTable(session.getUsername(), representantsTable, b, parameters);

		b.append(" i left join (");
		b.append("select ids.").append(idsInputTable.getGpkColumn()).append(" from ").append(idsInputTable).append(" ids");
		b.append(" left join ");
		b.append(table.getEditTable()).append(" e on e.").append(table.getEditTable().getPrimaryKeyColumn())
				.append(" = ids.").append(idsInputTable.getGpkColumn());
		b.append(" where e.").append(table.getEditTable().getPrimaryKeyColumn()).append(" is null");
		// When set, an id that already has an edit row still counts if that row is in Edited
		// state. Otherwise only ids without any edit row count.
		if (onlyInEditedState) {
			b.append(" or ").append(table.getWorkflowStateColumn()).append(" = '").append("Edited")
					.append("'");
		}
		b.append(") b on b.").append(idsInputTable.getGpkColumn()).append(" = i.")
				.append(representantsTable.getPrimaryKeyColumn());
		// Keeps representant rows that are new by key, or whose key survived the join above.
		b.append(" where i.").append(representantsTable.getPrimaryKeyColumn())
				.append(RdmSqlUtil.isImportedRecordNewByGpkCondition()).append("or b.").append(idsInputTable.getGpkColumn())
				.append(" is not null");

		return tran.createSelect(b, new IRdmTableNaturalColumn[] { table.getGpkColumn(), table.getGgidColumn() },
				null, parameters);
	}

	@Override
	public IRdmSelect createFindChangesSelect(final IRdmTransaction tran, final IRdmAuxiliaryGpksTableHandle gpksAuxTable) {
		final IRdmSqlBuilder b = tran.createSqlBuilder();
		b.append("select e.");
		b.append(table.getGpkColumn()).append(" as ").append(table.getGpkColumn()).append(",");
		// No published row means NEW. A published row whose edit row is not deleted means CHANGED.
		// Anything else means DELETED. The inner join limits the result to keys in the aux table.
		b.append("case when c.").append(table.getGpkColumn()).append(" is null then ");
		persistenceLayer.appendStringLiteral(b, RdmRowEditState.NEW.toString(), getTable().getEditStateColumn());
		b.append(" when ");
		appendNotDeleted("e", b);
		b.append(" then ");
		persistenceLayer.appendStringLiteral(b, RdmRowEditState.CHANGED.toString(), getTable().getEditStateColumn());
		b.append(" else ");
		persistenceLayer.appendStringLiteral(b, RdmRowEditState.DELETED.toString(), getTable().getEditStateColumn());
		b.append(" end as ").append(getTable().getEditStateColumn());
		b.append(" from ").append(getTable().getEditTable()).append(" e left join ").append(getTable().getTable());
		b.append(" c on e.").append(table.getGpkColumn()).append(" = c.").append(table.getGpkColumn());
		b.append(" inner join ").append(gpksAuxTable).append(" ids on ids.").append(gpksAuxTable.getGpkColumn())
				.append(" = e.").append(table.getGpkColumn());
		return tran.createSelect(b, new IRdmTableNaturalColumn[] { getTable().getGpkColumn(), getTable().getEditStateColumn() },
				null);
	}

	@Override
	public IRdmSelect createFindIdGid(final RdmInfiniteDate businessDate, final IRdmTransaction tran) {
		final IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder();
		createFindIdGidSql(null, b);
		return tran.createSelect(b);
	}

	@Override
	public IRdmSqlBuilder createFindIdGidSql(final RdmInfiniteDate businessDate, final IRdmStatements.IRdmSqlSelectBuilder b) {
		return createFindRowsSql(false, true, false, false, null, null, businessDate, b, null, false, null);
	}

	@Override
	public IRdmExecute createSplitRowsExecute(final IRdmTransaction tran, final CaseCapableString username,
			final IRdmAuxiliaryGpksTableHandle gpksAuxTable, final RdmInfiniteDate splitDate) {
		// The steps run in the order they are added. The new-row insert is first because it is the
		// one that draws from the sequence, and the sequence step is last so that it stores the
		// position this insert used.
		final RdmCompoundExecute execute = new RdmCompoundExecute();
		execute.addExecute(createInsertNewSplitRowsFromRows(tran, gpksAuxTable, username, splitDate));
		execute.addExecute(createInsertEditedSplitRowsFromPublishedRows(tran, gpksAuxTable, username, splitDate));
		execute.addExecute(createUpdateEditedSplitRowsFromEditedRows(tran, gpksAuxTable, username, splitDate));

		// persists the sequence position consumed by the inserted rows
		execute.addExecute(new IRdmExecute() {

			@Override
			public void setValue(final int i, final Object id, final RdmColumnType type) {
			}

			@Override
			public long execute() {
				sequence.update(tran);
				return 0L;
			}
		});
		return execute;
	}

	private static IRdmSqlBuilder appendWithComma(final IRdmSqlBuilder b, final IRdmTableNaturalColumn c,
			final String alias) {
		return append(b, c, alias).append(",");
	}

	/**
	 * A null alias appends the bare column name, as needed in an insert column list.
	 */
	private static IRdmSqlBuilder append(final IRdmSqlBuilder b, final IRdmTableNaturalColumn c, final String alias) {
		if (alias != null) {
			b.append(alias).append('.');
		}
		b.append(c);
		return b;
	}

	/**
	 * Cuts existing edit rows that span the split date so they end at it. Only keys listed in the
	 * aux table are touched. Returns null for an infinite split date.
	 */
	private IRdmExecute createUpdateEditedSplitRowsFromEditedRows(final IRdmTransaction tran,
			final IRdmAuxiliaryGpksTableHandle idsTable, final CaseCapableString username, final RdmInfiniteDate splitDate) {
		if (splitDate.isInfinite()) {
			return null;
		}

		final List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();
		final IRdmSqlBuilder b = tran.createSqlBuilder();
		b.append("update ").append(table.getEditTable()).append(" set ");
		b.append(table.getBusinessToColumn()).append(" = ");
		businessDatesSpi.appendToDateParameter(b, parameters, splitDate, false);
		b.append(" where ");
		businessDatesSpi.appendFromColumnLessThan(b, null, parameters, splitDate);
		b.append(" and ");
		businessDatesSpi.appendToColumnGreaterThan(b, null, parameters, splitDate);
		b.append(" and ");
		table.appendPk(b);
		b.append(" in (select ").append(idsTable.getGpkColumn()).append(" from ").append(idsTable).append(")");
		final IRdmExecute update = tran.createExecute(b);
		// Parameters are added in the same order their placeholders appear in the SQL text, so a
		// running index starting at 1 binds each value to its own '?'. Any new fragment that adds
		// a parameter has to keep that order.
		int i = 1;
		for (final IRdmSelect.RdmSelectParameter p : parameters) {
			update.setValue(i++, p.getValue(), p.getType());
		}
		return update;
	}

	/**
	 * Copies published rows that have no edit row and span the split date into the edit table as
	 * Edited, ending at the split date, with delete flag 0. Returns null for an infinite split
	 * date.
	 */
	private IRdmExecute createInsertEditedSplitRowsFromPublishedRows(final IRdmTransaction tran,
			final IRdmAuxiliaryGpksTableHandle gpksAuxTable, final CaseCapableString username, final RdmInfiniteDate splitDate) {
		if (splitDate.isInfinite()) {
			return null;
		}

		final List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();
		final IRdmSqlBuilder b = tran.createSqlBuilder();
		// The column list order (workflow state, username, table columns, delete flag) must match
		// the select list below, which is built in the same order.
		b.append("insert into ").append(table.getEditTable()).append(" (");
		appendWithComma(b, table.getWorkflowStateColumn(), null);
		appendWithComma(b, table.getUsernameColumn(), null);
		for (final IRdmTableNaturalColumn c : table.getColumns()) {
			appendWithComma(b, c, null);
		}
		append(b, table.getDeleteColumn(), null);
		b.append(") ");
		b.append(" select ?, ?,");
		parameters
				.add(new IRdmSelect.RdmSelectParameter(table.getWorkflowStateColumn().getType(), "Edited"));
		parameters.add(new IRdmSelect.RdmSelectParameter(table.getUsernameColumn().getType(), username));
		GwtIterableUtils.appendJoinArray(b, table.getColumns(), ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {

			@Override
			public void append(final IRdmSqlBuilder b, final IRdmTableNaturalColumn c) {
				if (isBusinessToColumn(c)) {
					businessDatesSpi.appendToDateParameter(b, parameters, splitDate, false);
				} else {
					RdmDefaultTableSpi.append(b, c, "c");
				}
			}
		});
		b.append(",?");
		parameters.add(new IRdmSelect.RdmSelectParameter(table.getDeleteColumn().getType(), 0));

		b.append(" from ").append(table.getTable()).append(" c left join ").append(table.getEditTable()).append(" e on c.");
		table.appendPk(b);
		b.append(" = e.");
		table.appendPk(b);
		b.append(" inner join ").append(gpksAuxTable).append(" ids on ids.");
		b.append(gpksAuxTable.getGpkColumn()).append(" = c.");
		table.appendPk(b);
		b.append(" where e.");
		table.appendPk(b);
		b.append(" is null");
		b.append(" and ");
		businessDatesSpi.appendFromColumnLessThan(b, "c", parameters, splitDate);
		b.append(" and ");
		businessDatesSpi.appendToColumnGreaterThan(b, "c", parameters, splitDate);

		final IRdmExecute execute = tran.createExecute(b);
		int i = 1;
		for (final IRdmSelect.RdmSelectParameter p : parameters) {
			execute.setValue(i++, p.getValue(), p.getType());
		}
		return execute;
	}

	/**
	 * Inserts into the edit table, as Edited, new rows with fresh keys that fill the business-date
	 * range beside each selected row up to the split date.
	 */
	private IRdmExecute createInsertNewSplitRowsFromRows(final IRdmTransaction tran,
			final IRdmAuxiliaryGpksTableHandle gpksAuxTable, final CaseCapableString username, final RdmInfiniteDate splitDate) {

		final List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();

		final IRdmSqlBuilder b = tran.createSqlBuilder();
		b.append("insert into ").append(table.getEditTable()).append(" (");
		appendWithComma(b, table.getWorkflowStateColumn(), null);
		appendWithComma(b, table.getUsernameColumn(), null);
		for (final IRdmTableNaturalColumn c : table.getColumns()) {
			appendWithComma(b, c, null);
		}
		append(b, table.getDeleteColumn(), null);
		b.append(") ");
		b.append(" select ?, ?,");
		parameters
				.add(new IRdmSelect.RdmSelectParameter(table.getWorkflowStateColumn().getType(), "Edited"));
		parameters.add(new IRdmSelect.RdmSelectParameter(table.getUsernameColumn().getType(), username));
		GwtIterableUtils.appendJoinArray(b, table.getColumns(), ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {

			@Override
			public void append(final IRdmSqlBuilder b, final IRdmTableNaturalColumn c) {
				// With split at plus infinity, the new row starts just after the source row's end.
				// With split at minus infinity, it starts at minus infinity. Each finite branch
				// adds its split-date parameters in the order they appear in the case expression.
				if (isBusinessFromColumn(c)) {
					if (splitDate.isPlusInfinite()) {
						businessDatesSpi.appendToColumnPlusShifted(b, "c", true);
					} else if (splitDate.isMinusInfinite()) {
						businessDatesSpi.appendFromDateParameter(b, parameters, splitDate);
					} else {
						b.append("case when ");
						businessDatesSpi.appendFromColumnGreaterThan(b, "c", parameters, splitDate);
						b.append(" then ");
						businessDatesSpi.appendFromDateParameter(b, parameters, splitDate);
						b.append(" when ");
						businessDatesSpi.appendToColumnGreaterThan(b, "c", parameters, splitDate);
						b.append(" then ");
						businessDatesSpi.appendFromDateParameter(b, parameters, splitDate);
						b.append(" else ");
						businessDatesSpi.appendToColumnPlusShifted(b, "c", true);
						b.append(" end ");
					}
				} else if (isBusinessToColumn(c)) {
					// With split at plus infinity, the new row ends at plus infinity. With split
					// at minus infinity, it ends just before the source row's start. Together with
					// the from branch, this makes the new row cover the range beside the source
					// row.
					if (splitDate.isPlusInfinite()) {
						businessDatesSpi.appendToDateParameter(b, parameters, splitDate, true);
					} else if (splitDate.isMinusInfinite()) {
						businessDatesSpi.appendFromColumnMinusShifted(b, "c");
					} else {
						b.append("case when ");
						businessDatesSpi.appendFromColumnGreaterThan(b, "c", parameters, splitDate);
						b.append(" then ");
						businessDatesSpi.appendFromColumnMinusShifted(b, "c");
						b.append(" when ");
						businessDatesSpi.appendToColumnGreaterThan(b, "c", parameters, splitDate);
						b.append(" then ");
						businessDatesSpi.appendToColumnPlusShifted(b, "c", false);
						b.append(" else ");
						businessDatesSpi.appendToDateParameter(b, parameters, splitDate, false);
						b.append(" end ");
					}
				} else if (table.isGpk(c)) {
					// new key = sequence start + running row increment
					b.append("? + ");
					persistenceLayer.appendIncrementInResultSet(b.createBuilder().append("c.").append(table.getGpkColumn()).getText(),
							b);
					// sequence.next() runs once, while the SQL is being built, so every inserted
					// row shares this one base value and gets its own key only through the running
					// increment. The sequence position is then stored by the last step of
					// createSplitRowsExecute, after this insert.
					parameters.add(new IRdmSelect.RdmSelectParameter(table.getGpkColumn().getType(), Long.valueOf(sequence.next())));
				} else {
					RdmDefaultTableSpi.append(b, c, "c");
				}
			}
		});
		b.append(",? from ");
		// The delete flag of every inserted row is bound to 0.
		parameters.add(new IRdmSelect.RdmSelectParameter(table.getDeleteColumn().getType(), 0));
		appendTableToSql(b, false, null, parameters, false, gpksAuxTable, null);
		// Rows whose from or to already equals the split date are skipped, since they already have
		// a boundary there. With an infinite split date, rows that already reach that infinity are
		// skipped instead.
		b.append(" c where not (");
		if (splitDate.isInfinite()) {
			if (splitDate.isPlusInfinite()) {
				businessDatesSpi.appendToIsInfinite(b, "c", parameters);
			} else {
				businessDatesSpi.appendFromIsInfinite(b, "c", parameters);
			}
		} else {

			persistenceLayer.appendEqualColumnToParameterIncludingNulls(b,
					b.createBuilder().append("c.").append(table.getBusinessFromColumn()).getText(),
					new IRdmSelect.RdmSelectParameter(businessDatesSpi.getFromColumn().getType(), splitDate.getDate()), parameters, 0,
					businessDatesSpi.getFromToDifferenceUnit());
			b.append(" or ");
			persistenceLayer.appendEqualColumnToParameterIncludingNulls(b,
					b.createBuilder().append("c.").append(table.getBusinessToColumn()).getText(),
					new IRdmSelect.RdmSelectParameter(businessDatesSpi.getToColumn().getType(), splitDate.getDate()), parameters, 1,
					businessDatesSpi.getFromToDifferenceUnit());
		}
		b.append(" ) ");

		final IRdmExecute execute = tran.createExecute(b);
		int i = 1;
		for (final IRdmSelect.RdmSelectParameter p : parameters) {
			execute.setValue(i++, p.getValue(), p.getType());
		}
		return execute;
	}

}
