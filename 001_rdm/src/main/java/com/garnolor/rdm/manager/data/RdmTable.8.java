package com.garnolor.rdm.manager.data;
import com.garnolor.dqc.commons.util.CaseInsensitiveSet;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.RdmNullMonitoring;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.dblayer.persistence.physical.RdmPhysicalTable;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.IRdmLockStrategy;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.config.RdmWorkflowEditActionTypeConfig;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationships;
import com.garnolor.rdm.manager.data.relationships.RdmMNRelationship;
import com.garnolor.rdm.manager.data.validations.IRdmRowValidator;
import com.garnolor.rdm.manager.data.validations.IRdmValidationContext;
import com.garnolor.rdm.manager.data.validations.RdmTableValidationsStorage;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultBean;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultContainer;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultRowsContainer;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultTablesRowsContainer;
import com.garnolor.rdm.manager.data.workflow.IRdmTableRowHistoryChangesProvider;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowAllTablesSession;
import com.garnolor.rdm.manager.persistence.IRdmPersistenceFactory;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.model.alterer.setup.EntityAlterConfig;
import com.garnolor.rdm.utils.RdmBatch;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Table/view metadata class. Provides methods for CRUD on rows etc.
 * <p>
 * Call {@link #initAfterAllTablesHaveColumns(Rdm1NRelationships, Rdm1NRelationships, List)} after it have all {@link #getColumns() columns}.
 *
 */
public class RdmTable extends RdmEntity {
	private final IRdmServerMessages<RdmMessageTO> serverMessages;

	private IRdmTableSpi tableSpi;
	private RdmColumn[] columns;
	private final List<RdmUniqueKey> uniqueKeys = new ArrayList<RdmUniqueKey>();

	private List<Rdm1NRelationship> selfRelationships = new ArrayList<>();
	private Rdm1NRelationships child1NRelationships;
	private Rdm1NRelationships parent1NRelationships;
	private Collection<RdmMNRelationship> parentMNRelationships;

	private final RdmPhysicalDescriptionsForEntity physicalTable;

	private RdmTableValidator tableValidator;

	private RdmTableFilter defaultOrder;
	private RdmTableFilter.IRdmDataColumnProvider columnProviderInstance;
	private final IRdmPersistenceFactory persistenceFactory;
	private RdmBusinessDates businessDates;

	private IRdmEntityBase<?>[] relatedEntities;

	private RdmTableValidationsStorage validationsStorage;

	private IRdmSqlBuilder createStatementUpdate(List<IRdmTableNaturalColumn> systemNaturalColumns, IRdmTransaction tran) {
		final IRdmSqlBuilder b = tran.createSqlBuilder();
		b.append("update ").append(physicalTable.getEditTable()).append(" set ");
		boolean first = true;
		for (final IRdmTableNaturalColumn c : systemNaturalColumns) {
			if (first) {
				first = false;
			} else {
				b.append(",");
			}
			b.append(c).append(" = ?");
		}
		b.append(" where ").append(physicalTable.getGpkColumn()).append(" = ?");
		return b;
	}

	/**
	 * Template form with exactly four parameters, bound in this order: workflow state, expiry
	 * date, statements, primary key.
	 */
	private IRdmSqlBuilder createStatementUpdate(IRdmTransaction tran) {
		final IRdmSqlBuilder b = tran.createSqlBuilder(physicalTable.getEditTable());
		return b.at("update $editTable$ set $workflowStateColumn$ = ?,$expiryDateColumn$ = ?,$statementsColumn$ = ? where $pk$ = ?");
	}

	/**
	 * Exact, case-sensitive name match by linear scan. Returns null when no column matches. Needs
	 * initColumns to have run first.
	 */
	@Override
	public RdmColumn getColumn(String name) {
		for (final RdmColumn c : columns) {
			if (c.getName().equals(name)) {
				return c;
			}
		}

		return null;
	}

	/**
	 * Returns the first column that is the basic column for the given natural column, or null when
	 * none is.
	 */
	public RdmColumn getColumn(IRdmTableNaturalColumn naturalColumn) {
		for (final RdmColumn c : columns) {
			if (c.isBasicColumn(naturalColumn)) {
				return c;
			}
		}

		return null;
	}

	/**
	 * Check columns name against system column names.
	 *
	 * @param reporter                server message reporter
	 */
	private void checkSystemColumnsConflict(ISimpleServerMessageReporter reporter) {
		final Collection<String> names = new ArrayList<>();
		for (final RdmColumn col : columns) {
			names.add(col.getName());
		}
		checkSystemColumnsConflict(reporter, names, getLabel());
	}

	/**
	 * Check columns name against system column names.
	 *
	 * @param reporter       server message reporter
	 * @param names list of column names
	 * @param entityLabel label of entity the columns belons to
	 */
	public void checkSystemColumnsConflict(ISimpleServerMessageReporter reporter, Collection<String> names,
	                                       String entityLabel) {
		// Case-insensitive, so a user column "GPK" still conflicts with a system column "gpk".
		// Every conflicting name gets its own error, and the method never throws.
		final Collection<String> system = new CaseInsensitiveSet();
		system.add(physicalTable.getEditStateColumn().getName());
		system.add(physicalTable.getWorkflowStateColumn().getName());
		system.add(physicalTable.getUsernameColumn().getName());
		system.add(physicalTable.getGpkColumn().getName());

		for (final String name : names) {
			if (system.contains(name)) {
				reporter.error("Column name '" + name + "' in table/view definitinon '" + entityLabel
						+ "' conflicts with system column name, please rename it.");
			}
		}

	}

	/**
	 * Must run before initAfterAllTablesHaveColumns, addUniqueKey and any getColumn call, since
	 * all of them iterate the columns array.
	 */
	public void initColumns(RdmColumn[] columns, RdmTableFilter defaultOrderFilter) {
		this.columns = columns;
		this.defaultOrder = defaultOrderFilter;
	}

	/**
	 * The order of steps matters. tableSpi must exist before business dates, validation storage
	 * and unique keys are set up. businessDates must be set before the unique keys are initialised
	 * because each key receives it, possibly as null. Keys added after this call are never
	 * initialised. A second call appends the self relationships again.
	 */
	public void initAfterAllTablesHaveColumns(Rdm1NRelationships child1NRels, Rdm1NRelationships parent1NRels,
	                                          List<RdmMNRelationship> parentMnRels) {
		child1NRelationships = child1NRels;
		parent1NRelationships = parent1NRels;
		parentMNRelationships = parentMnRels;

		tableSpi = persistenceFactory.createTableSpi(physicalTable);
		if (tableSpi.getBusinessDatesSpi() != null) {
			businessDates = new RdmBusinessDates(getColumn(physicalTable.getBusinessFromColumn()), getColumn(physicalTable
					.getBusinessToColumn()), tableSpi, serverMessages);
		} else {
			businessDates = null;
		}

		validationsStorage = new RdmTableValidationsStorage(tableSpi, columns, getName());

		for (final RdmUniqueKey k : uniqueKeys) {
			k.init(persistenceFactory.createUniqueKeySpi(physicalTable), businessDates);
		}

		for (final RdmColumn c : columns) {
			final Rdm1NRelationship r = c.getRelationship();
			if (r != null) {
				// A relationship counts as self-referencing only when its parent table name equals
				// this table's name exactly, including case.
				if (getName().equals(r.getParentTableName())) {
					selfRelationships.add(r);
				}
			}
		}

		columnProviderInstance = createColumnProvider();
	}

	public void initRelatedEntities(IRdmEntityBase<?>[] relatedEntities) {
		this.relatedEntities = relatedEntities;
	}

	/**
	 * The lambda throws IllegalStateException for anything that is not an RdmTable. Otherwise it
	 * locks whatever getLockedObjectsForEdit returns.
	 */
	public static IRdmLockStrategy getEditLockStrategy() {
		return o -> {
			if (!(o instanceof RdmTable)) {
				throw new IllegalStateException("Internal error.");
			}

			return ((RdmTable) o).getLockedObjectsForEdit();
		};
	}

	/**
	 * Locks only the table itself, under the same RdmTable-only rule as the edit strategy.
	 */
	public static IRdmLockStrategy getSimpleLockStrategy() {
		return o -> {
			if (!(o instanceof RdmTable)) {
				throw new IllegalStateException("Internal error.");
			}

			return Collections.singleton(o);
		};
	}

	@Override
	public RdmColumn[] getColumns() {
		return columns;
	}

	/**
	 * Uses tableSpi, so it is valid only after initAfterAllTablesHaveColumns. SPI tables are added
	 * as defaults, the import table's SQL tables under "import" and every input's SQL tables under
	 * "input". A null import input, input list or per-input table list is skipped.
	 */
	public EntityAlterConfig<RdmColumnType> getAlterableTables() {
		final EntityAlterConfig<RdmColumnType> config = new EntityAlterConfig<>(getName());

		for (final RdmPhysicalTable pti : tableSpi.getSqlStructures()) {
			config.addDefaultTableInfo(pti.getPhysicalDbTableInfo(getPersistenceLayer()));
		}

		if (importTableInput != null) {
			for (final RdmPhysicalTable pti : importTableInput.getSqlTables()) {
				config.addTableInfo("import", pti.getPhysicalDbTableInfo(getPersistenceLayer()));
			}
		}

		if (inputTables != null) {
			for (final RdmTableInput input : inputTables) {
				final List<RdmPhysicalTable> inTables = input.getSqlTables();
				if (inTables != null) {
					for (final RdmPhysicalTable info : input.getSqlTables()) {
						config.addTableInfo("input", info.getPhysicalDbTableInfo(getPersistenceLayer()));
					}
				}
			}
		}
		return config;
	}

	/**
	 * Creates auxiliary tables for many to many realtionship
	 *
	 * @param reporter reporter for messages
	 */
	public void createAuxiliarySqlTables(ISimpleServerMessageReporter reporter) {
		runForAllMNRelationships(RdmMNRelationship::createMNAuxTable);
	}

	/**
	 * Add unique key definition to object model.
	 * <p>
	 * There can be only one primary key, which is recorded also in validation columns.
	 *
	 * @param keyColumnNames column names of unique key
	 * @param keyName unique key name
	 * @param primary primary unique key?
	 */
	public void addUniqueKey(List<String> keyColumnNames, String keyName, boolean primary) {
		final List<RdmColumn> keyColumns = new ArrayList<>();
		for (final String keyColumnName : keyColumnNames) {
			final RdmColumn keyColumn = getColumn(keyColumnName);
			assert keyColumn != null;
			keyColumns.add(keyColumn);
		}
		final RdmUniqueKey key = new RdmUniqueKey(keyColumns, keyName, physicalTable);
		uniqueKeys.add(key);
		if (primary) {
			primaryKey = key;
		}
	}

	private RdmUniqueKey primaryKey = null;
	private List<RdmTableInput> inputTables;
	private RdmTableInput importTableInput;

	public RdmUniqueKey getPrimaryKey() {
		return primaryKey;
	}

	private boolean existsInKey(RdmColumn column) {
		for (final RdmUniqueKey key : uniqueKeys) {
			if (key.containsColumn(column)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Read-only view over the live list, so later additions show through.
	 */
	public List<Rdm1NRelationship> getSelfRelationships() {
		return Collections.unmodifiableList(selfRelationships);
	}

	public void setValidations(IRdmTransaction tran, Long id, String type, String name, String messages) {
		tableSpi.setValidations(tran, id, type, name, messages, false, true);
	}

	public List<RdmValidationResultContainer> getValidationProblems(int offset, int count, long[] total,
	                                                                final RdmSecurityFilter securityFilter,
	                                                                final RdmSession session) {
		// Runs on the scheduler and blocks until done. The total array is handed to the id select,
		// so it reflects the id query and not the number of containers returned.
		return scheduler.runSynchronously(monitore -> getValidationProblemsInternal(offset, count, total,
				securityFilter, session), session, "Get validation problems for '"
				+ getLabel() + "'.");
	}

	private List<RdmValidationResultContainer> getValidationProblemsInternal(int offset, int count, long[] total,
	                                                                         final RdmSecurityFilter securityFilter,
	                                                                         final RdmSession session) {
		IRdmTransaction tran = null;
		try {
			tran = getPersistenceLayer().createTransaction();
			// Two phases. First a page of gpks, then the validation rows for just those gpks.
			final IRdmSelect selectIds = createValidationProblemsIdsSelect(offset, count, securityFilter, session, tran);
			List<Long> ids = new ArrayList<Long>();

			for (final IRdmRow r : selectIds.select(total, new RdmNullMonitoring())) {
				ids.add(getGpk(r));
			}

			// An empty page returns at once, which also avoids building an "or" filter with no
			// terms.
			if (ids.size() == 0) {
				return new ArrayList<>();
			}
			final IRdmSelect selectValidations = tran.createSelect(createGetValidationProblems(ids, tran), new IRdmTableNaturalColumn[]
							{
									physicalTable.getValidationTable().getPrimaryKeyColumn(),
									physicalTable.getValidationTable().getValidationResultColumn()
							},
					null);
			final RdmFilterDefinition filter = selectValidations.createFilter();
			// The id restriction is an OR of "pk = id" terms, one per id on the page. For a page
			// of 50 ids that is 50 equality terms.
			final RdmFilterDefinition.IRdmMultiOperator inCond = filter.createMultiOperator("or");

			for (final Long id : ids) {
				inCond.addExpression(filter.createBinaryOperator("=",
						filter.createColumnExpression(physicalTable.getValidationTable().getPrimaryKeyColumn()),
						filter.createLiteralExpression(id, physicalTable.getValidationTable().getPrimaryKeyColumn().getType())));
			}
			filter.setRootExpression(inCond);
			// A row can have several validation results, so the strings are grouped per gpk and
			// deserialized together.
			final MultiHashMap<Long, String> id2validationStrings = new MultiHashMap<>();
			for (final IRdmRow r : selectValidations.select()) {
				final String validationResultColumnValue = getValidationResultColumnValue(r);
				id2validationStrings.put(getGpk(r), validationResultColumnValue);
			}

			final List<RdmValidationResultContainer> validations = new ArrayList<>();
			for (final Long id : id2validationStrings.keySet()) {
				final List<String> validationStrings = id2validationStrings.get(id);
				final RdmValidationResultContainer c = new RdmValidationResultContainer(RdmValidationResultBean.deserialize(id, validationStrings
						.toArray(new String[0])), id);
				validations.add(c);
			}
			return validations;
		} finally {
			if (tran != null) {
				tran.finish();
			}
		}

	}

	private IRdmSelect createValidationProblemsIdsSelect(int offset, int count, final RdmSecurityFilter securityFilter, final RdmSession session, IRdmTransaction tran) {

		IRdmSelect selectIds;
		RdmFilterDefinition filter;
		// When security restricts rows, ids come from the row data with VALID = 0, ANDed with the
		// security conditions applied in SQL. Otherwise they are the distinct gpks of the
		// validation table.
		if (securityFilter.restrictsRows()) {
			selectIds = tableSpi.createFindRowsSelect(false, true, tran, null, null);
			filter = selectIds.createFilter(offset, count);
			final IRdmTableNaturalColumn validationColumn = selectIds.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.VALID);
			final RdmFilterDefinition.IRdmMultiOperator andOp = filter.createMultiOperator("and");
			andOp.addExpression(filter.createBinaryOperator("=", filter.createColumnExpression(validationColumn),
					filter.createLiteralExpression(Integer.valueOf(0), validationColumn.getType())));// EQUALS

			//apply security to database
			RdmTableFilter.securityFilter(getDataColumnProvider(), filter, securityFilter, session, true, andOp, this);
			filter.setRootExpression(andOp);
		} else {
			final IRdmSqlBuilder b = tran.createSqlBuilder(physicalTable.getValidationTable());
			selectIds = tran.createSelect(
					b.at("select distinct $pk$ as $pk$ from $validationTable$"),
					new IRdmTableNaturalColumn[]
							{
									physicalTable.getValidationTable().getPrimaryKeyColumn()
							},
					null);

			filter = selectIds.createFilter(offset, count);
		}

		// Both branches are ordered by validation-table pk ascending, so offset/count paging is
		// stable between calls.
		filter.addColumnOrderBy(physicalTable.getValidationTable().getPrimaryKeyColumn(), true);
		return selectIds;
	}

	public boolean hasValidationProblems(final RdmSecurityFilter securityFilter, final RdmSession session) {
		IRdmTransaction tran = null;
		try {
			tran = getPersistenceLayer().createTransaction();
			final IRdmSelect selectIds = createValidationProblemsIdsSelect(0,-1, securityFilter, session, tran);
			return selectIds.count() > 0;
		} finally {
			if (tran != null) {
				tran.finish();
			}
		}
	}

	private IRdmSqlBuilder createGetValidationProblems(List<Long> ids, IRdmTransaction tran) {
		final IRdmSqlBuilder b = tran.createSqlBuilder();
		b.append("select ").append(physicalTable.getGpkColumn()).append(",")
				.append(physicalTable.getValidationTable().getValidationResultColumn()).append(" from ")
				.append(physicalTable.getValidationTable());
		return b;
	}

	public void validateEditedData() {
		// Commits only if validation finishes. A finish failure after success becomes
		// RdmSqlException. After an earlier failure it is swallowed, so the original exception
		// propagates.
		boolean commit = false;
		final IRdmTransaction tran = getPersistenceLayer().createTransaction();
		try {
			validateEditedData(tran);
			commit = true;
		} finally {
			if (tran != null) {
				try {
					tran.finish(commit);
				} catch (final Throwable t) {
					if (commit) {
						throw new RdmSqlException(t);
					}
				}
			}
		}
	}

	private void validateEditedData(IRdmTransaction tran) {
		// All stored validations are cleared first, because each step below only adds its own
		// results. Clearing later would erase them.
		clearValidationsByGpks(tran, null, null, null).execute();
		tableValidator.validateAllRowsBusinessDatesAndStore(tran, false);
		tableValidator.validateAllEditedUniqueKeysAndStore(tran);
		tableValidator.validateAllChildrenOfAllParentRowsAndStore(tran);
		tableValidator.validateThisAsChildAndStore(tran, null);
		tableValidator.validateChildrenForParentRowsMNRowsAndStore(tran,
				null, null, null);
		tableValidator.validateChildrenMNRowsAndStore(tran, null, null, null);
		tableValidator.runRelateValidationsAndStore(null, null, tran, RdmRowSelectionInfo.RdmViewMode.EDIT, RdmWorkflowEditActionTypeConfig.ALL);
		validateAllRowsAndStore(tran, null);
	}

	/**
	 * Returns a message when any history row has a confirm number above its "to" confirm number,
	 * or null when the history is consistent.
	 */
	public String validateHistoryData(IRdmTransaction tran) {
		final IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider variablesProvider = new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", physicalTable.getHistoryTable()});
		final IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder(variablesProvider);
		final IRdmTableNaturalColumn countColumn = b.registerColumn(b.generateNonExistingColumns(new Object[]{"c", RdmColumnType.LONG_INTEGER})[0]);
		b.at("select count(*) as $c$ from $historyTable$ h where $historyConfirmNumberColumn$ > $toHistoryConfirmNumberColumn$");
		variablesProvider.add("c", countColumn);

		// count(*) always yields exactly one row, so get(0) is safe to take.
		if (((IRdmRow)tran.createSelect(b).select().get(0)).getLong(countColumn) > 0) {
			return "Some rows in history table has \"to history confirm number column\" value greater than "
					+ "\"history confirm number\". Run patch.";
		} else {
			return null;
		}

	}

	public RdmValidationResultTablesRowsContainer validatePublishedRows(IRdmTransaction tran, RdmConfirmChanges ch,
																		final IRdmValidationContext validationContext) {

		final RdmValidationResultTablesRowsContainer validateResults = new RdmValidationResultTablesRowsContainer();
		tableValidator.validateConfirmedReferentialIntegrity(tran, ch, validateResults, validationContext);
		final RdmValidationResultRowsContainer thisTableResults = validateResults.getRowsValidations(getName());
		validateAllRows(tran, thisTableResults, true, RdmRowSelectionInfo.RdmViewMode.CONFIRMED, validationContext, ch);
		return validateResults;
	}

	private void validateAllRowsAndStore(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable) {
		// Load all rows, confirmed only or edited only? What about edit/del dependent confirmed rows?
		final IRdmSelect select = tableSpi.createFindRowsSelect(false, true, tran, idsTable);
		IRdmSelect.IRdmResultSet res = null;
		try {
			res = select.selectBig();

			final RdmBatch<IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider>> batch = createValidationStoringBatch(tran,
					idsTable != null);

			IRdmRow r;
			while ((r = res.next()) != null) {
				final Long id = getGpk(r);
				batch.add(new IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider>(id, new RdmNaturalColumnsValuesContainer(r.getValues())));
			}
			// Flushes the last partial batch. Without it, rows after the last full batch would not
			// be validated.
			batch.finish();

		} finally {
			if (res != null) {
				res.close();
			}
		}
	}

	private void validateAllRows(IRdmTransaction tran,
	                             RdmValidationResultRowsContainer thisTableResults,
	                             boolean confirmedOnly, RdmRowSelectionInfo.RdmViewMode mode,
	                             final IRdmValidationContext validationContext,
	                             RdmConfirmChanges changes) {
		// Load all rows, confirmed only of edited
		final IRdmSelect select = tableSpi.createFindRowsSelect(confirmedOnly, true, tran, null, changes != null ? changes.getIdsTable() : null);
		IRdmSelect.IRdmResultSet res = null;
		try {
			res = select.selectBig();
			final RdmBatch<IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider>> batch = createValidationBatch(tran, thisTableResults, mode);
			IRdmRow r;
			while ((r = res.next()) != null) {
				final Long id = getGpk(r);
				batch.add(new IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider>(id, new RdmNaturalColumnsValuesContainer(r
						.getValues())));
			}

			// Flushes the remaining rows into thisTableResults.
			batch.finish();
		} finally {
			if (res != null) {
				res.close();
			}
		}
	}

	private RdmBatch<IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider>> createValidationBatch(IRdmTransaction tran,
	                                                                                     final RdmValidationResultRowsContainer thisTableResults, RdmRowSelectionInfo.RdmViewMode mode) {
		final RdmTableValidator.RdmRowBatchSession session = tableValidator.createValidatorBatchSession(tran, mode);
		// Each batch is validated in one session created for the given view mode, and every row's
		// result is merged into thisTableResults.
		return new RdmBatch<IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider>>(items -> {
			for (final IRdmRowValidator.RdmRowData<RdmValidationResultContainer> validateContainerResult : session
					.validateRowBatch(items)) {
				thisTableResults.merge(validateContainerResult.getData());
			}
		});
	}

	@Override
	public String toString() {
		return getName();
	}

	public void sendPublishEmails(RdmConfirmChanges ch, IRdmTableRowHistoryChangesProvider changesProvider,
								  IRdmWorkflowAllTablesSession workflowSession,
								  final RdmSession userSession,
								  Long hcn) throws RdmException {
		// One publish-email call per confirmed change, each carrying that change's gpk and state
		// and the same confirm number hcn.
		for (final RdmConfirmChanges.RdmConfirmChange c : ch.getChanges()) {
			workflowSession.sendPublishEmails(getName(), c.getGpk(), c.getState(), changesProvider, userSession, hcn);
		}
	}

}
