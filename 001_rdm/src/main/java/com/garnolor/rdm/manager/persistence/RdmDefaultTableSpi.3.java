package com.garnolor.rdm.manager.persistence;

import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class RdmDefaultTableSpi implements IRdmTableSpi {

	protected final IRdmPersistenceLayer persistenceLayer;
	protected final RdmPhysicalDescriptionsForEntity table;
	public final IRdmBusinessDatesSpi businessDatesSpi;

	@Override
	public IRdmSelect createFindChangesSelect(RdmTable.IRdmRowIdAuxiliaryGpksTableHandle auxTableHandle) {
		IRdmStatements.IRdmSqlSelectBuilder b = persistenceLayer.createSqlSelectBuilder();
		createChangesSql(b, auxTableHandle);
		return persistenceLayer.createSelect(b);
	}

	@Override
	public IRdmExecute clearValidationsByIds(IRdmTransaction tran, String validationType, Collection<String> names, IRdmAuxiliaryGpksTableHandle gpksAuxTable) {
		return clearValidations(tran, validationType, names, null, gpksAuxTable, RdmGidIdType.ID);
	}

	@Override
	public IRdmExecute clearValidationsByGgids(IRdmTransaction tran, String validationType, Collection<String> names, IRdmAuxiliaryGpksTableHandle ggidsAuxTable) {
		return clearValidations(tran, validationType, names, null, ggidsAuxTable, RdmGidIdType.GID);
	}

	@Override
	public IRdmExecute clearValidationsById(IRdmTransaction tran, String validationType, Collection<String> names, Long gpk) {
		return clearValidations(tran, validationType, names, gpk, null, RdmGidIdType.ID);
	}

	@Override
	public IRdmExecute clearValidationsByGgid(IRdmTransaction tran, String validationType, Collection<String> names, Long ggid) {
		return clearValidations(tran, validationType, names, ggid, null, RdmGidIdType.GID);
	}

	@Override
	public IRdmExecute clearValidationsByParentIds(IRdmTransaction tran, String validationType, String name, Long parentGgid, IRdmTableSpi parentSpi, IRdmTableNaturalColumn fkGgidColumn, IRdmAuxiliaryGpksTableHandle parentGgidsTable) {
		IRdmSqlBuilder b = tran.createSqlBuilder();

		b.append(" delete from ").append(getTable().getValidationTable());

		boolean first = true;
		// type
		if (validationType != null) {
			first = appendAndOp(b, first);
			b.append(getTable().getValidationTypeColumn()).append(" = ? ");
		}

		// name
		if (name != null) {
			first = appendAndOp(b, first);
			b.append(getTable().getValidationNameColumn()).append(" = ? ");
		}

		// parent ggids table
		if (parentGgidsTable != null) {
			first = appendAndOp(b, first);

			// delete validations for gpks whose parent ggid is in the table
			b.append(table.getGpkColumn()).append(" in (select c.").append(table.getGpkColumn()).append(" from ");
			// Uses the edited view with deleted records kept, so validations of records marked
			// deleted in edit are cleared as well.
			appendTableToSql(b, false, true);
			// The inner join keeps only children whose foreign-key ggid appears in the parent
			// ggids table.
			b.append(" c inner join ").append(parentGgidsTable).append(" ids on ids.").append(parentGgidsTable.getGgidColumn()).append(" = c.").append(fkGgidColumn);
			b.append(")");
		}

		// parent ggid
		if (parentGgid != null) {
			first = appendAndOp(b, first);

			// delete validations for gpks with the given parent ggid
			b.append(table.getGpkColumn()).append(" in (select c.").append(table.getGpkColumn()).append(" from ");
			appendTableToSql(b, false, true);
			b.append(" c where c.").append(fkGgidColumn).append(" = ? ");
			b.append(")");
		}

		IRdmExecute updStmt = tran.createExecute(b);

		// Binding order must follow the appended clauses: type, name, then parentGgid. The
		// parent-table clause has no placeholder.
		int i = 1;
		if (validationType != null) {
			updStmt.setValue(i++, validationType, getTable().getValidationTypeColumn().getType());
		}
		if (name != null) {
			updStmt.setValue(i++, name, getTable().getValidationNameColumn().getType());
		}
		if (parentGgid != null) {
			updStmt.setValue(i++, parentGgid, fkGgidColumn.getType());
		}

		return updStmt;
	}

	private static enum RdmGidIdType {
		GID, ID
	}

	private IRdmExecute clearValidations(IRdmTransaction tran, String validationType, Collection<String> names, Long gpkOrGgid, IRdmAuxiliaryGpksTableHandle gpkdOrGgidAuxTable, RdmGidIdType gidIdType) {
		IRdmSqlBuilder b = tran.createSqlBuilder();

		// delete from validation table
		b.append(" delete from ").append(getTable().getValidationTable());

		boolean first = true;
		// type
		if (validationType != null) {
			first = appendAndOp(b, first);
			b.append(getTable().getValidationTypeColumn()).append(" = ? ");
		}

		// ggid/gpk
		if (gpkOrGgid != null) {
			first = appendAndOp(b, first);
			// id
			table.appendPk(b);

			// For GID the bound value is matched against the gpk of rows in both the confirmed and
			// the edit table (union all), so a record that exists only in edit still has its
			// validations cleared.
			switch (gidIdType) {
				case GID: {
					// update only if existing ggid exist
					b.append(" in (select t.");
					table.appendPk(b);
					b.append(" from (select ");
					table.appendGPk(b);
					b.append(",");
					table.appendPk(b);
					b.append(" from ").append(table.getTable()).append(" union all select ");
					table.appendGPk(b);
					b.append(",");
					table.appendPk(b);
					b.append(" from ").append(table.getEditTable()).append(") t where t.");
					table.appendGPk(b).append(" = ? )");
					break;
				}
				case ID:
					b.append(" = ? ");
					break;
			}
		}

		// names
		if (names != null && names.size() > 0) {
			first = appendAndOp(b, first);
			b.append(getTable().getValidationNameColumn()).append(" in (");
			b.append(RdmSqlUtil.createSqlPlaceHoldersList(names.size()));
			b.append(") ");
		}

		// ids
		if (gpkdOrGgidAuxTable != null) {
			first = appendAndOp(b, first);
			b.append(getTable().getGpkColumn()).append(" in ");

			switch (gidIdType) {
				case GID: {
					b.append(" (select t.");
					table.appendPk(b);
					b.append(" from ").append(gpkdOrGgidAuxTable);
					b.append(" ids inner join (select ");
					table.appendGPk(b);
					b.append(",");
					table.appendPk(b);
					b.append(" from ").append(table.getTable()).append(" union all select ");
					table.appendGPk(b);
					b.append(",");
					table.appendPk(b);
					b.append(" from ").append(table.getEditTable()).append(") t on t.");
					table.appendPk(b);
					b.append(" = ids.");
					b.append(gpkdOrGgidAuxTable.getGpkColumn());
					b.append(")");
					break;
				}
				case ID:
					b.append(" (select ").append(gpkdOrGgidAuxTable.getGpkColumn()).append(" from ").append(gpkdOrGgidAuxTable).append(")");
					break;
			}
		}

		IRdmExecute updStmt = tran.createExecute(b);

		// Values are bound in the order their placeholders were appended above: type, then gpk or
		// ggid, then one per name. The aux-table clause adds no placeholder, so it takes no index
		// here.
		int i = 1;
		if (validationType != null) {
			updStmt.setValue(i++, validationType, getTable().getValidationTypeColumn().getType());
		}

		if (gpkOrGgid != null) {
			// The gpk column type is used for binding even when the value is a ggid.
			updStmt.setValue(i++, gpkOrGgid, getTable().getGpkColumn().getType());
		}

		if (names != null && names.size() > 0) {
			for (String n : names) {
				updStmt.setValue(i++, n, getTable().getValidationNameColumn().getType());
			}
		}

		return updStmt;
	}

	private boolean appendAndOp(IRdmSqlBuilder b, boolean first) {
		return persistenceLayer.appendAndOp(b, first);
	}

	@Override
	public void setValidations(IRdmTransaction tran, Long gpk, String type, String name, String messages, boolean deleteValidations, boolean storeValidations) {

		// remove existing validations
		if (deleteValidations) {
			IRdmSqlBuilder b = tran.createSqlBuilder(getTable().getValidationTable());
			IRdmExecute delStmt = tran.createExecute(b.at("delete from $validationTable$ where $validationTypeColumn$ = ? and $pk$ = ?"));
			delStmt.setValue(1, type, table.getValidationTypeColumn().getType());
			delStmt.setValue(2, gpk, table.getGpkColumn().getType());
			delStmt.execute();
			// no validations to store
			if (!storeValidations) {
				return;
			}
		} else {
			// With neither delete nor store requested, nothing is written.
			if (!storeValidations) {
				return;
			}

			// Search existing validation
			IRdmSelect select = tran.createSelect(tran.createSqlBuilder(getTable().getValidationTable()).at("select * from $validationTable$"),
					new IRdmTableNaturalColumn[]{getTable().getGpkColumn()}, null);
			RdmFilterDefinition f = select.createFilter(0, 1);
			RdmFilterDefinition.IRdmMultiOperator andOp = f.createMultiOperator("and");
			// gpk
			andOp.addExpression(f.createBinaryOperator("=", f.createColumnExpression(getTable().getGpkColumn()), f.createLiteralExpression(gpk, getTable().getGpkColumn().getType())));
			// type
			andOp.addExpression(
					f.createBinaryOperator("=", f.createColumnExpression(getTable().getValidationTypeColumn()), f.createLiteralExpression(type, getTable().getValidationTypeColumn().getType())));
			// name
			andOp.addExpression(
					f.createBinaryOperator("=", f.createColumnExpression(getTable().getValidationNameColumn()), f.createLiteralExpression(name, getTable().getValidationNameColumn().getType())));
			// set root expression
			f.setRootExpression(andOp);

			// Only whether a row matches gpk, type and name is used. A match is updated in place,
			// and otherwise execution falls through to the insert below.
			if (select.select().size() > 0) {
				// update old one
				IRdmSqlBuilder b = tran.createSqlBuilder(table.getValidationTable());
				IRdmExecute exec = tran.createExecute(b.at("update $validationTable$ set $validationResultColumn$ = ? where $pk$ = ? and $validationTypeColumn$ = ? and $validationNameColumn$ = ? "));
				exec.setValue(1, messages, getTable().getValidationResultColumn().getType());
				exec.setValue(2, gpk, getTable().getGpkColumn().getType());
				exec.setValue(3, type, getTable().getValidationTypeColumn().getType());
				exec.setValue(4, name, getTable().getValidationNameColumn().getType());
				exec.execute();
				return;
			}
		}

		// insert new validation to database
		IRdmExecute exec = tran.createExecute(createValidationSql(tran));
		exec.setValue(1, gpk, getTable().getGpkColumn().getType());
		exec.setValue(2, type, getTable().getValidationTypeColumn().getType());
		exec.setValue(3, name, getTable().getValidationNameColumn().getType());
		exec.setValue(4, messages, getTable().getValidationResultColumn().getType());
		exec.execute();
	}

	private IRdmSqlBuilder createValidationSql(IRdmTransaction tran) {
		IRdmSqlBuilder b = tran.createSqlBuilder(getTable().getValidationTable());
		return b.at("insert into $validationTable$ ($pk$, $validationTypeColumn$, $validationNameColumn$, $validationResultColumn$) values(?, ?, ?, ?)");
	}

	@Override
	public void appendTableToSql(IRdmSqlBuilder b, boolean confirmedOnly, boolean showDeleted) {
		appendTableToSql(b, confirmedOnly, null, null, showDeleted, null);
	}

	@Override
	public void appendTableToSql(IRdmSqlBuilder b, boolean confirmedOnly, Date historyDate, List<IRdmSelect.RdmSelectParameter> nullColumnTypes, boolean showDeleted, RdmInfiniteDate businessDate) {
		appendTableToSql(b, confirmedOnly, historyDate, nullColumnTypes, showDeleted, null, businessDate);
	}

	/**
	 * Produces " (select a.* from (select [b.* from (select] ... ) [b where <business date>] ) a
	 * [join ids])". Every opening parenthesis appended here is closed below.
	 */
	private void appendTableToSql(IRdmSqlBuilder b, boolean confirmedOnly, Date historyDate, Collection<IRdmSelect.RdmSelectParameter> nullColumnTypes, boolean showDeleted, IRdmAuxiliaryGpksTableHandle idsTable,
			RdmInfiniteDate businessDate) {
		b.append(" (select ");

		persistenceLayer.appendSelectNoMergeHint(b);

		b.append(" a.* ");
		// sub query
		b.append("from (select ");

		//select a.* from (select b.* from (select
		if (useBusinessDate(businessDate)) {
			b.append(" b.* ").append("from (select ");
		}

		if (confirmedOnly) {
			// confirmed columns
			GwtIterableUtils.appendJoinArray(b, getTable().getColumns(), ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {

				@Override
				public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn c) {
					b.append(c);
				}
			});
			// The history confirm number column is selected only when reading history, because
			// only the history table has it.
			if (historyDate != null) {
				b.append(",").append(getTable().getHistoryTable().getHistoryConfirmNumberColumn());
			}
			b.append(" from ");
			appendConfirmedTableClause(b, historyDate, nullColumnTypes, businessDate);
		} else {
			appendTableEditedToSql(b, showDeleted);
		}

		if (useBusinessDate(businessDate)) {
			b.append(") b ");
			b.append("where ");
			businessDatesSpi.appendDateInInterval(b, "b", nullColumnTypes, businessDate);
			b.append(") a ");
		} else {
			b.append(") a ");
		}

		// With an ids table the result is restricted to gpks listed in it by an inner join inside
		// the outer parentheses.
		if (idsTable == null) {
			b.append(")");
		} else {
			b.append(" inner join ").append(idsTable).append(" ids on ids.").append(idsTable.getGpkColumn()).append(" = a.").append(table.getGpkColumn()).append(")");
		}
	}

	/**
	 * Both a business dates SPI and a date are required, and missing either one leaves the
	 * business-date filter out.
	 */
	private boolean useBusinessDate(RdmInfiniteDate businessDate) {
		return businessDatesSpi != null && businessDate != null;
	}

	/**
	 * Appends a select of the confirmed table full outer joined with the edit table on the gpk, preferring edited values.
	 *
	 * @param b
	 * @param showDeleted
	 *            If <code>true</code> then deleted records are kept and the delete column is appended.
	 */
	protected void appendTableEditedToSql(IRdmSqlBuilder b, boolean showDeleted) {
		appendResultSetToSql(b, showDeleted);
		// confirmed table is aliased c, edit table e
		b.append(" from ").append(getTable().getTable());
		b.append(" c ").append(" full outer join ");
		b.append(getTable().getEditTable());
		b.append(" e ");
		// join edit table with confirmed table by pk
		b.append(" on e.").append(table.getGpkColumn()).append(" = c.").append(table.getGpkColumn());

		if (!showDeleted) {
			b.append(" where e.").append(table.getGpkColumn()).append(" is null or e.").append(getTable().getDeleteColumn()).append(" = 0 or ").append(getTable().getDeleteColumn()).append(" is null ");
		}
	}

	/**
	 * Creates select columns for entity table from edit and confirm table and appends them to builder, for example:
	 * <code>
	 * case when e.id is not null then e.name else c.name end as name
	 * </code>
	 *
	 * @param b
	 * @param showDeleted
	 */
	protected void appendResultSetToSql(IRdmSqlBuilder b, boolean showDeleted) {

		GwtIterableUtils.appendJoinArray(b, getTable().getColumns(), ",", new GwtIterableUtils.IRdmItemAppender<IRdmTableNaturalColumn, IRdmSqlBuilder>() {

			@Override
			public void append(IRdmSqlBuilder b, IRdmTableNaturalColumn c) {
				// if the record is in edit then return the edited value, otherwise the confirmed one
				b.append(" case when e.").append(RdmDefaultTableSpi.this.getTable().getGpkColumn()).append(" is not null then e.").append(c).append(" else c.");
				b.append(c).append(" end as ").append(c);

			}
		});

		// The delete flag is 0 when there is no edit row or the edit flag is 0 or null, otherwise
		// 1.
		if (showDeleted) {
			b.append(", case when e.").append(getTable().getGpkColumn()).append(" is null or e.").append(getTable().getDeleteColumn()).append(" = 0 or e.");
			b.append(getTable().getDeleteColumn()).append(" is null then ").append(0);
			b.append(" else ").append(1).append(" end as ").append(getTable().getDeleteColumn());
		}
	}

	/**
	 * Without a history date the plain confirmed table is read.
	 */
	private void appendConfirmedTableClause(IRdmSqlBuilder b, Date historyDate, Collection<IRdmSelect.RdmSelectParameter> nullColumnTypes, RdmInfiniteDate businessDate) {
		// without a history date the confirmed table is used
		if (historyDate == null) {
			b.append(getTable().getTable());
		} else {
			RdmPhysicalDescriptionsForEntity.RdmPhysicalHistoryTableForEntity ht = getTable().getHistoryTable();
			// Selects the history row valid at the date: from <= date <= to, or from <= date with
			// an open-ended to. For example, a row with from 10 and no to matches any date from 10
			// on.
			b.append(ht).append(" where ").append("(").append("? between ").append(ht.getFromHistoryColumn()).append(
					" and ").append(ht.getToHistoryColumn());
			b.append(") or ").append("(").append(ht.getToHistoryColumn()).append(" is null and ").append("? >= ")
			.append(ht.getFromHistoryColumn()).append(")");

			// The two "?" above get two parameters with the same date, in the same order. When
			// nullColumnTypes is null they are not recorded here and must be bound by the caller.
			if (nullColumnTypes != null) {
				nullColumnTypes.add(new IRdmSelect.RdmSelectParameter(ht.getFromHistoryColumn().getType(), historyDate));
				nullColumnTypes.add(new IRdmSelect.RdmSelectParameter(ht.getFromHistoryColumn().getType(), historyDate));
			}
		}
	}

	@Override
	public IRdmSelect createAllHistorySelect(IRdmTransaction tran, Set<String> tags, Boolean withoutTags, IRdmManagerSpi managerSpi, Long atHcn, Long publishedAtHcn, RdmInfiniteDate businessDate) {
		// The builder appends its parameters to this list while building the SQL, and the same
		// list is passed to createSelect so the values match the placeholders.
		List<IRdmSelect.RdmSelectParameter> parameters = new ArrayList<IRdmSelect.RdmSelectParameter>();
		return tran.createSelect(createAllHistorySelect(tags, managerSpi, withoutTags, atHcn, publishedAtHcn, parameters, tran, businessDate), createAllHistoryColumns(),
				new IRdmTableNaturalColumn[]{getTable().getGpkColumn(), getTable().getHistoryTable().getHistoryConfirmNumberColumn()}, parameters);
	}

	/**
	 * Columns are listed as natural columns, then hidden columns, then the history and edit-state
	 * columns. This array defines the column order given to the select.
	 */
	private IRdmTableNaturalColumn[] createAllHistoryColumns() {
		List<IRdmTableNaturalColumn> columns = new ArrayList<IRdmTableNaturalColumn>();
		// from table
		IRdmTableNaturalColumn[] naturalColumns = getTable().getColumns();
		Collections.addAll(columns, naturalColumns);
		naturalColumns = getTable().getHiddenColumns1();
		Collections.addAll(columns, naturalColumns);

		// from history table
		columns.add(getTable().getHistoryTable().getUsernameColumn());
		columns.add(getTable().getEditStateColumn());
		columns.add(getTable().getHistoryTable().getStatementsColumn());
		columns.add(getTable().getHistoryTable().getToHistoryColumn());
		columns.add(getTable().getHistoryTable().getFromHistoryColumn());
		columns.add(getTable().getHistoryTable().getHistoryConfirmNumberColumn());
		columns.add(getTable().getHistoryTable().getToHistoryConfirmNumberColumn());

		return columns.toArray(new IRdmTableNaturalColumn[]{});
	}
}
