package com.garnolor.rdm.manager.data;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.cart.IRdmCart;
import com.garnolor.rdm.manager.data.workflow.RdmWorkflowState;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RdmTable extends RdmEntity {

	private final UsernameValuesProvider usernameValuesProvider;
	private IRdmTableSpi tableSpi;
	private RdmColumn[] columns;
	private final RdmPhysicalDescriptionsForEntity physicalTable;
	private List<RdmTableInput> inputTables;
	private RdmTableInput importTableInput;

	private static class PrepareInputsMainRowsMessenger {

		private final Collection<RdmTableInput> selectedInputTables;
		private final IRdmSelect select;
		private final IRdmTableSpi.RdmCreateFindInputsMainRowsMessenger selectMessenger;

		PrepareInputsMainRowsMessenger(Collection<RdmTableInput> selectedInputTables, IRdmTableSpi.RdmCreateFindInputsMainRowsMessenger selectMessenger, IRdmSelect select) {

			this.selectedInputTables = selectedInputTables;
			this.selectMessenger = selectMessenger;
			this.select = select;
		}
	}

	// Identifies a history row by its gpk and history confirm number.
	private static class HistoryRowId {
		private final Long id;
		private final Long hcn;
		
		HistoryRowId(Long id, Long hcn) {
			this.id = id;
			this.hcn = hcn;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof HistoryRowId)) {
				return false;
			}
			HistoryRowId o = (HistoryRowId)obj;
			// Both id and hcn are dereferenced, so two keys can be compared only when both fields
			// are non-null.
			return id.equals(o.id) && hcn.equals(o.hcn);
		}
		
		@Override
		public int hashCode() {
			// Hashes on the gpk alone, which stays consistent with equals: keys that are equal
			// always share a gpk. All history versions of one gpk land in the same bucket.
			return id == null ? 0 : id.hashCode();
		}
	}

	/**
	 * Builds one RdmInputMainRow per selected row. When addDependent is set, it also attaches the
	 * first page of dependent rows and the tags, read within the same transaction.
	 */
	private List<RdmInputMainRow> initFields(IRdmTransaction tran, RdmSecurityFilter securityFilter, 
			long[] outCount, Collection<RdmTableInput> selectedInputTables, IRdmTableSpi.RdmCreateFindInputsMainRowsMessenger selectMessenger, 
			IRdmSelect select, RdmRowSelectionInfo si, RdmTableFilter filter, RdmSession session, boolean addDependent, boolean showRepresentants, boolean hasChangedColumns, IRdmProgressMonitor monitoring, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable) throws RdmException {
		List<RdmInputMainRow> rows = new ArrayList<>();
		List<RdmFilterDefinition.RdmInOperatorValue> rowIds = new ArrayList<>();
		for (IRdmRow pr : select.select(outCount, monitoring)) {
			Long id = getGpk(pr);
			Long ggid = getGgid(pr);
			RdmInputMainRow.RdmInputMainRowSource inputSource = getInputMainRowSource(pr, selectMessenger.getSourceIdColumn(), id, representantsTable);
			RdmInputMainRow row = new RdmInputMainRow(inputSource, id, ggid, getRowEditState(pr), getInputId(pr, selectMessenger.getOrderColumn()), getHcn(pr));
			for (RdmColumn c : columns) {
				// A null security filter allows every column. Columns it rejects are left out of
				// the row entirely rather than added with a null value.
				boolean allowed = securityFilter == null || securityFilter.contains(c.getName());
				if (allowed) {
					Object value = pr.getValue(selectMessenger.getAliasForColumn(c.asNaturalColumn()));
					boolean changed = false;
					if (hasChangedColumns) {
						final RdmRowEditState editState = getEditState(true, pr,
								selectMessenger.getChangedAliasForColumn(c.asNaturalColumn()));
						changed = RdmRowEditState.CHANGED.equals(editState);
					}
					row.addField(c, value, changed);
				}
			}
			for (RdmTableInput it : selectedInputTables) {
				for (RdmInputColumn c : it.getNotMappedInputColumns()) {
					IRdmTableNaturalColumn aliasForColumn = selectMessenger.getAliasForColumn(c);
					// An input column with no alias in this select is still added, with a null
					// value, so every row carries the same set of input columns.
					row.addField(c, aliasForColumn == null ? null : pr.getValue(aliasForColumn));
				}
			}
			if (addDependent && id != null) {
				// Dependents are fetched only when there is something to show beside the row
				// itself: selected input tables or representants.
				if (selectedInputTables.size() > 0 || showRepresentants) {
					long[] dependentOutCount = new long[1];
					// Only the first 50 dependents (offset 0, count 50) are attached. The full
					// number is reported separately through dependentOutCount.
					for (RdmInputMainRow dr : findInputsDependentRows(tran, id, 0, 50, session, securityFilter, filter, si, dependentOutCount, monitoring, representantsTable)) {
						row.addDependentRow(dr);
					}
					row.setDependentRowsCount(dependentOutCount[0]);
					monitoring.inc(1);
				}
			}
			// Ids are collected for every row, so tags can be fetched in one query after the loop
			// instead of one query per row.
			rowIds.add(new RdmFilterDefinition.RdmInOperatorValue(new Object[] {row.getGpk(), row.getHcn()}));
			rows.add(row);
		}
		monitoring.inc(1);
		if (addDependent) {
			MultiHashMap<HistoryRowId, String> tags = findTags(tran, rowIds);
			for (RdmInputMainRow row : rows) {
				// Rows with a null gpk or hcn get no tags, because a HistoryRowId cannot be
				// compared without both.
				if (row.getGpk() != null && row.getHcn() != null) {
					row.addTags(tags.get(new HistoryRowId(row.getGpk(), row.getHcn())));
				}
			}
		}

		return rows;
	}

	private Long getInputId(IRdmRow pr, IRdmTableNaturalColumn orderColumn) {
		return pr.getLong(orderColumn);
	}

	public List<RdmInputMainRow> findInputsMainRows(final int offset, final int count, final RdmSession session, final RdmSecurityFilter securityFilter, final RdmTableFilter filter, final RdmRowSelectionInfo si, final long[] outCount) {
		return scheduler.runSynchronously(monitoring -> findInputsMainRowsInternal(offset, count, session, securityFilter, filter, si, outCount, monitoring), session, "Select from '" + getLabel() + "'");
	}

	private long countInputsMainRowsInternal(IRdmTransaction tran, RdmSession session,
			RdmSecurityFilter securityFilter, RdmTableFilter filter, RdmRowSelectionInfo si,
			IRdmProgressMonitor monitoring) {
		// Representants are always included in the count. findInputsMainRowsInternal instead takes
		// this setting from si.
		boolean showRepresentants = true;
		RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable = getRepresentantsTable(si);
		PrepareInputsMainRowsMessenger prepareMessenger = prepareInputsMainRowsInternal(tran, 0, -1, session,
				securityFilter, filter, si, showRepresentants, monitoring, representantsTable);
		IRdmSelect select = prepareMessenger.select;

		return select.count();
	}

	private PrepareInputsMainRowsMessenger prepareInputsMainRowsInternal(IRdmTransaction tran, final int offset,
			final int count, final RdmSession session, final RdmSecurityFilter securityFilter,
			final RdmTableFilter filter, final RdmRowSelectionInfo si, boolean showRepresentants,
			IRdmProgressMonitor monitoring, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable) {
		Collection<RdmTableInput> selectedInputTables = getInputTables(si, true);
		// The id table must be filled before the select is created, because
		// createFindInputsMainRows receives it as idsTable.
		IRdmAuxiliaryGpksTableHandle idsTable = fillIdsIntoAuxTable(new RdmBulkOperationSelector(createFilter(null), securityFilter, RdmRowSelectionInfo.readOnlyEditSI(), this), tran, session, !si.isInputsEdited(), si.getDate(), false, false);
		monitoring.inc(1);
		IRdmTableSpi.RdmCreateFindInputsMainRowsMessenger selectMessenger = tableSpi.createFindInputsMainRows(selectedInputTables, tran, offset, count, session.getUsername(), si.isInputsIncrementalCompare(), si.isInputsEdited(), si.getDate(), showRepresentants, si.getComparedColumnNames(getName(), getColumnNames()), idsTable, si.getBusinessDate(), representantsTable);
		IRdmSelect select = selectMessenger.getSelect();
		RdmFilterDefinition persFilter = selectMessenger.getFilter();
		// The table filter is added to the select's filter before the select runs, so paging and
		// counting both apply to the filtered rows.
		filter.findRowsFilter(persFilter, securityFilter, session, false, si, false, createColumnProvider(select), usernameValuesProvider);
		return new PrepareInputsMainRowsMessenger(selectedInputTables, selectMessenger, select);
	}

	private Collection<String> getColumnNames() {
		Collection<String> columnNames = new ArrayList<>();
		for (RdmColumn c : columns) {
			columnNames.add(c.getName());
		}
		return columnNames;
	}

	private List<RdmInputMainRow> findInputsMainRowsInternal(final int offset, final int count,
			final RdmSession session, final RdmSecurityFilter securityFilter, final RdmTableFilter filter,
			final RdmRowSelectionInfo si, final long[] outCount, IRdmProgressMonitor monitoring) throws RdmException {
		IRdmTransaction tran = null;
		try {
			// One transaction covers the main select, the dependent-row queries and the tag query.
			// finish() runs even when one of them throws.
			tran = getPersistenceLayer().createTransaction();

			final RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable = getRepresentantsTable(si);
			PrepareInputsMainRowsMessenger prepareMessenger = prepareInputsMainRowsInternal(tran, offset, count,
					session, securityFilter, filter, si, si.getInputShowRepresentants(), monitoring, representantsTable);
			Collection<RdmTableInput> selectedInputTables = prepareMessenger.selectedInputTables;
			IRdmTableSpi.RdmCreateFindInputsMainRowsMessenger selectMessenger = prepareMessenger.selectMessenger;
			IRdmSelect select = prepareMessenger.select;

			return initFields(tran, securityFilter, outCount, selectedInputTables, selectMessenger, select, si, filter, session, true, si.getInputShowRepresentants(), false, monitoring, representantsTable);
		} finally {
			tran.finish();
		}
	}

	private RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity getRepresentantsTable(RdmRowSelectionInfo si) {
		return getRepresentantsTable(si.isInputImport());
	}

	private RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity getRepresentantsTable(boolean userImport) {
		if (userImport) {
			return physicalTable.getUserRepresentantsTable();
		}
		return physicalTable.getRepresentantsTable();
	}

	private RdmInputMainRow.RdmInputMainRowSource getInputMainRowSource(IRdmRow pr, IRdmTableNaturalColumn sourceIdColumn, Long id, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable) {
		String sourceId = pr.getString(sourceIdColumn);
		AssertUtil.assertNotNull(sourceId, "Internal error.");
		// the input representants table is named after the table's SQL name with an "r" suffix
		String inputRepresentantsTableName = physicalTable.getTable().getSqlName() + "r";
		// Order matters. The table's own name is checked first, then the representants table, then
		// the import input, then the other inputs. The first match wins, and a source id matching
		// none of them is rejected.
		if (sourceId.equals(getName())) {
			// A row sourced from this table but carrying a negative gpk is attributed to the
			// representants table, not to the table itself.
			if (id != null && id < 0) {
				return new RdmInputMainRow.RdmInputMainRowSource(inputRepresentantsTableName);
			} else {
				return new RdmInputMainRow.RdmInputMainRowSource(this);
			}
		} else if (sourceId.equals(inputRepresentantsTableName)) {
			return new RdmInputMainRow.RdmInputMainRowSource(inputRepresentantsTableName);
		} else if (importTableInput.nameEquals(sourceId)) {
			return new RdmInputMainRow.RdmInputMainRowSource(importTableInput, RdmInputRowType.IMPORT);
		}
		for (RdmTableInput it : inputTables) {
			if (it.nameEquals(sourceId)) {
				return new RdmInputMainRow.RdmInputMainRowSource(it, RdmInputRowType.INPUT);
			}
		}
		throw new IllegalStateException("Internal error.");
	}

	private long countAllHistoryRows(IRdmTransaction tran, RdmRowSelectionInfo si, RdmTableFilter filter, RdmSecurityFilter securityFilter, RdmSession session) {
		IRdmSelect select = prepareAllHistorySelect(tran, 0, -1, si, filter, securityFilter, session);
		return select.count();
	}

	private RdmRowResultSet findAllHistoryRows(IRdmTransaction tran, long[] outCount, RdmSecurityFilter securityFilter, IRdmProgressMonitor monitoring,
			IRdmSelect select) {
		List<RdmRow> rows = new ArrayList<>();
		List<RdmFilterDefinition.RdmInOperatorValue> rowIds = new ArrayList<>();
		// Tags are attached only after all rows are read, using a single findTags query over the
		// collected (gpk, hcn) pairs.
		for (IRdmRow r : select.select(outCount, monitoring)) {
			RdmRow row = createAllHistoryRow(securityFilter, r);
			rows.add(row);
			
			rowIds.add(new RdmFilterDefinition.RdmInOperatorValue(new Object[]{row.getGpk(), row.getHcn()}));
		}
		MultiHashMap<HistoryRowId, String> tags = findTags(tran, rowIds);
		for (RdmRow r : rows) {
			r.setTags(tags.get(new HistoryRowId(r.getGpk(), r.getHcn())));
		}
		return new RdmRowResultSet(rows);
	}

	private RdmRow createAllHistoryRow(RdmSecurityFilter securityFilter, IRdmRow r) {
		final RdmRowEditState getRowEditState = getRowEditState(r);
		RdmRowEditState status = getRowEditState;
		RdmRow row = new RdmRow(getGpk(r), getGgid(r), status, getUsernameFromRow(r));
		// The validity interval comes from the history table's from and to columns.
		row.setFrom(r.getDatetime(physicalTable.getHistoryTable().getFromHistoryColumn()));
		row.setTo(r.getDatetime(physicalTable.getHistoryTable().getToHistoryColumn()));
		row.setHcn(getHcn(r));
		initFields(row, r, true, null, securityFilter, null);
		return row;
	}

	private IRdmSelect prepareAllHistorySelect(IRdmTransaction tran, int offset, int count, RdmRowSelectionInfo si, RdmTableFilter filter, RdmSecurityFilter securityFilter, RdmSession session) {
		IRdmSelect select = tableSpi.createAllHistorySelect(tran, si.getTags(), si.getWithoutTags(), managerSpi, si.getAtHcn(), si.getPublishedAtHcn(), si.getBusinessDate());
		RdmFilterDefinition persFilter = select.createFilter(offset, count);
		filter.findRowsFilter(persFilter, securityFilter, session, false, si, false, createColumnProvider(select), usernameValuesProvider);
		setTags(si, persFilter, managerSpi);
		return select;
	}

	/**
	 * Returns every tag name per (gpk, hcn) pair. One history row can have several tags, hence the
	 * multi-map.
	 */
	private MultiHashMap<HistoryRowId, String> findTags(IRdmTransaction tran,
			List<RdmFilterDefinition.RdmInOperatorValue> rowIds) {
		IRdmSelect tagsSelect = tableSpi.getTags(tran, managerSpi);
		RdmFilterDefinition tagsFilter = tagsSelect.createFilter();
		RdmFilterDefinition.IRdmMultiOperator andOp = tagsFilter.createMultiOperator("and");
		RdmFilterDefinition.IRdmExpression[] inColExprs = new RdmFilterDefinition.IRdmExpression[] {tagsFilter.createColumnExpression(physicalTable.getGpkColumn()), tagsFilter.createColumnExpression(physicalTable.getHistoryTable().getHistoryConfirmNumberColumn())};
		// Matches on the pair (gpk, hcn), so tags of other history versions of the same gpk are
		// not returned.
		RdmFilterDefinition.IRdmFilterExpression idsInOperator = tagsFilter.createInOperator(inColExprs, rowIds, new RdmColumnType[] {physicalTable.getGpkColumn().getType(), physicalTable.getHistoryTable().getHistoryConfirmNumberColumn().getType()});
		andOp.addExpression(idsInOperator);
		// The tag table is shared by several tables, so rows are also restricted to this table's
		// name.
		andOp.addExpression(tagsFilter.createBinaryOperator("=", tagsFilter.createColumnExpression(managerSpi.getTagTable().getTableNameColumn()), tagsFilter.createLiteralExpression(getName(), managerSpi.getTagTable().getTableNameColumn().getType())));
		tagsFilter.setRootExpression(andOp);
		MultiHashMap<HistoryRowId, String> tags = new MultiHashMap<>();
		for (IRdmRow r : tagsSelect.select()) {
			HistoryRowId id = new HistoryRowId(getGpk(r), getHcn(r));
			tags.put(id, r.getString(managerSpi.getTagTable().getTagNameColumn()));
		}
		return tags;
	}

	private RdmRowEditState getRowEditState(IRdmRow r) {
		String strValue = r.getString(physicalTable.getEditStateColumn());
		// A missing edit state means the row is unchanged. Any other value must be an exact
		// RdmRowEditState constant name, or valueOf throws IllegalArgumentException.
		if (strValue == null) {
			return RdmRowEditState.UNCHANGED;
		} else {
			return RdmRowEditState.valueOf(strValue);
		}
	}

	private Long getHcn(IRdmRow r) {
		return r.getLong(physicalTable.getHistoryTable().getHistoryConfirmNumberColumn());
	}

	public IRdmStatements.IRdmSqlSelectBuilder createSqlSelectQuery(RdmRowSelectionInfo.RdmViewMode si, RdmInfiniteDate businessDate, boolean showDeleted, boolean showHidden, IRdmTableNaturalColumn validationColumn, Collection<IRdmTableNaturalColumn> outColumns) {
		return createSqlSelectQuery(si, businessDate, showDeleted, showHidden, validationColumn, outColumns, null);
	}

	public IRdmStatements.IRdmSqlSelectBuilder createSqlSelectQuery(RdmRowSelectionInfo.RdmViewMode si, RdmInfiniteDate businessDate, boolean showDeleted, boolean showHidden, IRdmTableNaturalColumn validationColumn, Collection<IRdmTableNaturalColumn> outColumns, RdmSecurityFilter securityFilter) {
		Collection<String> restrictiveConditions;
		if (securityFilter != null) {
			// The alias provider returns each column unchanged, so the compiled conditions refer
			// to the table's columns directly.
			restrictiveConditions = securityFilter.getCompiledRestrictiveSqlConditions(new IRdmStatements.IRdmColumnAliasProvider() {
				public IRdmTableNaturalColumn getAlias(IRdmTableNaturalColumn column) {
					return column;
				}
			});
		} else {
			// Without a security filter, no restrictive conditions are passed at all.
			restrictiveConditions = null;
		}
		return tableSpi.createFindRowsSql(RdmRowSelectionInfo.CONFIRMED.equals(si), showDeleted, showHidden, businessDate, validationColumn, outColumns, restrictiveConditions);
	}

	private Long countRowsInternal(IRdmTransaction tran, RdmTableFilter filter, boolean confirmedOnly, RdmSecurityFilter securityFilter, RdmSession session, RdmRowSelectionInfo si, IRdmCart.IRdmCartIdsProvider cartIdsProvider) {
		IRdmSelect select = prepareEditOrConfirmedRowsSelect(tran, 0, -1, filter, confirmedOnly, securityFilter, session, si, cartIdsProvider);
		// A missing select yields null rather than 0.
		if (select == null) {
			return null;
		}
		return select.count();
	}

	public RdmTableRowSerializator createPrimaryKeySerializer(IRdmTransaction tran, RdmRowSelectionInfo si, RdmSerializerType serializerType, SerializerFormat format) {
		return createPrimaryKeySerializer(tran, si, serializerType, false, format);
	}

	public RdmTableRowSerializator createPrimaryKeySerializer(IRdmTransaction tran, RdmRowSelectionInfo si, RdmSerializerType serializerType, boolean computeValues, SerializerFormat format) {
		RdmUniqueKey pk = getPrimaryKey();
		// A table without a primary key has no key serializer, and callers receive null.
		if (pk == null) {
			return null;
		}
		return pk.createKeySerializator(tran, si, serializerType, computeValues, format);
	}
	

	private RdmRowResultSet findRowsInternal(IRdmTransaction tran, RdmTableFilter filter, boolean confirmedOnly, long[] outCount, RdmSecurityFilter securityFilter, IRdmProgressMonitor monitoring, IRdmSelect select, RdmSession session, RdmRowSelectionInfo si) {
		RdmTableRowSerializator primaryKeySerializer = createPrimaryKeySerializer(tran, si, RdmSerializerType.TXT, null);
		// A missing select produces the result set built from the boolean constructor rather than
		// an empty row list.
		if (select == null) {
			return new RdmRowResultSet(true);
		}
		List<RdmRow> rows = new ArrayList<>();
		for (IRdmRow pr : select.select(outCount, monitoring)) {
			RdmRow r = createRow(confirmedOnly, securityFilter, select, primaryKeySerializer, pr);
			rows.add(r);
		}
		return new RdmRowResultSet(rows);
	}

	private RdmRow createRow(boolean confirmedOnly, RdmSecurityFilter securityFilter, IRdmSelect select, RdmTableRowSerializator primaryKeySerializer, IRdmRow pr) {
		RdmRowEditState editState = getEditState(!confirmedOnly, pr, physicalTable.getEditStateColumn());
		String stateString = getWorkflowStateName(pr);
		RdmWorkflowState state = getWorkflowState(pr);
		Long id = getGpk(pr);
		Long gid = getGgid(pr);
		// Confirmed-only rows are treated as valid without reading the validity value from the
		// select.
		boolean valid = confirmedOnly || getValid(pr, select);
		RdmRow r = new RdmRow(id, gid, editState, getUsernameFromRow(pr), state, stateString, valid);
		initFields(r, pr, !confirmedOnly, null, securityFilter, primaryKeySerializer);
		return r;
	}
	
}
