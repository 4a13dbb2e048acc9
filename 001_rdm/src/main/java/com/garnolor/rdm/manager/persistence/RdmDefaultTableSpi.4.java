package com.garnolor.rdm.manager.persistence;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.gwt.GwtIterableUtils;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmSqlUtil;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.data.RdmInputColumn;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.RdmTableInput;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class RdmDefaultTableSpi implements IRdmTableSpi
{

	protected final IRdmPersistenceLayer persistenceLayer;
	
	protected final RdmPhysicalDescriptionsForEntity table;

	public final IRdmBusinessDatesSpi businessDatesSpi;

	/**
	 * Builds the history select: history bookkeeping columns, a computed edit state, each current
	 * column as "c.x" and its paired previous value as "p.x". Values for the version, published
	 * and business-date filters are appended to parameters in the same order as their "?"
	 * placeholders.
	 */
	private IRdmSqlBuilder createAllHistorySelect(Set<String> tags, IRdmManagerSpi managerSpi, Boolean withoutTags, Long atHcn,
		Long publishedAtHcn, List<IRdmSelect.RdmSelectParameter> parameters, IRdmTransaction tran, RdmInfiniteDate businessDate) {
		IRdmSqlBuilder b = tran.createSqlBuilder();
		RdmPhysicalDescriptionsForEntity.RdmPhysicalHistoryTableForEntity ht = table.getHistoryTable();
		b.append("select ");
		b.append("c.").append(ht.getToHistoryColumn()).append(",");
		b.append("c.").append(ht.getFromHistoryColumn()).append(",");
		b.append("c.").append(ht.getUsernameColumn()).append(",");
		b.append("c.").append(ht.getStatementsColumn()).append(",");
		b.append("c.").append(ht.getHistoryConfirmNumberColumn()).append(",");
		b.append("c.").append(ht.getToHistoryConfirmNumberColumn()).append(",");
		RdmRowEditState.appendHistoryEditStateColumn(b, getTable().getHistoryTable().getPrimaryKeyColumn(),
				getTable().getHistoryTable().getToHistoryColumn());
		b.append(" as ").append(getTable().getEditStateColumn());
		IRdmTableNaturalColumn[] columns = getTable().getColumns();
		for (IRdmTableNaturalColumn c : columns) {
			b.append(",").append("c.").append(c);
		}
		IRdmTableNaturalColumn[] hiddenColumns = getTable().getHiddenColumns1();
		// Previous-value aliases are paired with columns by position, so getHiddenColumns1() must
		// have at least as many entries as getColumns().
		for (int i = 0; i < columns.length; i++) {
			IRdmTableNaturalColumn c = columns[i];
			b.append(",").append("p.").append(c).append(" as ").append(hiddenColumns[i]);
		}
		appendAllHistoryFromTables(b);

		boolean whereNotAdded = true;
		// One placeholder per tag. The left join combined with "is not null" keeps only history
		// rows with a matching tag. A row matching several tags comes back once per match.
		if (tags != null && tags.size() > 0) {
			IRdmManagerSpi.IRdmTagTableSpi tagTable = managerSpi.getTagTable();
			b.append(" left join ").append(tagTable.getName()).append(" t on t.").append(tagTable.getTagNameColumn());
			b.append(" in  (");
			for (int i = 0; i < tags.size(); i++) {
				if (i > 0) {
					b.append(",");
				}
				b.append("?");
			}
			b.append(") and t.").append(tagTable.getHistoryConfirmNumberColumn()).append(" = c.")
			.append(getTable().getHistoryTable().getHistoryConfirmNumberColumn());
			b.append(" and t.").append(tagTable.getPrimaryKeyColumn()).append(" = c.").append(getTable().getGpkColumn());
			b.append(" where t.").append(tagTable.getTagNameColumn()).append(" is not null ");
			whereNotAdded = false;
		}

		// withoutTags is unboxed here, so a null value throws NullPointerException.
		if (withoutTags) {
			IRdmManagerSpi.IRdmTagTableSpi tagTable = managerSpi.getTagTable();
			b.append(" left join ").append(tagTable.getName()).append(" tw on ");
			b.append(" tw.").append(tagTable.getHistoryConfirmNumberColumn()).append(" = c.")
			.append(getTable().getHistoryTable().getHistoryConfirmNumberColumn());
			b.append(" and tw.").append(tagTable.getPrimaryKeyColumn()).append(" = c.")
			.append(getTable().getGpkColumn());
			// Anti-join: keeps only history rows that no tag row points at.
			b.append(" where tw.").append(tagTable.getTagNameColumn()).append(" is null ");
			whereNotAdded = false;
		}

		// Selects the version valid at atHcn: it started at or before atHcn and is still open or
		// closed after it. Example: a row with confirm number 5 and to-number 9 matches atHcn 5 to
		// 8 but not 9. The value is added twice because the condition has two placeholders.
		if (atHcn != null) {
			whereNotAdded = appendAndOp(b, whereNotAdded);
			IRdmTableNaturalColumn thcn = table.getHistoryTable().getToHistoryConfirmNumberColumn();
			IRdmTableNaturalColumn hcn = table.getHistoryTable().getHistoryConfirmNumberColumn();
			b.append("((c.").append(hcn).append(" <= ? ");
			b.append(") and (c.").append(thcn).append(" is null or ? < c.").append(thcn).append("))");
			parameters.add(new IRdmSelect.RdmSelectParameter(hcn.getType(), atHcn));
			parameters.add(new IRdmSelect.RdmSelectParameter(hcn.getType(), atHcn));
		}

		if (publishedAtHcn != null) {
			whereNotAdded = appendAndOp(b, whereNotAdded);
			IRdmTableNaturalColumn hcn = table.getHistoryTable().getHistoryConfirmNumberColumn();
			// Only rows written by exactly this confirm number.
			b.append("(c.").append(hcn).append(" = ?)");
			parameters.add(new IRdmSelect.RdmSelectParameter(hcn.getType(), publishedAtHcn));
		}

		if (ignoreBusinessDate(businessDatesSpi, businessDate)) {
			// NOP
		} else {
			whereNotAdded = appendAndOp(b, whereNotAdded);
			// Both bounds are inclusive, so a row valid from and to the same date matches that
			// date.
			b.append("(c.").append(businessDatesSpi.getFromColumn().getName()).append(" <= ? and c.")
			.append(businessDatesSpi.getToColumn().getName()).append(" >=?)");
			parameters.add(new IRdmSelect.RdmSelectParameter(businessDatesSpi.getFromColumn().getType(), businessDate.getDate()));
			parameters.add(new IRdmSelect.RdmSelectParameter(businessDatesSpi.getToColumn().getType(), businessDate.getDate()));
		}
		return b;
	}

	private void appendAllHistoryFromTables(IRdmSqlBuilder b) {
		RdmPhysicalDescriptionsForEntity.RdmPhysicalHistoryTableForEntity ht = getTable().getHistoryTable();
		IRdmTableNaturalColumn thcn = ht.getToHistoryConfirmNumberColumn();
		IRdmTableNaturalColumn hcn = ht.getHistoryConfirmNumberColumn();
		IRdmTableNaturalColumn gpk = ht.getPrimaryKeyColumn();
		persistenceLayer.appendAllHistoryFromTables(b, ht.getPhysicalTable(), thcn, hcn, new IRdmTableNaturalColumn[]{gpk});
	}

	/**
	 * Builds a single select. The first part is the stored rows (alias i) with an edit state
	 * computed against the inputs. After it comes one "union all" branch per selected input with
	 * that input's rows that are not stored yet. Every branch must emit the same columns in the
	 * same order: pk, gpk/ggid, order, the optional confirm number, edit state, rowid, sourceid,
	 * table columns, then the input columns of every input.
	 */
	@Override
	public RdmCreateFindInputsMainRowsMessenger createFindInputsMainRows(Collection<RdmTableInput> selectedInputTables,
		IRdmTransaction tran, int offset, int count, CaseCapableString username, boolean incrementalCompare, boolean editedMode,
		Date historyDate, boolean showRepresentants, Collection<String> comparedColumnNames, IRdmAuxiliaryGpksTableHandle idsTable, RdmInfiniteDate businessDate, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable) {
		IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider vp = new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", table.getTable()});
		IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder(vp);
		RdmCreateFindInputsMainRowsMessenger m = createInputsMainAliases(selectedInputTables, true, b);

		createInputsMainRowsColumns(b, m, selectedInputTables, historyDate, !editedMode, true, false);
		IRdmTableNaturalColumn sourceIdColumn = b.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.SOURCEID);

		IRdmTableNaturalColumn orderColumn = b.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.ORDER_COLUMN);

		IRdmTableNaturalColumn rowidColumn = b.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.ROWID_COLUMN);

		String deletedColname = "d";
		String changedColname = "c";
		String countColname = "ctt";
		// select i.Pk as pk, i.gpk as gpk, i.order, i.confirmNo
		b.at("select i." + "$pk$" + ",");
		b.at("i.$gpk$,");
		persistenceLayer.appendNullLiteral(b, b.getParameters(), orderColumn);
		b.append(" as ").append(orderColumn).append(",");
		// This column must be emitted under the same condition as the null confirm number in each
		// union branch, or the branches differ in column count.
		if (inputsHistoryMode(editedMode, historyDate)) {
			b.append("i.").append(getTable().getHistoryTable().getHistoryConfirmNumberColumn()).append(",");
		}

		// case when i={i1.gpk ... in} then N when c={c.cnt} then D when {c.dcnt =
		// c.cnt} then D when c.c>0 then C else U
		List<InputTableOrRepresentantTable> inputsIncludingRepresentants = new ArrayList<RdmDefaultTableSpi.InputTableOrRepresentantTable>();
		// When shown, the representants entry comes first, so it gets alias i0. The list inputs
		// leaves it out, so only real input tables get a union branch.
		List<InputTableOrRepresentantTable> inputs = new ArrayList<RdmDefaultTableSpi.InputTableOrRepresentantTable>();
		if (showRepresentants) {
			inputsIncludingRepresentants.add(new InputTableOrRepresentantTable());
		}
		for (RdmTableInput it : selectedInputTables) {
			inputsIncludingRepresentants.add(new InputTableOrRepresentantTable(it));
			inputs.add(new InputTableOrRepresentantTable(it));
		}
		int inputsIncludingRepresentantsSize = inputsIncludingRepresentants.size();
		// The order of the WHEN branches matters. New-by-gpk wins first. If no input holds the row
		// (ctt = 0), or every input holding it marks it deleted (ctt = d), it is DELETED.
		// Otherwise any differing input makes it CHANGED. Example: 3 inputs, 2 hold the row and
		// both mark it deleted, so ctt = 2, d = 2 and the state is DELETED.
		if (inputsIncludingRepresentantsSize > 0) {
			b.append("case ").append("when i.").append(table.getGpkColumn())
			.append(RdmSqlUtil.isImportedRecordNewByGpkCondition()).append("then ");
			persistenceLayer.appendStringLiteral(b, RdmRowEditState.NEW.toString(), getTable().getEditStateColumn());
			b.append(" when c.").append(countColname).append(" = 0 then ");
			persistenceLayer.appendStringLiteral(b, RdmRowEditState.DELETED.toString(), getTable().getEditStateColumn());
			b.append(" when c.").append(countColname).append(" = c.").append(deletedColname).append(" then ");
			persistenceLayer.appendStringLiteral(b, RdmRowEditState.DELETED.toString(), getTable().getEditStateColumn());
			b.append(" when c.").append(changedColname).append(" > 0 then ");
			persistenceLayer.appendStringLiteral(b, RdmRowEditState.CHANGED.toString(), getTable().getEditStateColumn());
			b.append(" else ");
			persistenceLayer.appendStringLiteral(b, RdmRowEditState.UNCHANGED.toString(), getTable().getEditStateColumn());
			b.append(" end as ").append(getTable().getEditStateColumn()).append(",");
		} else {
			// With no inputs and no representants, every stored row is reported DELETED.
			persistenceLayer.appendStringLiteral(b, RdmRowEditState.DELETED.toString(), getTable().getEditStateColumn());
			b.append(" as ").append(getTable().getEditStateColumn()).append(",");
		}
		// select i.gpk as rowid, table name as sourceid
		b.append("i.").append(table.getGpkColumn()).append(" as ").append(rowidColumn).append(",");
		persistenceLayer.appendStringLiteral(b, getTable().getName1(), sourceIdColumn);
		b.append(" as ").append(sourceIdColumn);

		for (IRdmTableNaturalColumn c : getTable().getColumns()) {
			IRdmTableNaturalColumn alias = m.getAliasForColumn(c);
			b.append(",");
			b.append("i.").append(c);
			b.append(" as ").append(alias);
		}
		for (RdmTableInput it : selectedInputTables) {
			for (RdmInputColumn c : it.getInputColumns(true)) {
				IRdmTableNaturalColumn alias = m.getAliasForColumn(c);
				b.append(",");
				persistenceLayer.appendNullLiteral(b, b.getParameters(), c.getNaturalColumn());
				b.append(" as ").append(alias);
			}
		}

		b.append(" from ");
		appendTableUnionRepresentantsTableToSql(editedMode, historyDate, b, b.getParameters(), showRepresentants, idsTable, businessDate,
			username, representantsTable);
		b.append(" i ");


		if (inputsIncludingRepresentantsSize > 0) {
			// per-row sums of deleted, changed and present inputs
			b.append(" inner join (");
			b.append("select ").append(table.getGpkColumn()).append(",");
			b.append("sum(o.").append(deletedColname).append(") as ").append(deletedColname).append(",");
			b.append("sum(o.").append(changedColname).append(") as ").append(changedColname).append(",");
			b.append("sum(o.").append(countColname).append(") as ").append(countColname);

			b.append(" from (");
			b.append("select ");
			b.append("m.").append(table.getGpkColumn()).append(",");

			// d counts the inputs whose copy of the row is in the DELETED state.
			for (int i = 0; i < inputsIncludingRepresentantsSize; i++) {
				String inputAlias = "i" + i;
				if (i > 0) {
					b.append(" + ");
				}
				b.append("case when ");
				b.append(inputAlias).append(".").append(getTable().getEditStateColumn());
				b.append(" = '").append(RdmRowEditState.DELETED.toString()).append("' then 1 ");
				b.append(" else 0 end ");
			}
			b.append(" as ").append(deletedColname).append(',');
			// ctt counts the inputs that contain the row's gpk.
			for (int i = 0; i < inputsIncludingRepresentantsSize; i++) {
				String inputAlias = "i" + i;
				if (i > 0) {
					b.append(" + ");
				}
				b.append("case when ");
				b.append(inputAlias).append(".").append(table.getGpkColumn());
				b.append(" is not null then 1 else 0 end ");
			}
			b.append(" as ").append(countColname).append(',');

			// With no compared columns every row scores 1, so a stored row that some input holds
			// and not all inputs mark deleted is reported CHANGED.
			if (comparedColumnNames.size() == 0) {
				b.append(" 1 ");
			} else {
				int ia = 0;
				for (InputTableOrRepresentantTable input:inputsIncludingRepresentants) {
					// Scores 0 when the input lacks the row (its order column, or else its key, is
					// null) or all mapped compared columns are equal, and 1 otherwise. The sum is
					// the number of inputs that differ. An input with no mapped compared columns
					// scores 1 whenever it holds the row.
					IRdmTableNaturalColumn notNullColumn = input.hasOrderColumn()?input.getOrderColumn():table.getGpkColumn();
					String inputAlias = "i" + ia++;
					if (ia>1) {
						b.append(" + ");
					}
					b.append("case when ");
					b.append(inputAlias).append('.').append(notNullColumn);
					b.append(" is null ");
					
					Collection<InputColumn> mappedInputColumns = input.getMappedInputColumns(comparedColumnNames);
					if (!mappedInputColumns.isEmpty()) {
						b.append(" or (");
						GwtIterableUtils.appendJoinCollection(b,
							mappedInputColumns,
								" and ",
								new GwtIterableUtils.IRdmItemAppender<InputColumn, IRdmSqlBuilder>() {
	
									@Override
									public void append(IRdmSqlBuilder b, InputColumn c) {
										appendEqualsCond(b, inputAlias, "m", c.getNaturalColumn(), c.getMappedColumnName());
									}
								});
						b.append(" ) ");
					}
					b.append(" then 0 else 1 end ");
				}
			}
			b.append(" as ").append(changedColname);
			b.append(" from ");
			
			appendTableUnionRepresentantsTableToSql(editedMode, historyDate, b, b.getParameters(), showRepresentants, idsTable, businessDate,
				username, representantsTable);
			b.append(" m ");

			int ia = 0;
			// Aliases must be assigned in the same list order as in the sum loops above, so that
			// i0..iN refer to the same inputs.
			for (final InputTableOrRepresentantTable input:inputsIncludingRepresentants) {
				final String inputAlias = "i" + ia++;
				b.append(" left join ");
				input.appendFromSelect(b, b.getParameters(), username, representantsTable);
				b.append(" ").append(inputAlias);
				b.append(" on ");
				b.append(inputAlias).append(".").append(input.getPrimaryKeyColumn()).append(" = m.").append(table.getGpkColumn());
			}
			// Grouping by gpk collapses the per-input rows into one row of sums per stored record.
			b.append(") o ").append("group by ").append("o.").append(table.getGpkColumn()).append(") ").append("c");
			b.append(" on ");
			b.append("c.").append(table.getGpkColumn());
			b.append(" = i.").append(table.getGpkColumn());
			// In incremental mode, stored rows that no input contains are dropped.
			if (incrementalCompare) {
				b.append(" and c.").append(countColname).append(" <> 0 ");
			}
		}
		// With nothing to compare against, incremental mode returns no stored rows at all. Input
		// rows could still come from the union branches, but inputs is empty in this case too.
		if (inputsIncludingRepresentantsSize==0 && incrementalCompare) {
			// no inputs to compare with, so no stored rows are returned
			b.append(" where 0 = 1 ");
		}
		
		// Each branch returns the rows of one input whose key is not among the stored ids. When
		// representants are shown, keys matching new representant records are also excluded. These
		// rows are always marked NEW.
		for (InputTableOrRepresentantTable unionIt : inputs) {
			IRdmTableNaturalColumn editStateColumnName = table.getEditStateColumn();
			b.append(" union ").append(" all ");
			b.append("select ");
			String inputAlias = "i";
			b.append(inputAlias).append(".").append(unionIt.getPrimaryKeyColumn()).append(",");
			// ggid
			IRdmTableNaturalColumn ggidColumn = unionIt.getGroupPrimaryColumn();
			if (ggidColumn == null) {
				persistenceLayer.appendNullLiteral(b, b.getParameters(), table.getGgidColumn());
				b.append(" as ").append(table.getGgidColumn()).append(",");
			} else {
				b.append(inputAlias).append(".").append(ggidColumn);
				b.append(",");
			}
			// order
			if (unionIt.hasOrderColumn()) {
				b.append(inputAlias).append('.').append(unionIt.getOrderColumn()).append(" as ").append(orderColumn).append(",");
			} else {
				persistenceLayer.appendNullLiteral(b, b.getParameters(), orderColumn);
				b.append(" as ").append(orderColumn).append(" ,");
			}
			// confirmNo
			if (inputsHistoryMode(editedMode, historyDate)) {
				persistenceLayer.appendNullLiteral(b, b.getParameters(),
					getTable().getHistoryTable().getHistoryConfirmNumberColumn());
				b.append(" as ").append(getTable().getHistoryTable().getHistoryConfirmNumberColumn()).append(",");
			}
			// EDIT_STATE
			persistenceLayer.appendStringLiteral(b, RdmRowEditState.NEW.toString(), getTable().getEditStateColumn());
			b.append(" as ").append(getTable().getEditStateColumn()).append(",");
			// ROWID_COLUMN
			b.append(inputAlias).append('.').append(unionIt.getOrderColumn()).append(" as ").append(rowidColumn).append(",");
			// SOURCEID
			persistenceLayer.appendStringLiteral(b, unionIt.getName(), sourceIdColumn);
			b.append(" as ").append(sourceIdColumn);

			for (IRdmTableNaturalColumn c : getTable().getColumns()) {
				IRdmTableNaturalColumn alias = m.getAliasForColumn(c);
				if (unionIt.isMappedColumn(c)) {
					b.append(",");
					b.append(inputAlias).append(".").append(c);
					b.append(" as ").append(alias);
				} else {
					b.append(",");
					persistenceLayer.appendNullLiteral(b, b.getParameters(), c);
					b.append(" as ").append(alias);
				}
			}

			// For the input of this branch its own mapped columns are selected. For every other
			// input, nulls are selected under the same aliases, so the column set matches the
			// stored-rows part.
			for (InputTableOrRepresentantTable it : inputs) {
				if (ObjectUtils.objectsEqual(it, unionIt)) {
					for (InputColumn c : it.getMappedInputColumns(null)) {
						IRdmTableNaturalColumn alias = c.getAlias(m);
						b.append(", ");
						b.append(inputAlias).append(".").append(c.getNaturalColumn());
						b.append(" as ").append(alias);
					}
				} else {
					for (InputColumn c : it.getMappedInputColumns(null)) {
						IRdmTableNaturalColumn alias = c.getAlias(m);
						b.append(",");
						persistenceLayer.appendNullLiteral(b, b.getParameters(), c.getNaturalColumn());
						b.append(" as ").append(alias);
					}
				}
			}
			b.append(" from ");
			unionIt.appendFromSelect(b, b.getParameters(), username, representantsTable);
			b.append(" ").append(inputAlias);
			b.append(" left join (").append("select ids2.").append(table.getGpkColumn()).append(" from (");
			appendAllIdsSelect(b, !editedMode, historyDate, b.getParameters(), businessDate);
			b.append(") ids2 ");
			if (showRepresentants) {
				b.append(" union all ");
				// only new records of the representants table
				b.append("select ids1.").append(table.getGpkColumn()).append(" from ");
				appendRepresentantsTable(username, representantsTable, b, b.getParameters());
				b.append(" ids1 where ids1.").append(table.getGpkColumn()).append(RdmSqlUtil.isImportedRecordNewByGpkCondition());
			}
			b.append(" ) ids on ").append(inputAlias).append(".");
			b.append(unionIt.getPrimaryKeyColumn());
			b.append(" = ").append("ids").append(".").append(table.getGpkColumn());
			b.append(" where ").append("ids").append(".").append(table.getGpkColumn()).append(" is null ");
			// The username parameter is registered right where its placeholder is appended, which
			// keeps parameter order aligned.
			if (unionIt.getUsernameColumn() != null) {
				b.append(" and ").append(inputAlias).append(".").append(unionIt.getUsernameColumn()).append(" = ").append("? ");
				b.registerParameter(unionIt.getUsernameColumn().getType(), username);
			}
			// Rows the input marks DELETED are skipped. The explicit null test keeps rows without
			// an edit state, since "<>" against null is not true in SQL.
			b.append(" and (").append("i").append(".").append(editStateColumnName).append(" <> '")
			.append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' ").append("or ").append(inputAlias).append(".").append(editStateColumnName)
			.append(" is null)");
		}
		
		IRdmSelect select = tran.createSelect(b);
		// Paging by offset and count applies to the whole union. The messenger translates column
		// names for the filter.
		RdmFilterDefinition filter = select.createFilter(offset, count);
		filter.setColumnNamesTranslator(m);
		m.setFilter(filter);
		m.setSelect(select);
		return m;
	}

}
