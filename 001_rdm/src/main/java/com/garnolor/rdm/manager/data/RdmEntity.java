/*
 * Abstract base for reference-data entities that creates, edits, validates and deletes rows in the
 * root table's edit table, and builds export and bulk-operation helpers. newRow and editRow run
 * synchronously on the operations scheduler: each takes a lock from the local lock manager, opens
 * a transaction, does the write through newRowInternal or editRowInternal, runs the table
 * validator's store steps, and finishes the transaction with commit set only when every step
 * returned. deleteRows, turnEditedToVersioned and splitRows register a scheduler operation and
 * block until it ends. validateNewRowInternal and validateEditRowInternal reuse the same internal
 * write paths inside a transaction that is always finished with false, so validators see the
 * would-be row. Subclasses supply the root table, id generators, lock manager, row lookup by gpk
 * and the selects used to fill auxiliary id tables.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmDeleteStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.export.IExportResultSet;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.RdmMultipleTablesOperation;
import com.garnolor.rdm.manager.RdmOperationChangingTablesResult;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.RdmSecurityUserInstance;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.RdmStaticConfigurationContainer;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.cart.IRdmCart;
import com.garnolor.rdm.manager.config.RdmUsersGroupConfig;
import com.garnolor.rdm.manager.config.RdmWorkflowEditActionTypeConfig;
import com.garnolor.rdm.manager.data.dataSets.RdmEntityBase;
import com.garnolor.rdm.manager.data.export.GetExportColumnsMessenger;
import com.garnolor.rdm.manager.data.export.RdmExportColumn;
import com.garnolor.rdm.manager.data.export.RdmExportIdColumn;
import com.garnolor.rdm.manager.data.export.RdmGetExportColumnsMessengerCreator;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultContainer;
import com.garnolor.rdm.manager.data.workflow.IRdmTableRowStateProvider;
import com.garnolor.rdm.manager.data.workflow.RdmWorkflowState;
import com.garnolor.rdm.manager.model.view.RdmView;
import com.garnolor.rdm.manager.persistence.IRdmManagerSpi;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * All writes land in the root table returned by getRootTable, even when a view-level convertor
 * first maps the caller's fields onto root-table columns.
 */
public abstract class RdmEntity extends RdmEntityBase<IRdmColumn> implements IRdmEntity {
	/**
	 * Returned when a row was written but the caller's security filter no longer finds it
	 * afterwards; newRow and editRowInternal both use it.
	 */
	private static String ERR_MSG_NO_PERMISSIONS = "Can't create/edit row because of row permissions on given values.";

	/**
	 * Used directly by newRow and editRow; the bulk operations (deleteRows, splitRows,
	 * turnEditedToVersioned) go through getScheduler() instead.
	 */
	protected final RdmOperationsScheduler scheduler;

	private final IEventBus eventBus;

	private final IRdmServerMessages<RdmMessageTO> serverMessages;

	/**
	 * Supplies the bulk operations table whose batches record affected parents during recursive
	 * edits and deletes.
	 */
	protected final IRdmManagerSpi managerSpi;

	/**
	 * Pool of auxiliary gpk tables; fillReturnToEditGpksIntoAuxTable borrows one per transaction
	 * and fills it with gpk and ggid pairs.
	 */
	protected final RdmStaticConfigurationContainer.RdmTableIdsAuxiliaryTablesPool idsAuxiliaryTablesPool;

	protected RdmEntity(IRdmManagerSpi managerSpi,
			RdmStaticConfigurationContainer.RdmTableIdsAuxiliaryTablesPool idsAuxiliaryTablesPool,
			IRdmPersistenceLayer persistanceLayer, RdmOperationsScheduler scheduler, String label, String description,
			IEventBus eventBus, IRdmServerMessages<RdmMessageTO> serverMessages) {
		super(label, description, persistanceLayer);
		this.managerSpi = managerSpi;
		this.idsAuxiliaryTablesPool = idsAuxiliaryTablesPool;
		this.scheduler = scheduler;
		this.eventBus = eventBus;
		this.serverMessages = serverMessages;
	}

	protected abstract IRdmTableNaturalColumn[] getInsertNaturalColumns();

	protected abstract RdmTableValidator getTableValidator();

	protected abstract RdmRow getRowByGpk(long id, RdmRowSelectionInfo si, boolean showDeleted, IRdmTransaction tran,
			RdmSecurityFilter securityFilter, RdmSession session, boolean lockedUserSeesRow) throws RdmException;

	/**
	 * With getChanges false the column is still read, but the result is UNCHANGED regardless of
	 * its content.
	 */
	public static RdmRowEditState getEditState(boolean getChanges, IRdmRow pr, IRdmTableNaturalColumn editStateColumn) {
		String editStateString = pr.getString(editStateColumn);
		// When getChanges is true, a null column gives a null state; otherwise valueOf needs the
		// exact enum constant name and throws IllegalArgumentException for any other text.
		RdmRowEditState status = getChanges ? editStateString == null ? null : RdmRowEditState.valueOf(editStateString)
				: RdmRowEditState.UNCHANGED;
		return status;
	}

	/**
	 * Called once per new row by newRowInternal to get the generated primary key written into the
	 * insert.
	 */
	protected abstract long nextGpk();

	/**
	 * Called once per new row, right after nextGpk, to get the group id stored in the generated
	 * group pk column.
	 */
	protected abstract long nextGgid();

	protected abstract RdmTable getRootTable();

	protected abstract RdmOperationsScheduler getScheduler();

	protected abstract RdmLockManager.RdmLocalLockManager<?> getLockManager();

	protected abstract RdmStaticConfigurationContainer.RdmTableIdsAuxiliaryTablesPool getIdsAuxTablesPool();

	/**
	 * createEditableRowsIdsProvider calls this with onlyEditedRows false and
	 * editedOnlyByCurrentUser true.
	 */
	public abstract IRdmAuxiliaryGpksTableHandle fillGpksIntoAuxTable(RdmBulkOperationSelector selector,
			IRdmTransaction tran, RdmSession session, boolean onlyEditedRows, boolean editedOnlyByCurrentUser);

	/**
	 * deleteRowsInternal uses the table filled here as the set of gpks to delete and to copy back
	 * into the edit table.
	 */
	public abstract IRdmAuxiliaryGpksTableHandle fillEditableIdsIntoAuxTable(RdmBulkOperationSelector selector,
			IRdmTransaction tran, RdmSession session);

	/**
	 * The anonymous filter's contains always returns true, so every column passes. No row
	 * restriction is passed in, while lockedUserSeesRow stays true.
	 */
	public RdmRow getRowByGpkNoSecurity(long id, RdmRowSelectionInfo si, boolean showDeleted, IRdmTransaction trans,
			RdmSession session) throws RdmException {
		RdmSecurityFilter noSecurityFilter = new RdmSecurityFilter(Collections.emptyList(), Collections.emptyList(),
				Collections.emptyList(), this) {
			@Override
			public boolean contains(String name) {
				return true;
			}
		};
		// editRowInternal calls the root table's variant of this to reread the full root row once
		// the view-level check has passed.
		return getRowByGpk(id, si, showDeleted, trans, noSecurityFilter, session, true);
	}

	protected abstract RdmView.IRootDataConvertor getRootConvertor(Map<String, Object> params, RdmManager manager,
			RdmSecurityUserInstance user);

	protected abstract RdmTableFilter.IRdmColumnProvider createColumnProvider(IRdmSelect select);

	/**
	 * Runs first in newRowInternal so that every later step works on root-table fields rather than
	 * view fields.
	 */
	private RdmRowConvertedToSaveData prepareAttributes(RdmRowConvertedToSaveData input,
			RdmView.IRootDataConvertor convertor, IRdmTransaction tran) throws RdmException {
		return convertor.toRootFields(input, tran);
	}

	protected abstract IRdmSelect prepareEditOrConfirmedRowsSelect(IRdmTransaction tran, int offset, int count,
			RdmTableFilter tableFilter, boolean confirmedOnly, RdmSecurityFilter securityFilter, RdmSession session,
			RdmRowSelectionInfo si, IRdmCart.IRdmCartIdsProvider cartIdsProvider);

	/**
	 * The returned messenger carries either the new gpk, group id and values, or a null gpk with
	 * ERR_MSG_NO_PERMISSIONS.
	 */
	public RdmTable.RdmNewEditRowMessenger newRow(final RdmRowToSaveData attrs, final RdmSession session,
			final RdmSecurityFilter securityFilter, final RdmView.IRootDataConvertor rootConvertor) {
		return scheduler.runSynchronously(new RdmOperationsScheduler.IRdmSynchronousRunner<RdmTable.RdmNewEditRowMessenger>() {
			@Override
			public RdmTable.RdmNewEditRowMessenger run(IRdmProgressMonitor monitoring) throws RdmException {
				IRdmTransaction tran = null;
				boolean commit = false;
				final RdmLockManager.RdmLocalLockManager<?> lockManager = getLockManager();
				IRdmPersistenceLayer persistenceLayer = getPersistenceLayer();
				final RdmTable rootTable = getRootTable();
				RdmTableValidator tableValidator = rootTable.getTableValidator();
				// The lock is taken before the transaction opens and released in the outer
				// finally, after finish, so the commit happens while the lock is still held.
				IRdmTransaction.IRdmDisposable lock = lockManager.lock();
				try {
					try {
						tran = persistenceLayer.createTransaction();
						final RdmNewRowMessenger newRes = RdmEntity.this.newRowInternal(
								RdmEntity.this.convertAttrs(attrs), rootConvertor, session, tran, securityFilter, true);
						Long id = newRes.getGpk();
						// A null gpk means the row was inserted but the filter hides it; commit
						// stays false, so the insert is not kept.
						if (id == null) {
							RdmTable.RdmNewEditRowMessenger m = new RdmTable.RdmNewEditRowMessenger(id, null,
									ERR_MSG_NO_PERMISSIONS);
							commit = false;
							return m;
						}
						RdmTable.RdmNewEditRowMessenger m = new RdmTable.RdmNewEditRowMessenger(id, newRes.getGgid(),
								newRes.getValues());
						// Each validator step stores its results in the same transaction, so they
						// are committed together with the new row or dropped with it; an exception
						// in any step leaves commit false.
						tableValidator.validateRowValidationsStore(newRes.getValues(), tran, id, true);
						tableValidator.validateUniqueKeysAfterInsertAndStore(tran, id);
						tableValidator.validateChildrenAfterNewMNRowsAndStore(tran, id, newRes.getValues());
						tableValidator.validateRowAsChildRowAndStore(tran, id, newRes.getValues(), null);
						tableValidator.runRelateValidationsAndStore(m.getNewValues(), null, tran,
								RdmRowSelectionInfo.RdmViewMode.EDIT, RdmWorkflowEditActionTypeConfig.NEW);
						// Marks the root table as changed so the caller knows which table to
						// refresh.
						m.addAffectedTable(rootTable);
						commit = true;
						return m;
					} finally {
						if (tran != null) {
							// commit is true only after every validator step returned, so an
							// exception or the permission case finishes the transaction with
							// false.
							tran.finish(commit);
						}
					}
				} finally {
					lock.dispose();
				}
			}
		}, session, "New row on '" + getLabel() + "'.");
	}

	/**
	 * A null filter counts as having no row restrictions, which skips the post-insert visibility
	 * check in newRowInternal.
	 */
	protected boolean hasRowsRestrictions(RdmSecurityFilter securityFilter) {
		return securityFilter != null && securityFilter.restrictsRows();
	}

	/**
	 * Builds one insert for the root edit table from caller values, generated values and defaults,
	 * writes it, and optionally checks the new row is visible through securityFilter;
	 * validateColumns is not read here.
	 */
	protected RdmNewRowMessenger newRowInternal(RdmRowConvertedToSaveData attrs,
			RdmView.IRootDataConvertor convertor, RdmSession session, IRdmTransaction tran,
			RdmSecurityFilter securityFilter, boolean validateColumns) throws RdmException {
		attrs = prepareAttributes(attrs, convertor, tran);
		RdmTable rootTable = getRootTable();
		// The insert targets the edit table of the root table, not its published table, and is
		// limited to getInsertNaturalColumns.
		IRdmInsertStmt insert = tran.createInsert(rootTable.getEditTable().getPhysicalTable(), getInsertNaturalColumns());
		Map<RdmColumn, RdmSaveField> computedAttrs = new HashMap<>();
		Map<RdmColumn, RdmSaveField> defaultAttrs = new HashMap<>();
		IRdmDefaultValueContext defaultValueContext = new RdmSessionDefaultValueContext(session);
		// Per column, a generated value wins over the caller's value, which wins over the column
		// default; e.g. a column whose generate returns 42 stores encrypt(42) even if the caller
		// sent a value. Every value is passed through the column's encrypt before storing.
		for (RdmColumn c : rootTable.getColumns()) {
			RdmSaveField attr = attrs.get(c.asNaturalColumn());
			Object nextGeneratedValue = c.generate(tran);
			if (nextGeneratedValue != null) {
				computedAttrs.put(c, new RdmSaveField(c.encrypt(nextGeneratedValue)));
			} else if (attr != null) {
				computedAttrs.put(c, attr.copy(c.encrypt(attr.getValue())));
			} else {
				defaultAttrs.put(c, new RdmSaveField(c.encrypt(c.getDefaultValue(defaultValueContext))));
			}
		}

		// The 1:N parent relationships get both maps, the transaction, the session and the default
		// context, so they can set default values before the merge below.
		rootTable.get1NParentRelationships().setDefaultValues(computedAttrs, defaultAttrs, tran, session, defaultValueContext);
		Map<IRdmTableNaturalColumn, Object> insertParameters = new HashMap<>();
		// Second pass: a column with only a default uses it; one with both a computed and a
		// default field merges the default into the computed one; the result is written into
		// insertParameters by setValues.
		for (RdmColumn c : rootTable.getColumns()) {
			RdmSaveField field = computedAttrs.get(c);
			RdmSaveField defaultField = defaultAttrs.get(c);
			if (field == null) {
				field = defaultField;
			} else if (defaultField != null) {
				field.merge(defaultField);
			}
			c.setValues(insertParameters, field);
		}
		// System columns are put after all column values, so they overwrite anything a column's
		// setValues wrote under the same key.
		long id = nextGpk();
		long groupId = nextGgid();
		insertParameters.put(rootTable.getGeneratedPrimaryKey(), id);
		insertParameters.put(rootTable.getGeneratedGroupPkName(), groupId);
		insertParameters.put(rootTable.getPhysicalTable().getUsernameColumn(), session.getUsername());
		insertParameters.put(rootTable.getPhysicalTable().getDeleteColumn(), 0);
		// A new row starts in workflow state "Edited", owned by the session user, with delete flag
		// 0.
		insertParameters.put(rootTable.getPhysicalTable().getWorkflowStateColumn(), "Edited");
		insert.insert(insertParameters);
		// Rereads the row in EDIT state with lockedUserSeesRow false; if the filter hides it, the
		// ids are returned as null but the values still come back, and newRow rolls back while
		// validateNewRowInternal reports a permission message.
		if (hasRowsRestrictions(securityFilter)) {
			RdmRowSelectionInfo si = new RdmRowSelectionInfo();
			si.setState(RdmRowSelectionInfo.EDIT);
			if (getRowByGpk(id, si, false, tran, securityFilter, session, false) == null)
				return new RdmNewRowMessenger(null, null, insertParameters);
		}
		// MN edit tables are refreshed only for rows that passed the visibility check.
		getRootTable().refreshMNEditTables(tran, id, new RdmNaturalColumnsValuesContainer(insertParameters));
		return new RdmNewRowMessenger(id, groupId, insertParameters);
	}

	/**
	 * Each caller column writes its value into the root-table field map through
	 * setValueToRootTable; extra attributes are copied unchanged.
	 */
	protected RdmRowConvertedToSaveData convertAttrs(RdmRowToSaveData attrs) {
		RdmRowConvertedToSaveData convertedAttrs = new RdmRowConvertedToSaveData();
		for (Map.Entry<IRdmColumn, RdmSaveField> en : attrs.getFields().entrySet()) {
			en.getKey().setValueToRootTable(en.getValue(), convertedAttrs.getFields());
		}
		convertedAttrs.getAttributes().putAll(attrs.getAttributes());
		return convertedAttrs;
	}

	/**
	 * Edits are done as delete plus insert of the whole edit-table row keyed by id; errors are
	 * returned as a messenger holding only a message, not thrown.
	 */
	protected RdmEditRowMessenger editRowInternal(final Long id, final RdmRowConvertedToSaveData attrs,
			RdmView.IRootDataConvertor convertor, final RdmSession session, final IRdmTransaction tran,
			RdmSecurityFilter entityFilter, IRdmSecurityFilterProvider securityFilterProvider, boolean recursive,
			IRdmProgressMonitor monitoring) throws RdmException {
		RdmRowSelectionInfo si = new RdmRowSelectionInfo();
		si.setState(RdmRowSelectionInfo.EDIT);
		// First read goes through the entity filter with deleted rows shown and lockedUserSeesRow
		// true; a null result means the current values are outside the caller's row permissions.
		RdmRow row = getRowByGpk(id, si, true, tran, entityFilter, session, true);
		if (row == null)
			return new RdmEditRowMessenger("Can't edit row because of row permissions on current values.");
		// Only EDITED and NONE rows can be edited; every other workflow state falls to the default
		// branch and is rejected.
		switch (row.getWorkflowState()) {
		case EDITED:
		case NONE:
			// A row owned by another user is rejected; a null owner counts as unowned, so such
			// rows can be taken over.
			if (!session.getUsername().equals(row.getUsername()) && row.getUsername() != null)
				return new RdmEditRowMessenger("Can't edit row because of it is locked by another user.");
			// Rereads the row from the root table without security so that the merge sees every
			// root column, not only those the view exposes.
			row = getRootTable().getRowByGpkNoSecurity(id, si, true, tran, session);
			if (row == null)
				return new RdmEditRowMessenger(
						"Internal problem: cannot find the root record for the view's record.");

			RdmRowConvertedToSaveData rootValues = convertor.toRootFields(attrs, tran);
			RdmSecurityFilter rootFilter = convertor.toRootFilter(entityFilter);
			// Merges new root values over the current row, limited by the root filter derived from
			// the entity filter, and records the previous values for validators and child updates.
			RdmEntity.MergedRow mergedData = RdmEntity.this.mergeEditDataRecords(id, getRootTable(), row, rootValues, rootFilter,
					session.getUsername());
			RdmTable table = getRootTable();
			// The old edit-table row is deleted by its primary key and the merged row inserted in
			// its place within the same transaction.
			IRdmDeleteStmt deleteStmt = tran.createDelete(table.getEditTable().getPhysicalTable(),
					table.getEditTable().getPrimaryKeyColumn());
			deleteStmt.delete(id);
			IRdmInsertStmt insertStmt = tran.createInsert(table.getEditTable().getPhysicalTable(),
					table.getNaturalColumnsNewEditTable());
			insertStmt.insert(mergedData.getCurrent());

			// Rereads the edited row with lockedUserSeesRow false; if the new values fall outside
			// the entity filter, the edit is reported as a permission error and the caller's
			// commit flag stays false.
			row = RdmEntity.this.getRowByGpk(id, RdmRowSelectionInfo.readOnlyEditSI(), true, tran, entityFilter, session, false);
			if (row == null)
				return new RdmEditRowMessenger(ERR_MSG_NO_PERMISSIONS);
			RdmEditRowMessenger m = new RdmEditRowMessenger(mergedData.getPrev(), mergedData.getCurrent(), id,
					row.getGgid());
			m.addAffectedTable(table);
			// MN edit tables are refreshed from the merged values after the row passed the
			// visibility check.
			getRootTable().refreshMNEditTables(tran, id, m.getNewValues());
			// Recursive edits push the change to 1:N children with the current and previous parent
			// values, then record this parent in the bulk batch and run the batch's clean step.
			if (recursive) {
				IRdmManagerSpi.IRdmBulkOperationsTableSpiBatch bulkBatch = managerSpi.getBulkOperationsTable().createBatch();
				get1NChildRelationships().editChildren(tran, row.getGgid(),
						new Rdm1NRelationship.ParentChangeDescription(mergedData.getCurrent(), mergedData.getPrev(), null),
						securityFilterProvider, session, m, bulkBatch, monitoring,
						new MultiHashMap());
				bulkBatch.createInsert(tran, getRootTable().getName(), id, row.getGgid()).execute();
				bulkBatch.createCleanIfOnlyOneRow(tran).execute();
			}
			return m;
		default:
			return new RdmEditRowMessenger("Can't edit row because of the row is not editable workflow state.");
		}
	}

	/**
	 * Each column's setAttrs decides, from the new data, the current row and the allowed filter,
	 * what goes into the new and previous parameter maps; the system columns are then set over
	 * them.
	 */
	private RdmEntity.MergedRow mergeEditDataRecords(long id, RdmTable table, RdmRow currentData,
													 RdmRowConvertedToSaveData newData, RdmSecurityFilter allowedFilter, CaseCapableString username) {

		Map<IRdmTableNaturalColumn, Object> nonGeneratedPkParameters = new HashMap<>();
		Map<IRdmTableNaturalColumn, Object> prevParameters = new HashMap<>();
		for (RdmColumn c : table.getColumns()) {
			c.setAttrs(newData, currentData, allowedFilter, nonGeneratedPkParameters, prevParameters);
		}

		// Id and group id are kept from the current row, while the editing user becomes the owner,
		// the delete flag is 0 and the state is "Edited".
		nonGeneratedPkParameters.put(getRootTable().getPhysicalTable().getGpkColumn(), id);
		nonGeneratedPkParameters.put(getRootTable().getPhysicalTable().getGgidColumn(), currentData.getGgid());
		nonGeneratedPkParameters.put(getRootTable().getPhysicalTable().getUsernameColumn(), username);
		nonGeneratedPkParameters.put(getRootTable().getPhysicalTable().getDeleteColumn(), 0);
		nonGeneratedPkParameters.put(getRootTable().getPhysicalTable().getWorkflowStateColumn(), "Edited");

		return new MergedRow(nonGeneratedPkParameters, prevParameters);
	}

	/**
	 * Runs the full edit in a transaction that is always finished with false, so validation sees
	 * the edited row without keeping it; recursion is off and no security filter provider is
	 * passed.
	 */
	protected RdmValidationResultContainer validateEditRowInternal(Long gpk, RdmRowConvertedToSaveData col2Values,
			RdmView.IRootDataConvertor convertor, RdmSession session, RdmSecurityFilter entityFilter,
			IRdmPersistenceLayer persistenceLayer, IRdmProgressMonitor monitoring) throws RdmException {
		IRdmTransaction tran = null;
		try {
			tran = persistenceLayer.createTransaction();
			RdmEditRowMessenger editRes = editRowInternal(gpk, col2Values, convertor, session, tran, entityFilter, null,
					false, monitoring);
			// An edit error becomes a single global message in the result instead of running row
			// validation.
			if (editRes.getError() != null) {
				RdmValidationResultContainer validationResults = new RdmValidationResultContainer(gpk);
				validationResults.addGlobalMessage((RdmMessageTO) serverMessages.raw(editRes.getError()));
				return validationResults;
			}
			return getRootTable().getTableValidator().validateRow(tran, gpk,
					editRes.getNewValues(), RdmWorkflowEditActionTypeConfig.EDIT);
		} finally {
			if (tran != null)
				tran.finish(false);
		}
	}

	/**
	 * Runs newRowInternal in a transaction that is always finished with false and validates the
	 * would-be values; when the filter hides the new row, a permission message is added to the
	 * result.
	 */
	protected RdmValidationResultContainer validateNewRowInternal(RdmRowToSaveData fields, RdmView.IRootDataConvertor convertor,
			RdmSession session, RdmSecurityFilter securityFilter, IRdmPersistenceLayer persistenceLayer) throws RdmException {
		IRdmTransaction tran = null;
		try {
			tran = persistenceLayer.createTransaction();
			RdmNewRowMessenger newRes = newRowInternal(convertAttrs(fields), convertor, session, tran, securityFilter, false);
			Long gpk = newRes.getGpk();
			RdmValidationResultContainer validateRow = getRootTable().getTableValidator().validateRow(tran, gpk, newRes.getValues(),
					RdmWorkflowEditActionTypeConfig.NEW);
			if (gpk == null)
				validateRow.addGlobalMessage((RdmMessageTO) this.serverMessages.permissionsCannotCreateRow());
			return validateRow;
		} finally {
			if (tran != null)
				tran.finish(false);
		}
	}

	/**
	 * Same lock, transaction and commit pattern as newRow, with a longer validator sequence that
	 * also compares new values against the old ones.
	 */
	public RdmEditRowMessenger editRow(final Long id, final RdmRowToSaveData col2Values, final RdmSession session,
			final RdmSecurityFilter securityFilter, final IRdmSecurityFilterProvider securityFilterProvider, final boolean recursive,
			final RdmView.IRootDataConvertor convertor) {
		return scheduler.runSynchronously(monitoring -> {
			final RdmLockManager.RdmLocalLockManager<?> lockManager = getLockManager();
			IRdmPersistenceLayer persistenceLayer = getPersistenceLayer();
			final RdmTable rootTable = getRootTable();
			RdmTableValidator tableValidator = rootTable.getTableValidator();
			IRdmTransaction.IRdmDisposable lock;
			// A recursive edit locks the objects returned by getLockedObjectsForDelete instead of
			// taking the plain lock, since children are edited in the same transaction.
			if (recursive) {
				Collection<Object> lockedTables = rootTable.getLockedObjectsForDelete();
				lock = lockManager.lock(lockedTables);
			} else {
				lock = lockManager.lock();
			}
			boolean commit = false;
			try {
				IRdmTransaction tran = null;
				try {
					tran = persistenceLayer.createTransaction();
					RdmEditRowMessenger editRes = editRowInternal(id, convertAttrs(col2Values), convertor, session, tran,
							securityFilter, securityFilterProvider, recursive, monitoring);
					// The error is copied into a fresh messenger, and commit stays false, so the
					// delete and insert done by editRowInternal are not kept.
					if (editRes.getError() != null) {
						return new RdmEditRowMessenger(editRes.getError());
					}
					// Validators run in this order and store their results in the transaction, so
					// they are committed only if all of them return.
					tableValidator.validateRowValidationsStore(editRes.getNewValues(), tran, id, true);
					tableValidator.validateAllRowsBusinessDatesAndStore(tran, false);
					tableValidator.validateUniqueKeysAfterEditAndStore(tran, editRes.getGpk(), editRes.getNewValues(),
							editRes.getOldValues());
					tableValidator.validateChildrenAfterEditOfParentRowMNRowsAndStore(tran, id, editRes.getNewValues(),
							editRes.getOldValues());
					tableValidator.validateChildrenAfterEditMNRowsAndStore(tran, id, editRes.getNewValues(),
							editRes.getOldValues());
					tableValidator.validateChildrenOfParentRowAndStore(tran, editRes.getGgid(), editRes.getNewValues(),
							editRes.getOldValues());
					tableValidator.validateRowAsChildRowAndStore(tran, id, editRes.getNewValues(),
							editRes.getOldValues());
					tableValidator.runRelateValidationsAndStore(editRes.getNewValues(), editRes.getOldValues(), tran,
							RdmRowSelectionInfo.RdmViewMode.EDIT, RdmWorkflowEditActionTypeConfig.EDIT);
					commit = true;
					return editRes;
				} finally {
					if (tran != null)
						tran.finish(commit);
				}
			} finally {
				lock.dispose();
			}
		}, session, "Edit row of '" + this.getLabel() + "'.");
	}

	/**
	 * Registers the delete as a scheduler operation with a fresh result object; runAndWait blocks,
	 * and getResultOrThrowException rethrows any failure from deleteRowsInternal.
	 */
	public RdmOperationChangingTablesResult deleteRows(RdmBulkOperationSelector selector, RdmSession session,
			IRdmSecurityFilterProvider securityFilterProvider, boolean recursively) {
		RdmOperationsScheduler.RdmOperationHandler<RdmOperationChangingTablesResult> ro = getScheduler().registerOperation(
				handler -> deleteRowsInternal(selector, session, securityFilterProvider, recursively,
						handler.getResult(), handler.getMonitoring()), session,
				"Delete rows from '" + getLabel() + "'.", new RdmOperationChangingTablesResult());
		ro.runAndWait();
		return ro.getResultOrThrowException();
	}

	/**
	 * Replaces the edit-table copies of the selected editable rows with fresh copies stamped with
	 * the session user, clears their validations, revalidates, and when recursive also deletes
	 * child rows; all in one transaction finished with commit only on success.
	 */
	protected void deleteRowsInternal(RdmBulkOperationSelector selector, RdmSession session,
									  IRdmSecurityFilterProvider securityFilterProvider, boolean recursively,
									  RdmOperationChangingTablesResult result, IRdmProgressMonitor monitoring) throws RdmException {
		IRdmTransaction tran = null;
		// The locked objects are computed even when not recursive, but only used for the recursive
		// lock.
		Collection<Object> lockedTables = getRootTable().getLockedObjectsForDelete();
		final RdmLockManager.RdmLocalLockManager<?> lockManager = getLockManager();
		IRdmTransaction.IRdmDisposable lock;
		if (recursively) {
			lock = lockManager.lock(lockedTables);
		} else {
			lock = lockManager.lock();
		}
		try {
			boolean commit = false;
			try {
				tran = getPersistenceLayer().createTransaction();

				RdmTable rootTable = getRootTable();
				result.addEntity(rootTable);

				RdmTableValidator tableValidator = rootTable.getTableValidator();
				IRdmAuxiliaryGpksTableHandle auxTable = fillEditableIdsIntoAuxTable(selector, tran, session);
				// Template variables bind editTable and pk to the root edit table and idsColumn
				// and idsTable to the auxiliary table used in the delete below.
				IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider("",
						rootTable.getEditTable(), "idsColumn", auxTable.getGpkColumn(), "idsTable", auxTable));
				IRdmExecute deleteStmt = tran.createExecute(b
						.at("delete from $editTable$ where $pk$ in (select ids.$idsColumn$ from $idsTable$ ids)"));
				// Existing edit copies of the selected rows are removed first so the copy step
				// below does not leave duplicates.
				deleteStmt.execute();
				IRdmExecute insert = rootTable.createCopyRowToEditTable(tran, auxTable);
				// The copy statement's first parameter receives the session's username, typed as
				// the username column.
				insert.setValue(1, session.getUsername(),
						getRootTable().getPhysicalTable().getUsernameColumn().getType());

				insert.execute();
				// MN edit rows for the selected gpks are removed, then validations for those gpks
				// are cleared before the children checks store new results.
				getRootTable().deleteMNEditAuxTable(tran, auxTable);

				IRdmExecute clearValidationsExec = rootTable.clearValidationsByGpks(tran, null, null, auxTable);
				clearValidationsExec.execute();

				tableValidator.validateChildrenOfParentRowsAndStore(tran, auxTable);
				tableValidator.validateChildrenAfterDeleteOfParentRowsMNRowsAndStore(tran, auxTable);
				tableValidator.validateChildrenAfterDeleteMNRowsAndStore(tran, auxTable);

				// The deleted parents are written to the bulk batch before child rows are deleted,
				// and the affected child tables are added to result.
				if (recursively) {
					IRdmManagerSpi.IRdmBulkOperationsTableSpiBatch bulkBatch = managerSpi.getBulkOperationsTable().createBatch();
					// Remember which parents have been deleted
					bulkBatch.createInsert(tran, getName(), auxTable).execute();
					getRootTable().get1NChildRelationships().deleteChildRows(tran, session, securityFilterProvider, auxTable,
							bulkBatch, result);
				}

				// Business dates, unique keys and relate validations run last, after child rows
				// are handled.
				tableValidator.validateBusinessDatesAndStoreByGid(tran, null, null, null);
				tableValidator.validateUniqueKeysAfterDeleteAndStore(tran, auxTable);

				tableValidator.runRelateValidationsAndStore(null, null, tran, RdmRowSelectionInfo.RdmViewMode.EDIT,
						RdmWorkflowEditActionTypeConfig.DELETE);

				commit = true;
			} finally {
				if (tran != null)
					tran.finish(commit);
			}
		} finally {
			lock.dispose();
		}
	}

	/**
	 * Export columns are built by a creator bound to the root physical table, with the caller's
	 * filter, selection and format.
	 */
	@Override
	protected GetExportColumnsMessenger createExportColumns(RdmSecurityFilter securityFilter, RdmRowSelectionInfo si,
			RdmSession session, RdmExportHeadersType headersType, Collection<RdmExportIdColumn> wantedColumnsToExport,
			boolean includeSystemColumns, SerializerFormat format) {
		return new RdmGetExportColumnsMessengerCreator(getPersistenceLayer(), this,
				getRootTable().getPhysicalTable()).getExportColumns(securityFilter, si, headersType, wantedColumnsToExport,
				includeSystemColumns, format);
	}

	/**
	 * Tags are bound as positional filter values starting at 1, each typed as the tag name column;
	 * tags [a, b] fill positions 1 and 2, and null tags bind nothing.
	 */
	protected void setTags(RdmRowSelectionInfo si, final RdmFilterDefinition persFilter, IRdmManagerSpi rdmManagerSpi) {
		int i = 1;
		if (si.getTags() != null)
			for (String tag : si.getTags()) {
				persFilter.setValue(i, tag, rdmManagerSpi.getTagTable().getTagNameColumn().getType());
				i++;
			}
	}

	/**
	 * Wraps a persistence result set for export: next returns null at the end, and each row's
	 * accessors delegate to the export column with the current row.
	 */
	protected IExportResultSet adaptToExportResultSet(final IRdmSelect.IRdmResultSet rs) {
		return new IExportResultSet() {
			public IExportRow<RdmExportColumn> next() {
				final IRdmRow row = (IRdmRow) rs.next();
				if (row == null)
					return null;
				return new IExportRow<RdmExportColumn>() {

					@Override
					public Object getValue(RdmExportColumn column) {
						return column.getValue(row);
					}

					@Override
					public String getString(RdmExportColumn column) {
						// Only string-like columns can be read as text; case-capable strings
						// return their canonical value, and any other type throws
						// IllegalStateException.
						switch (column.getColumnType()) {
						case STRING:
						case MNREFERENCES:
							return column.getString(row);
						case CASE_INSENSITIVE_STRING:
						case CASE_SENSITIVE_STRING:
							CaseCapableString ccValue = column.getCaseCapableString(row);
							return ccValue == null ? null : ccValue.getCanonicalValue();
						default:
							throw new IllegalStateException("Internal error.");
						}
					}

					@Override
					public Double getDouble(RdmExportColumn column) {
						return column.getDouble(row);
					}

					@Override
					public Boolean getBoolean(RdmExportColumn column) {
						return column.getBoolean(row);
					}

					@Override
					public Date getDatetime(RdmExportColumn column) {
						return column.getDatetime(row);
					}

					@Override
					public LocalDate getDate(RdmExportColumn column) {
						return column.getDate(row);
					}

					@Override
					public boolean isEmpty(RdmExportColumn column) {
						return column.isEmpty(row);
					}

					@Override
					public String serialize(RdmExportColumn column) {
						return column.serialize(row);
					}
				};
			}

			@Override
			public void close() {
				rs.close();
			}
		};
	}

	/**
	 * The provider fills an auxiliary table, in the multi-table operation's transaction, with rows
	 * edited only by the current user and registers it under the root table.
	 */
	@Override
	public RdmMultipleTablesOperation.IRdmMultipleTablesOperationIdsProvider createEditableRowsIdsProvider(
			final RdmBulkOperationSelector selector) {

		return new RdmMultipleTablesOperation.IRdmMultipleTablesOperationIdsProvider() {
			@Override
			public void create(RdmMultipleTablesOperation.RdmMultipleTablesOperationIdsContainer tableMIds,
					RdmSession session) {
				IRdmTransaction tran = tableMIds.getTran();
				IRdmAuxiliaryGpksTableHandle auxTable = null;
				auxTable = fillGpksIntoAuxTable(selector, tran, session, false, true);
				tableMIds.add(auxTable, getRootTable());
			}
		};
	}

	/**
	 * Removes the changed records listed in idsTable from the root table using the given
	 * transaction and session.
	 */
	public void undo(RdmSession session, IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable) {
		getRootTable().removeChangedRecords(tran, session, idsTable);
	}

	/**
	 * Same shape as createEditableRowsIdsProvider, but the ids come from
	 * fillReturnToEditGpksIntoAuxTable.
	 */
	@Override
	public RdmMultipleTablesOperation.IRdmMultipleTablesOperationIdsProvider createReturnToEditIdsProvider(
			final RdmBulkOperationSelector selector, final UsernameValuesProvider usernameValuesProvider) {
			return (tableMIds, session) -> {
				IRdmTransaction tran = tableMIds.getTran();
				IRdmAuxiliaryGpksTableHandle auxTable = null;
				auxTable = fillReturnToEditGpksIntoAuxTable(selector, tran, session, usernameValuesProvider);
				tableMIds.add(auxTable, getRootTable());
			};
	}

	/**
	 * Selects edit-or-confirmed rows with no paging (offset 0, count -1), keeps those matching the
	 * table filter and not in state "Edited", and inserts their gpk and ggid into a pooled
	 * auxiliary table.
	 */
	public IRdmAuxiliaryGpksTableHandle fillReturnToEditGpksIntoAuxTable(RdmBulkOperationSelector selector,
			IRdmTransaction tran, RdmSession session, UsernameValuesProvider usernameValuesProvider) {

		IRdmAuxiliaryGpksTableHandle gpksAuxTable = idsAuxiliaryTablesPool.getTable(tran);

		IRdmSelect select = prepareEditOrConfirmedRowsSelect(tran, 0, -1, selector.getTableFilter(), false,
				selector.getSecurityFilter(), session, RdmRowSelectionInfo.readOnlyEditSI(), null);
		RdmTableFilter.IRdmColumnProvider cp = createColumnProvider(select);
		RdmFilterDefinition filter = select.createFilter();
		RdmFilterDefinition.IRdmMultiOperator andOp = selector.getTableFilter().createAndFilter(filter, true, cp);

		// Adds workflow state <> "Edited" to the AND filter so rows already being edited are not
		// returned to edit again.
		andOp.addExpression(
				filter.createBinaryOperator("<>",
						filter.createColumnExpression(cp.getWorkflowStateColumn()),
						filter.createLiteralExpression("Edited", cp.getWorkflowStateColumn().getType())));
		// The selector's row info adds its own conditions to the filter using the column provider
		// and usernameValuesProvider.
		selector.getRSI().findRowsFilter(filter, cp, usernameValuesProvider);
		filter.setRootExpression(andOp);
		// Gpk and ggid are copied pairwise into the auxiliary table's gpk and ggid columns.
		select.insertIntoTable(gpksAuxTable.getPhysicalTable(),
				new IRdmTableNaturalColumn[] { cp.getGpkColumn(), cp.getGgidColumn() },
				new IRdmTableNaturalColumn[] { gpksAuxTable.getGpkColumn(), gpksAuxTable.getGgidColumn() }, false,
				Optional.empty());
		return gpksAuxTable;
	}

	@Override
	abstract public boolean isShowInAllEntities();

	protected abstract IRdmSelect createUsersEditedIdsSelect(IRdmTransaction tran, String username);

	@Override
	public abstract RdmUsersGroupConfig getBusinessOwners();

	@Override
	public abstract RdmUsersGroupConfig getAdditionalOwners();

	/**
	 * Opens a new transaction and returns the root table's ids for the group id.
	 */
	public Set<Long> getIdsByGid(final Long gid, final RdmSecurityFilter securityFilter) {
		return getPersistenceLayer().createTransaction().run(tran -> getRootTable().getIdsByGid(gid, null, tran));
	}

	public abstract Rdm1NRelationshipColumnMessenger getRelationship(IRdmColumn column);

	/**
	 * Pairs a 1:N relationship with the parent column it belongs to, as returned by
	 * getRelationship.
	 */
	public static class Rdm1NRelationshipColumnMessenger {
		private final Rdm1NRelationship rel;
		private final IRdmColumn parentColumn;

		public Rdm1NRelationship getRel() {
			return rel;
		}

		public IRdmColumn getParentColumn() {
			return parentColumn;
		}

		public Rdm1NRelationshipColumnMessenger(Rdm1NRelationship rel, IRdmColumn parentColumn) {
			this.rel = rel;
			this.parentColumn = parentColumn;
		}
	}

	/**
	 * Registers the work as a scheduler operation, runs it on the root table and blocks until it
	 * ends, rethrowing failures.
	 */
	public RdmOperationChangingTablesResult turnEditedToVersioned(RdmBulkOperationSelector selector, RdmSession session,
																  RdmInfiniteDate currentDate, RdmInfiniteDate newDate) {
		RdmOperationsScheduler.RdmOperationHandler<RdmOperationChangingTablesResult> ro = getScheduler().registerOperation(
				handler -> getRootTable().turnEditedToVersioned(selector, session, currentDate, newDate,
						handler.getResult(), handler.getMonitoring()), session,
				"Turn edited rows to versioned in '" + this.getLabel() + "'.", new RdmOperationChangingTablesResult());
		ro.runAndWait();
		return ro.getResultOrThrowException();
	}

	/**
	 * Returns the group id from the root table for the given id.
	 */
	public Long getGgidByGpk(Long id, RdmSecurityFilter securityFilter) {
		return getRootTable().getGidById(id);
	}

	/**
	 * Same register, run and wait pattern; splitting is done by the root table's
	 * splitRowsInternal.
	 */
	public RdmOperationChangingTablesResult splitRows(RdmBulkOperationSelector selector, RdmInfiniteDate splitDate,
													  RdmSession session, boolean recursively) {
		RdmOperationsScheduler.RdmOperationHandler<RdmOperationChangingTablesResult> ro = getScheduler().registerOperation(
				handler -> getRootTable().splitRowsInternal(selector, session, splitDate, recursively, handler.getResult(),
						handler.getMonitoring()), session, "Split rows in '" + this.getLabel() + "'.",
				new RdmOperationChangingTablesResult());
		ro.runAndWait();
		return ro.getResultOrThrowException();
	}

	@Override
	public RdmBusinessDates getBusinessDates() {
		return getRootTable().getBusinessDates();
	}

	public abstract RdmOperationsScheduler.RdmOperationResult assignToUser(RdmBulkOperationSelector selector,
			RdmSession session) throws RdmException;

	public abstract List<List<RdmRow>> findParentLabelRows(Collection<Long> parentIds, RdmSecurityFilter parentFilter,
			RdmEntity child, Long childId, RdmTable childTable, RdmRowSelectionInfo si, RdmSession session);

	/**
	 * Holds the new and previous column values of an edit; the constructor copies both maps, and
	 * the getters return read-only views, so callers cannot change the stored values.
	 */
	public static class MergedRow {
		private final Map<IRdmTableNaturalColumn, Object> newParams = new HashMap<>();
		private final Map<IRdmTableNaturalColumn, Object> prevParams = new HashMap<>();

		private MergedRow(Map<IRdmTableNaturalColumn, Object> newValues, Map<IRdmTableNaturalColumn, Object> prevParameters) {
			this.newParams.putAll(newValues);
			this.prevParams.putAll(prevParameters);
		}

		public Map<IRdmTableNaturalColumn, Object> getPrev() {
			return Collections.unmodifiableMap(prevParams);
		}

		public Map<IRdmTableNaturalColumn, Object> getCurrent() {
			return Collections.unmodifiableMap(newParams);
		}
	}

	/**
	 * Casts the workflow state column's value to String, so a non-string value would throw
	 * ClassCastException.
	 */
	protected String getWorkflowStateName(IRdmRow pr) {
		return (String) pr.getValue(getRootTable().getPhysicalTable().getWorkflowStateColumn());
	}

	protected RdmWorkflowState getWorkflowState(IRdmRow pr) {
		return RdmWorkflowState.fromStateString(getWorkflowStateName(pr));
	}

	public abstract boolean omitMoveToPublish();

	public abstract RdmSetOfTablesIds affectedParentTablesIds(IRdmNaturalColumnsValuesProvider col2Values);

	/**
	 * Adapts column values and a username to IRdmTableRowStateProvider; each getState returns a
	 * view over the same values container.
	 */
	public static class RdmRowRowStateProvider implements IRdmTableRowStateProvider {
		private final RdmNaturalColumnsValuesContainer col2Values;
		private String username;

		/**
		 * Builds the container from each field's fillValues; username stays null until setUsername
		 * is called.
		 */
		public RdmRowRowStateProvider(List<RdmField> allFields) {
			super();
			this.col2Values = new RdmNaturalColumnsValuesContainer();
			for (RdmField f : allFields)
				f.fillValues(this.col2Values);
		}

		/**
		 * Copies the given values into a new container and stores the username.
		 */
		public RdmRowRowStateProvider(IRdmNaturalColumnsValuesProvider col2Values, String username) {
			super();
			this.col2Values = new RdmNaturalColumnsValuesContainer(col2Values);
			this.username = username;
		}

		@Override
		public IRdmTableRowStateProvider.IRdmRowState getState() {
			return new IRdmTableRowStateProvider.IRdmRowState() {
				@Override
				public IRdmNaturalColumnsValuesProvider col2Values() {
					return col2Values;
				}
			};
		}

		@Override
		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}
	}

}
