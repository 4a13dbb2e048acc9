package com.garnolor.rdm.manager.data;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor;
import com.garnolor.mdm.be.shared.sql.RdmNullMonitoring;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.communication.IRdmTableDataWriter;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.commons.types.RdmEditedState;
import com.garnolor.rdm.commons.types.RdmMoveToEditActionType;
import com.garnolor.rdm.commons.types.RdmStepColumnType;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.export.IExportResultSet;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.config.IRdmRecordEnricherConfig;
import com.garnolor.rdm.manager.data.export.RdmExportColumn;
import com.garnolor.rdm.manager.data.inputs.IRdmGrouper;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationships;
import com.garnolor.rdm.manager.data.results.RdmImportResult;
import com.garnolor.rdm.manager.data.results.RdmTablesImportResult;
import com.garnolor.rdm.manager.data.setserializer.IRdmSynchronizeDataProvider;
import com.garnolor.rdm.manager.data.setserializer.RdmCsvSynchronizeDataProvider;
import com.garnolor.rdm.manager.data.setserializer.RdmSynchronizeException;
import com.garnolor.rdm.manager.data.validations.IRdmRowValidator;
import com.garnolor.rdm.manager.data.workflow.IRdmTableRowChangesProvider;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowAllTablesEngine;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowAllTablesSession;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.utils.RdmBatch;
import com.garnolor.rdm.utils.RdmUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class RdmTable extends RdmEntity {

	/**
	 * Holds a row's edit state together with its statements text, expiry date, column values and
	 * username.
	 */
	public static class StateMessenger {
		public final RdmRowEditState rowStatus;
		public final String statementsString;
		private final Date expiryDate;
		private final IRdmNaturalColumnsValuesProvider col2Values;
		private final String username;

		public StateMessenger(RdmRowEditState rowStatus, String statementsString, Date expiryDate, IRdmNaturalColumnsValuesProvider col2Values, String username) {
			this.rowStatus = rowStatus;
			this.statementsString = statementsString;
			this.expiryDate = expiryDate;
			// Keeps a new RdmNaturalColumnsValuesContainer built from the argument, not the
			// argument itself.
			this.col2Values = new RdmNaturalColumnsValuesContainer(col2Values);
			this.username = username;
		}

		public Date getExpiryDate() {
			return expiryDate;
		}

		public IRdmNaturalColumnsValuesProvider getCol2Values() {
			return col2Values;
		}
		public String getUsername(){
			return username;
		}
	}

	/**
	 * Null means the table has no enrichment, as reported by hasEnrichment.
	 */
	private IRdmRecordEnricherConfig.IRdmEnricher enricher = null;
	private final RdmLockManager.RdmLocalLockManager<RdmTable> lockManager;
	private final IRdmServerMessages<RdmMessageTO> serverMessages;
	private final UsernameValuesProvider usernameValuesProvider;
	private IRdmWorkflowAllTablesEngine workflowEngine;
	private IRdmTableSpi tableSpi;
	private RdmColumn[] columns;
	private Rdm1NRelationships parent1NRelationships;
	private final RdmPhysicalDescriptionsForEntity physicalTable;
	private RdmTableValidator tableValidator;

	private RdmTableInput importTableInput;

	public RdmImportResult importSyncData(final IRdmTransaction tran, 
			final RdmStepCommunicationReader.RdmStepCommunicationIterator data, 
			final RdmSession session, 
			final RdmSecurityFilter securityFilter, 
			final IRdmProgressMonitor monitoring, 
			final RdmEditedState[] mergeEditStates, 
			final RdmMoveToEditActionType moveToEditActionType, 
			final RdmInfiniteDate businessDate, 
			final IRdmAuxiliaryGpksTableHandle outImportedIdsTable, 
			final Date now, 
			final IRdmTableRowChangesProvider changesProvider,
			final IRdmWorkflowAllTablesSession allWorkflowSession,
			final boolean incremental) throws RdmException {

		// Groups only the import input table into the user representants table, filtered by the
		// business date.
		final IRdmGrouper grouper = createUniqueKeyGrouper(securityFilter, Collections.singleton(importTableInput), 
				physicalTable.getUserRepresentantsTable(), true, null, businessDate);

		return importDataInternal(tran, data, 
				session, securityFilter, monitoring, 
				grouper, mergeEditStates, moveToEditActionType, businessDate == null ? null : businessDate.getDate(),
						outImportedIdsTable, changesProvider, now, allWorkflowSession, incremental);

	}

	public RdmImportResult importSyncData(
			final RdmStepCommunicationReader.RdmStepCommunicationIterator data, 
			final RdmSession session, 
			final Collection<String> columnNames,
			final RdmSecurityFilter securityFilter, 
			final RdmEditedState[] mergeEditStates, 
			final RdmMoveToEditActionType moveToEditActionType, 
			final RdmInfiniteDate businessDate,
			final boolean incremental)   {
		return getPersistenceLayer().createTransaction().run(tran -> {

			return scheduler.runSynchronously(monitoring -> {
				// The auxiliary table comes from the pool on this transaction and collects the ids
				// of the imported rows.
				final IRdmAuxiliaryGpksTableHandle importedRowsAuxTable = idsAuxiliaryTablesPool.getTable(tran);
				// Taken once, so every row handled by this import shares the same timestamp.
				final Date now = new Date();
				return importSyncData(tran, data, session, securityFilter, monitoring, 
						mergeEditStates, moveToEditActionType, businessDate, importedRowsAuxTable, now, null, null, incremental);
			}, session, "Import of '" + getLabel() + "'");
		});
	}

	public RdmImportResult importData(final RdmStepCommunicationReader.RdmStepCommunicationIterator data, final RdmSession session, final List<String> columnNames,
			final RdmSecurityFilter securityFilter, final Runnable finishHook) {

		RdmOperationsScheduler.IRdmOperation<RdmImportResult> operation = handler -> {
			try {
				RdmImportResult result = importDataInternal(data, session, columnNames, securityFilter, handler.getMonitoring());
				handler.registerResult(result);
			} finally {
				// Runs whether the import succeeded or threw, so callers can always release
				// whatever they hold.
				finishHook.run();
			}
		};
		RdmOperationsScheduler.RdmOperationHandler<RdmImportResult> registerOperation = scheduler.registerOperation(operation, session,
				"Gui import of '" + getLabel() + "'", new RdmImportResult());
		// Blocks until the operation finishes. The next call returns the registered result or
		// rethrows the failure.
		registerOperation.runAndWait();
		return registerOperation.getResultOrThrowException();
	}

	/**
	 * Collects every column that is hidden by the security filter or absent from the imported
	 * header. Example: columns A, B and C, filter allows A and B, header [A]: the result is [B,
	 * C].
	 */
	private String[] getComplementColumnNames(final RdmSecurityFilter securityFilter, final String[] columnNames) {
		List<String> complementColumnNames = new ArrayList<>();
		for (RdmColumn c : columns) {
			if (!securityFilter.contains(c.getName()) || !RdmUtil.contains(columnNames, c.getName(), String.class)) {
				complementColumnNames.add(c.getName());
			}
		}
		return complementColumnNames.toArray(new String[0]);
	}

	private RdmImportResult importDataInternal(
			final IRdmTransaction tran,
			final RdmStepCommunicationReader.RdmStepCommunicationIterator data, 
			final RdmSession session,
			final RdmSecurityFilter securityFilter,
			final IRdmProgressMonitor monitoring,
			final IRdmGrouper grouper,
			final RdmEditedState[] mergeEditStates, 
			final RdmMoveToEditActionType moveToEditActionType, 
			final Date businessDate, 
			final IRdmAuxiliaryGpksTableHandle outImportedIdsTable, 
			final IRdmTableRowChangesProvider changesProvider, 
			final Date now, 
			final IRdmWorkflowAllTablesSession allWorkflowSession, final boolean incremental)
					throws RdmException {
		try {
			final RdmImportResult result = new RdmImportResult();

			final RdmDefaultColumnValues defaultValues = createDefaultValues(businessDate, session, securityFilter);

			final RdmTablesImportResult.RdmTableImportResult importData = getInputImportTable().importData(data, session, securityFilter, getBestUniqueKey(securityFilter), tableSpi, tran,
					monitoring.createSubProgress("Import data into import table."), defaultValues);
			result.merge(importData);

			// Representants from earlier runs are removed before grouping, so the grouper starts
			// from an empty representants table.
			deleteRepresentantsInternal(null, tran, physicalTable.getUserRepresentantsTable(), session);

			// grouping failed: drop this user's representants and create them anew
			if (!grouper.group(tran, incremental, session, serverMessages)) {
				// The delete is limited to the current session's username, so representants owned
				// by other users stay in place.
				IRdmExecute deleteExecute = tran.createExecute(tran.createSqlBuilder(physicalTable.getUserRepresentantsTable())
						.at("delete from $representantsTable$ where $usernameColumn$ = ? "));
				deleteExecute.setValue(1, session.getUsername(), physicalTable.getUserRepresentantsTable().getUsernameColumn().getType());
				deleteExecute.execute();
				grouper.createRepresentants(tran, true, session.getUsername(), serverMessages);
			}

			boolean moveToPublishAndSendNotifications = false;
			switch (moveToEditActionType) {
				case CONFIRM:
				case MOVE_TO_CONFIRM:
					// Publishing directly happens only for CONFIRM or MOVE_TO_CONFIRM, and only
					// when the workflow engine is a dummy or no workflow session was given. The
					// convenience importSyncData passes a null session, so confirming imports
					// there always take this path.
					moveToPublishAndSendNotifications = workflowEngine.isDummy() || allWorkflowSession == null;
					break;
				default:
					break;
			}

			mergeFromRepresentantsInternal(session, securityFilter, getComplementColumnNames(securityFilter, data.getHeader()), monitoring,
					tran, moveToPublishAndSendNotifications, mergeEditStates, businessDate, outImportedIdsTable,
					physicalTable.getUserRepresentantsTable(), !RdmMoveToEditActionType.CONFIRM.equals(moveToEditActionType));

			switch (moveToEditActionType) {
				case CONFIRM:
				case MOVE_TO_CONFIRM:
					// Waiting for confirmation is the alternative to direct publishing. It runs
					// only when a real workflow engine and a workflow session are both present.
					if (!moveToPublishAndSendNotifications) {
						moveToWaitingForConfirm(changesProvider, session, tran, outImportedIdsTable, now, allWorkflowSession, monitoring);
					}
					break;
				default:
					break;
			}

			return result;
		} catch (IOException e) {
			// IO failures during import are reported as SQL exceptions.
			throw new RdmSqlException(e);
		}

	}

	private RdmImportResult importDataInternal(
			final RdmStepCommunicationReader.RdmStepCommunicationIterator data, 
			final RdmSession session, 
			final List<String> columnNames,
			final RdmSecurityFilter securityFilter, 
			final IRdmProgressMonitor monitoring) throws RdmException {
		// An empty column selection returns a message result before any lock is taken or
		// transaction is opened.
		if (columnNames.size() == 0) {
			return new RdmImportResult("No columns selected.");
		}
		return lockManager.run(() -> {
			final RdmImportResult r = new RdmImportResult();
			// Set only after the import returns, so finish(commit) rolls back whenever the import
			// threw, including on exceptions not caught below.
			boolean commit = false;
			final IRdmTransaction tran = getPersistenceLayer().createTransaction();
			try {
				RdmImportResult result = importDataInternal(tran, data, 
						session, securityFilter, monitoring,
						createUniqueKeyGrouper(securityFilter, Collections.singletonList(importTableInput), 
								physicalTable.getUserRepresentantsTable(), true, null, null), 
						RdmEditedState.values(), RdmMoveToEditActionType.EDIT, null, null, null, null, null, true);
				commit = true;
				return result;
			} catch (RdmExecException|RdmSqlException e) {
				r.appendError(ExceptionUtil.collectFullExceptionDump(e));
				return r;
			} finally {
				if (tran != null) {
					try {
						tran.finish(commit);
					} catch (RdmSqlException e) {
						r.appendError(ExceptionUtil.collectFullExceptionDump(e));
						r.setCountImported(0);
					}
				}
			}
		});

	}

	private RdmBatch<IRdmRowValidator.RdmRowData<IRdmNaturalColumnsValuesProvider>> createValidationStoringBatch(final IRdmTransaction tran,
			final boolean deleteValidations) {
		final RdmTableValidator.RdmRowBatchSession session = tableValidator.createValidatorBatchSession(tran, RdmRowSelectionInfo.RdmViewMode.EDIT);
		// Each batch is validated as a whole, then the results are stored row by row.
		// deleteValidations is passed to every store.
		return new RdmBatch<>(items -> {
			Iterator<IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult>> validationResultsIterator = session.validateRowBatch1(items);
			while (validationResultsIterator.hasNext()) {
				final IRdmRowValidator.RdmRowData<IRdmRowValidator.IRdmRowValidatorResult> validateResult = validationResultsIterator.next();
				final Long id = validateResult.getId();
				tableValidator.storeRowValidations(tran, id, validateResult.getData(), deleteValidations);
			}
		});
	}

	@Override
	protected IExportResultSet createExportResultSet(final IRdmTransaction tran, 
			final RdmTableFilter filter, final RdmRowSelectionInfo si, 
			final RdmSecurityFilter securityFilter, final RdmSession session, SerializerFormat format) {
		long[] outCount = new long[1];

		IRdmSelect select = prepareSelect(tran, 0, -1, filter, si, outCount, securityFilter, session, new RdmNullMonitoring(), null);

		IRdmSelect.IRdmResultSet rs = select.selectBig();
		return adaptToExportResultSet(rs);
	}

	private void synchronizeExport(
			final IRdmTransaction tran, 
			final IRdmTableDataWriter os, 
			final RdmSecurityFilter securityFilter, 
			final RdmSession session, 
			final String system, 
			final Date atDate, 
			final IRdmSynchronizeDataProvider rowVisitor, 
			final Date incDate, 
			final Long incHcn,
			final boolean ignoreBusinessDates, 
			final boolean deduplicateIncrement, 
			final RdmTableFilter filter, 
			final RdmInfiniteDate businessDatesFilter,
			SerializerFormat format
			) throws RdmException {
		IRdmSelect.IRdmResultSet exportRs = null;
		try {
			RdmTableInput inputTable = getInputTable(system);
			
			RdmRowSelectionInfo si = new RdmRowSelectionInfo();
			// Export always selects in history state.
			si.setState(RdmRowSelectionInfo.HISTORY);
			IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder();
			// The aliases "t" and "i" given here are read back through getTableAlias and
			// getInputTableAlias when the SQL is built, so they must not collide.
			SynchronizeExportColumnsMessenger exportColumns = new SynchronizeExportColumnsMessenger(
					"t", 
					"i", 
					getSynchronizeExportColumns(inputTable, securityFilter, true, format), 
					inputTable,
					getPersistenceLayer(), b, format);

			// with an input table, join its data to the master rows; otherwise select from history
			final IRdmSelect select;
			if (inputTable != null) {
				select = tran.createSelect(createSynchronizeExportSql(inputTable, exportColumns,
						tran, b), exportColumns.getNaturalColumns(), null, null);
			} else {
				select = tran.createSelect(tableSpi.createHistorySelect(atDate, incDate, !deduplicateIncrement, incHcn, 
						!ignoreBusinessDates && atDate != null ? new RdmInfiniteDate(atDate) : businessDatesFilter));
			}

			RdmFilterDefinition selectFilter = select.createFilter();
			createFilter(filter).findRowsFilter(selectFilter, securityFilter, session, false, si, false, 
					createColumnProvider(select), usernameValuesProvider);

			// The edit-state column is only known once the select exists. It must reach
			// exportColumns before rows are read.
			IRdmTableNaturalColumn editStateColumn = select.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.EDIT_STATE);
			exportColumns.setEditStateColumn(editStateColumn);

			exportRs = select.selectBig();

			os.writeTable(new RdmCsvSynchronizeDataProvider(exportRs, exportColumns, rowVisitor));

		} catch (UnsupportedEncodingException e) {
			// The encoding exception is replaced without keeping its cause.
			throw new IllegalStateException("Internal error");
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (RdmSynchronizeException e) {
			// Unwraps the RdmException carried by the synchronize exception so callers see the
			// original error.
			throw e.getRdmException();
		} finally {
			// The result set is closed even when writing fails, and only if selectBig was reached.
			if (exportRs != null) {
				exportRs.close();
			}
		}

	}

	@Override
	public void synchronizeExport(final RdmStepCommunicationWriter os, 
			final RdmSecurityFilter securityFilter, final RdmSession session, 
			final String system, final Date atDate, final Date incDate, 
			final boolean ignoreBusinessDates, final boolean deduplicateIncrement, 
			final RdmTableFilter filter, SerializerFormat format) throws RdmException {
		IRdmTransaction tran = getPersistenceLayer().createTransaction();
		try {
			// The public export has no row visitor, no HCN increment and no business-date filter.
			synchronizeExport(tran, os, securityFilter, session, system, atDate, null, incDate, null, ignoreBusinessDates, deduplicateIncrement, filter, 
					null, format);
		} finally {
			if (tran != null) {
				// Finished without a commit flag, since export only reads.
				tran.finish();
			}
		}
	}

	private IRdmStatements.IRdmSqlSelectBuilder createSynchronizeExportSql(
			final RdmTableInput inputTable, 
			final SynchronizeExportColumnsMessenger exportColumns, 
			final IRdmTransaction tran, 
			final IRdmStatements.IRdmSqlSelectBuilder b) { 
		// Builds "select t.col as alias, ... from <table> t left join <input> i on i.<primary> =
		// t.<gpk>". The left join keeps master rows that have no input row.
		b.append("select ");
		boolean first = true;
		for (SynchronizeExportColumn c : exportColumns.getSyncColumns()) {
			// The first column gets no leading comma.
			if (first) {
				first = false;
			} else {
				b.append(",");
			}
			b.append(c.getTableAlias()).append(".");
			c.appendColumn(b);
			b.append(" as ");		
			b.append(c.getAlias());
		}
		b.append(" from ").append(physicalTable.getTable()).append(" ").append(exportColumns.getTableAlias())
		.append(" left join ").append(inputTable.getPhysicalTable().getTable()).append(" ");
		b.append(exportColumns.getInputTableAlias()).append(" on ");
		b.append(exportColumns.getInputTableAlias()).append(".").append(inputTable.getPhysicalTable().getPrimaryColumn())
		.append(" = ");
		b.append(exportColumns.getTableAlias()).append(".").append(physicalTable.getGpkColumn());
		
		return b;
	}
	/**
	 * Column order is gpk, group id, the columns visible to the filter, HCN if requested, edit
	 * state, from, to and username.
	 */
	private List<RdmExportColumn> getSynchronizeExportColumns(RdmTableInput rdmTableInput, 
			final RdmSecurityFilter securityFilter, 
			final boolean addHcn, SerializerFormat format) {
		List<RdmExportColumn> naturalColumns = new ArrayList<>();
		naturalColumns.add(new RdmExportColumn(physicalTable.getGpkColumn(), RdmStepColumnType.PRIMARY_KEY, format));
		naturalColumns.add(new RdmExportColumn(physicalTable.getGgidColumn(), RdmStepColumnType.GROUP_PRIMARY_KEY, format));
		for (RdmColumn c : columns) {
			if (securityFilter.contains(c.getName())) {
				naturalColumns.add(new RdmExportColumn(c, getPersistenceLayer(), format));
			}
		}
		if (addHcn) {

			naturalColumns.add(new RdmExportColumn(physicalTable.getHistoryTable().getHistoryConfirmNumberColumn(), RdmStepColumnType.HCN, format));
		}
		// Edit state is exported under the generated column name using the text serializer, not
		// the stored value.
		naturalColumns.add(new RdmExportColumn(IRdmSelect.RdmGeneratedColumnNames.EDIT_STATE, RdmStepColumnType.CHANGE_TYPE, physicalTable.getEditStateColumn().createSerializer(RdmSerializerType.TXT, format), format));

		naturalColumns.add(new RdmExportColumn(physicalTable.getHistoryTable().getFromHistoryColumn(), RdmStepColumnType.FROM, format));
		naturalColumns.add(new RdmExportColumn(physicalTable.getHistoryTable().getToHistoryColumn(), RdmStepColumnType.TO, format));
		naturalColumns.add(new RdmExportColumn(physicalTable.getHistoryTable().getUsernameColumn(), RdmStepColumnType.USERNAME, format));

		return naturalColumns;
	}

	@Override
	protected RdmTableFilter exportFilter(final RdmTableFilter filter, final String relationName, final Long parentId) {
		// A relation filter is added only when both the relation name and the parent id are given.
		// Otherwise the filter is returned as is.
		if (relationName != null && parentId != null) {
			Rdm1NRelationship childRel = getThisChildRelationship(relationName);
			// An unknown relation name fails here rather than exporting unfiltered rows.
			AssertUtil.assertNotNull(childRel, "No such relation.");
			RdmTableFilter relFilter = new RdmTableFilter(filter, this);
			childRel.addAndCondition(relFilter, parentId);
			return relFilter;
		}
		return filter;
	}

	private Rdm1NRelationship getThisChildRelationship(final String relName) {
		return parent1NRelationships.runForAllWithReturn(r -> {
			// Names are matched with equals, so the comparison is case-sensitive.
			if (r.getName().equals(relName)) {
				return r;
			}
			return null;
		});
	}

	public boolean hasValidation() {
		return tableValidator.hasRowValidation();
	}

	public boolean hasEnrichment() {
		return enricher != null;
	}

	private StateMessenger getState(final long id, final IRdmTransaction tran) {
		IRdmSelect select = tableSpi.createFindRowsSelect(false, true, tran, null, null);
		RdmFilterDefinition filter = select.createFilter(0, 1);
		// Matches the single row whose gpk equals id.
		RdmFilterDefinition.IRdmFilterExpression idOperator = filter.createBinaryOperator("=",
				filter.createColumnExpression(physicalTable.getGpkColumn()),
				filter.createLiteralExpression(Long.valueOf(id), physicalTable.getGpkColumn().getType()));
		filter.setRootExpression(idOperator);
		List<IRdmRow> result = select.select();
		// no such row: report it as unchanged
		if (result.size() == 0) {
			return new StateMessenger(RdmRowEditState.UNCHANGED, null, null, null, null);
		}
		// Only the first row is used when several match.
		IRdmRow r = result.get(0);
		return getState(r);
	}

}
