/*
 * Reads and writes a virtual table built from a tree of levels in RdmViewModel, whose rows come
 * from a root table joined to parent-level data. Reads run inside scheduler runners in short
 * transactions, and the selection mode picks the select: current edit or confirmed rows, history
 * at a date, or all history kept by an incremental History producer. Filters, security filters and
 * the compiled native SQL expression are applied to every view select. Saving and validation go
 * through RootDataConvertor, which maps view columns onto root-table columns and fills foreign-key
 * columns from parent rows. initAfterAllTablesHaveColumns must run before any select, and
 * ALL_HISTORY reads need createStructuresInDatabase to have built the history first.
 */
package com.garnolor.rdm.manager.model.view;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.communication.IRdmTableDataWriter;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.types.RdmStepColumnType;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.dblayer.persistence.physical.RdmTableNaturalColumnDescription;
import com.garnolor.rdm.export.IExportResultSet;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.IRdmConfirmListener;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.RdmSecurityUserInstance;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.RdmStaticConfigurationContainer;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.cart.IRdmCart;
import com.garnolor.rdm.manager.config.RdmUsersGroupConfig;
import com.garnolor.rdm.manager.data.IRdmBaseColumn;
import com.garnolor.rdm.manager.data.IRdmColumn;
import com.garnolor.rdm.manager.data.IRdmEntity;
import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;
import com.garnolor.rdm.manager.data.RdmBulkOperationSelector;
import com.garnolor.rdm.manager.data.RdmEntity;
import com.garnolor.rdm.manager.data.RdmEntityType;
import com.garnolor.rdm.manager.data.RdmField;
import com.garnolor.rdm.manager.data.RdmLockManager;
import com.garnolor.rdm.manager.data.RdmRow;
import com.garnolor.rdm.manager.data.RdmRowConvertedToSaveData;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.RdmRowResultSet;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmRowToSaveData;
import com.garnolor.rdm.manager.data.RdmSaveField;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.data.RdmSetOfTablesIds;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.data.RdmTableValidator;
import com.garnolor.rdm.manager.data.RdmUniqueKey;
import com.garnolor.rdm.manager.data.export.RdmExportColumn;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationships;
import com.garnolor.rdm.manager.data.setserializer.IRdmSynchronizeColumnsProvider;
import com.garnolor.rdm.manager.data.setserializer.IRdmSynchronizeDataProvider;
import com.garnolor.rdm.manager.data.setserializer.RdmCsvSynchronizeDataProvider;
import com.garnolor.rdm.manager.data.setserializer.RdmSynchronizeException;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultContainer;
import com.garnolor.rdm.manager.data.workflow.RdmWorkflowState;
import com.garnolor.rdm.manager.model.history.RdmHistoryCompareAsyncProducer;
import com.garnolor.rdm.manager.persistence.IRdmBusinessDatesSpi;
import com.garnolor.rdm.manager.persistence.IRdmManagerSpi;
import com.garnolor.rdm.manager.persistence.IRdmPersistenceFactory;
import com.garnolor.rdm.manager.tasks.RdmSystem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * RDM virtual table (through views).
 */
public class RdmView extends RdmEntity implements IRdmConfirmListener {
	/**
	 * Stays null until initAfterAllTablesHaveColumns sets it, and every select-building method
	 * calls it, so that call must come before any read, export, count or aux-table fill.
	 */
	private IRdmViewSpi viewSpi;

	/**
	 * Holds the view's name, label, column list, level tree, filter config and affecting entities;
	 * most entity properties below are read from it or from its root table.
	 */
	private final RdmViewModel model;
	private final IRdmPersistenceLayer persistenceLayer;

	private final IEventBus eventBus;
	private final IRdmServerMessages<RdmMessageTO> serverMessages;
	/**
	 * Resolves column names against the view's own columns and passes every system column (gpk,
	 * ggid, history, username, workflow) through to the root table's provider.
	 */
	private final RdmTableFilter.IRdmDataColumnProvider columnProvider;
	/**
	 * Compiled once in the constructor from the trimmed native SQL of the filter config, or null
	 * when there is no config or the SQL is blank; it is handed to each view select and makes
	 * hasRowsRestrictions return true.
	 */
	private final String nativeSqlFilterExpression;

	/**
	 * A local lock manager created from the shared one and bound to this view; both validation
	 * paths run under it.
	 */
	private final RdmLockManager.RdmLocalLockManager<RdmView> lockManager;

	/**
	 * Set only by createStructuresInDatabase when incremental support is on; while it is null,
	 * ALL_HISTORY selects throw an RdmException carrying the viewAllHistoryNotInitialized message
	 * and confirmed does nothing.
	 */
	private History history;

	/**
	 * Copied from the model at construction and decides whether createStructuresInDatabase builds
	 * the history.
	 */
	private boolean supportsIncremental;

	private IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner;
	private UsernameValuesProvider usernameValuesProvider;

	public RdmView(final RdmViewModel model, IRdmPersistenceLayer persistence, IRdmManagerSpi managerSpi,
			RdmOperationsScheduler scheduler, RdmLockManager lockManager,
			RdmStaticConfigurationContainer.RdmTableIdsAuxiliaryTablesPool idsAuxTablesPool,
			IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner, IEventBus eventBus,
			IRdmServerMessages<RdmMessageTO> serverMessages, UsernameValuesProvider usernameValuesProvider) {
		// The superclass receives the label and description straight from the model, so they match
		// getLabel, which also reads the model.
		super(managerSpi, idsAuxTablesPool, persistence, scheduler, model.getLabel(), model.getDescription(), eventBus,
				serverMessages);
		this.model = model;
		this.afterTableCreateSqlRunner = afterTableCreateSqlRunner;
		this.persistenceLayer = persistence;
		this.eventBus = eventBus;
		this.serverMessages = serverMessages;
		this.columnProvider = new ColumnProviderImpl();
		this.usernameValuesProvider = usernameValuesProvider;
		// trimToNull makes whitespace-only native SQL count the same as no native SQL, so such a
		// config leaves the expression null.
		final String nativeSqlTrimmed = model.getFilterConfig() != null ? StringUtil.trimToNull(model.getFilterConfig()
				.getNativeSql()) : null;
		if (nativeSqlTrimmed != null) {
			// The alias provider maps a column to the alias natural column of the view column with
			// the same name and returns the column unchanged when no view column has that name, so
			// the native SQL can be written with underlying column names.
			nativeSqlFilterExpression = compileExpression(nativeSqlTrimmed, new IRdmStatements.IRdmColumnAliasProvider() {

				@Override
				public IRdmTableNaturalColumn getAlias(IRdmTableNaturalColumn column) {
					for (RdmViewColumn vc : getColumns()) {
						if (vc.getName().equals(column.getName())) {
							return vc.getAliasNaturalColumn();
						}
					}
					return column;
				}
			}, false);
		} else {
			nativeSqlFilterExpression = null;
		}
		// The local lock manager is created with this view as its owner before the remaining
		// fields are set.
		this.lockManager = lockManager.createLocalManager(this);
		this.supportsIncremental = model.isSupportsIncremental();
	}

	@Override
	public String getName() {
		return model.getName();
	}

	@Override
	public RdmTable getRootTable() {
		return model.getDataRoot().getTable();
	}

	public RdmTableFilter.IRdmDataColumnProvider getColumnProvider() {
		return columnProvider;
	}

	/**
	 * Returns one page of rows for the mode in the selection info; outCount is handed to the
	 * select so it can receive the total count. The transaction is opened inside the synchronous
	 * runner and closed in finally, so the rows are already built when the result is returned.
	 */
	public RdmRowResultSet findRows(int offset, int count, RdmRowSelectionInfo si, long[] outCount,
			RdmTableFilter filter, RdmSecurityFilter securityFilter, RdmSession session) {
		// ensureBusinessDate returns its argument unchanged, so ensuredSi is the caller's
		// selection info.
		final RdmRowSelectionInfo ensuredSi = ensureBusinessDate(si);
		final RdmTableFilter mergedFilter = filter;
		return scheduler.runSynchronously(new RdmOperationsScheduler.IRdmSynchronousRunner<RdmRowResultSet>() {
			@Override
			public RdmRowResultSet run(IRdmProgressMonitor monitoring) throws RdmException {
				IRdmTransaction tran = persistenceLayer.createTransaction();
				try {
					// True only in CONFIRMED mode; it turns off hidden values and edit-state
					// changes and makes every returned row valid in findRowsInternal.
					boolean confirmedOnly = RdmRowSelectionInfo.CONFIRMED.equals(ensuredSi.getState());

					// The select is prepared before the branch below, and prepareSelect tests the
					// same states in the same order, so each branch reads from the statement built
					// for its mode.
					final IRdmSelect select = prepareSelect(offset, count, mergedFilter, securityFilter, session, tran,
							ensuredSi, confirmedOnly);

					if (RdmRowSelectionInfo.HISTORY.equals(ensuredSi.getState())) {
						return findHistoryRowsInternal(offset, count, mergedFilter, ensuredSi, outCount,
								securityFilter, session, monitoring, select);
					} else if (RdmRowSelectionInfo.ALL_HISTORY.equals(ensuredSi.getState())) {
						if (history == null) {
							throw new RdmException(serverMessages.viewAllHistoryNotInitialized(getLabel()));
						}
						// Waits for the history producer's data before the all-history select is
						// run, so the page is read from a finished history table.
						history.waitForData();

						return findRowsAllHistory(offset, count, ensuredSi, outCount, mergedFilter, securityFilter,
								session, monitoring, select);
					} else {
						return findRowsInternal(offset, count, ensuredSi, outCount, mergedFilter, securityFilter,
								session, monitoring, select, confirmedOnly);
					}
				} finally {
					// safeTransactionClose rethrows any exception from finish as a
					// RuntimeException.
					safeTransactionClose(tran);
				}
			}
		}, session, "Select from '" + getLabel() + "'");
	}

	/**
	 * Chooses the select by state: HISTORY and ALL_HISTORY get their history selects and every
	 * other state the current-rows select. findRows, createExportResultSet and internalCountRows
	 * all use it, so a count and an export match the rows that paging shows.
	 */
	private IRdmSelect prepareSelect(int offset, int count, RdmTableFilter filter, RdmSecurityFilter securityFilter,
			RdmSession session, IRdmTransaction tran, RdmRowSelectionInfo si, boolean confirmedOnly)
			throws RdmException {
		if (RdmRowSelectionInfo.HISTORY.equals(si.getState())) {
			return prepareFindHistoryRowsSelect(offset, count, filter, securityFilter, session, tran, si);
		} else if (RdmRowSelectionInfo.ALL_HISTORY.equals(si.getState())) {
			return prepareFindAllHistoryRowsSelect(offset, count, filter, securityFilter, session, tran, si);
		} else {
			return prepareFindRowsSelect(offset, count, filter, securityFilter, session, tran, si, confirmedOnly);
		}
	}

	/**
	 * Builds the all-history select: it adds a generated edit-state column to the builder, lets
	 * the history producer build the select from a strategy that describes the view columns and
	 * the root history table, then applies the caller's filter through a column provider fed by
	 * the returned messenger.
	 */
	private IRdmSelect prepareFindAllHistoryRowsSelect(int offset, int count, RdmTableFilter filter,
			RdmSecurityFilter securityFilter, RdmSession session, IRdmTransaction tran, RdmRowSelectionInfo si)
			throws RdmException {
		IRdmStatements.IRdmSqlSelectBuilder b = tran.createSqlSelectBuilder();
		// generateNonExistingColumns returns an array and index 0 is the single string column
		// asked for; the same column object goes to the strategy and to the filter's provider, so
		// both refer to one generated column.
		final IRdmTableNaturalColumn editStateColumn = b.generateNonExistingColumns(
				IRdmSelect.RdmGeneratedColumnNames.EDIT_STATE, RdmColumnType.STRING)[0];

		if (history == null) {
			throw new RdmException(serverMessages.viewAllHistoryNotInitialized(getLabel()));
		}
		// Throws the same viewAllHistoryNotInitialized error as findRows when the history has not
		// been built, before the builder is given to a producer that does not exist.
		final RdmHistoryCompareAsyncProducer.RdmCreateAllHistorySelectMessenger allHistorySelectMessenger = history.historyProducer
				.createAllHistorySelect(b, new RdmHistoryCompareAsyncProducer.IRdmAllHistoryStrategy<RdmViewColumn>() {

					@Override
					public RdmViewColumn[] getColumns() {
						return RdmView.this.getColumns();
					}

					@Override
					public IRdmTableNaturalColumn getAliasNaturalColumn(RdmViewColumn column) {
						return column.getAliasNaturalColumn();
					}

					@Override
					public IRdmTableNaturalColumn getAliasHiddenNaturalColumn(RdmViewColumn column) {
						return column.getAliasHiddenNaturalColumn();
					}

					@Override
					public IRdmTableNaturalColumn getGgidColumn() {
						return getRootTable().getPhysicalTable().getGgidColumn();
					}

					@Override
					public IRdmTableNaturalColumn getUsernameColumn() {
						return getRootTable().getPhysicalTable().getHistoryTable().getUsernameColumn();
					}

					@Override
					public IRdmTableNaturalColumn getToHistoryColumn() {
						return getRootTable().getPhysicalTable().getHistoryTable().getToHistoryColumn();
					}

					@Override
					public IRdmTableNaturalColumn getFromHistoryColumn() {
						return getRootTable().getPhysicalTable().getHistoryTable().getFromHistoryColumn();
					}

					@Override
					public IRdmTableNaturalColumn getToHistoryConfirmNumberColumn() {
						return getRootTable().getPhysicalTable().getHistoryTable()
								.getToHistoryConfirmNumberColumn();
					}

					@Override
					public IRdmTableNaturalColumn getHistoryConfirmNumberColumn() {
						return getRootTable().getPhysicalTable().getHistoryTable().getHistoryConfirmNumberColumn();
					}

					@Override
					public IRdmTableNaturalColumn getEditStateColumn() {
						return editStateColumn;
					}

					@Override
					public IRdmTableNaturalColumn getHistoryColumn(RdmViewColumn c,
							RdmHistoryCompareAsyncProducer.IRdmHistoryStrategy.IRdmHistoryCollectResult collectResult) {
						// The cast relies on collectAndCreateDataColumns in History returning a
						// CollectResult; it gives the history-table column registered for the view
						// column.
						return ((CollectResult) collectResult).getColumn(c);
					}

					@Override
					public IRdmBusinessDatesSpi getBusinessDatesSpi() {
						// No business-dates SPI is supplied for the all-history select of a view.
						return null;
					}
				});
		IRdmSelect select = tran.createSelect(b);
		// createFilter receives the offset and count, so paging is applied on the filter of this
		// select.
		final RdmFilterDefinition persFilter = select.createFilter(offset, count);
		// This provider returns null for the workflow, gpk, ggid, business-date, expiry, delete,
		// validation and named columns; only username, from, to, confirm number and edit state
		// have columns, taken from the messenger and the generated column.
		filter.findRowsFilter(persFilter, securityFilter, session, false, si, false, new RdmTableFilter.IRdmColumnProvider() {

			@Override
			public IRdmTableNaturalColumn getWorkflowStateColumn() {
				return null;
			}

			@Override
			public IRdmTableNaturalColumn getUsernameColumn() {
				return allHistorySelectMessenger.getUsernameColumn();
			}

			@Override
			public IRdmTableNaturalColumn getToHistoryColumn() {
				return allHistorySelectMessenger.getToHistoryColumn();
			}

			@Override
			public IRdmTableNaturalColumn getToBusinessDateColumn() {
				return null;
			}

			@Override
			public IRdmTableNaturalColumn getHistoryConfirmNumberColumn() {
				return allHistorySelectMessenger.getConfirmNumberColumn();
			}

			@Override
			public IRdmTableNaturalColumn getGpkColumn() {
				return null;
			}

			@Override
			public IRdmTableNaturalColumn getGgidColumn() {
				return null;
			}

			@Override
			public IRdmTableNaturalColumn getFromHistoryColumn() {
				return allHistorySelectMessenger.getFromHistoryColumn();
			}

			@Override
			public IRdmTableNaturalColumn getFromBusinessDateColumn() {
				return null;
			}

			@Override
			public IRdmTableNaturalColumn getExpiryDateColumn() {
				return null;
			}

			@Override
			public IRdmTableNaturalColumn getDeleteColumn() {
				return null;
			}

			@Override
			public IRdmBaseColumn getColumn(String name) {
				return null;
			}

			@Override
			public IRdmTableNaturalColumn getValidationValidColumn() {
				return null;
			}

			@Override
			public IRdmTableNaturalColumn getEditStateColumn() {
				return editStateColumn;
			}
		}, usernameValuesProvider);
		return select;
	}

	/**
	 * Builds the current-rows select through the view SPI for the root level with showDeleted
	 * true, then applies the caller's filter with the view's column provider; the flag after the
	 * session is true except in CONFIRMED mode.
	 */
	private IRdmSelect prepareFindRowsSelect(int offset, int count, RdmTableFilter filter,
			RdmSecurityFilter securityFilter, RdmSession session, IRdmTransaction tran, RdmRowSelectionInfo si,
			boolean confirmedOnly) {
		// The native SQL expression is passed so the view's configured row restriction is part of
		// every page.
		IRdmSelect select = viewSpi.createFindRowsSelect(model.getDataRoot(), new IRdmViewSpi.RdmCreateViewSelectionInfo(
				si.getState(), si), true, tran, offset, count, nativeSqlFilterExpression);
		// Paging is set on the filter here, unlike the HISTORY variant, which passes offset and
		// count to createFindRowsSelect and takes the select's existing filter.
		final RdmFilterDefinition persFilter = select.createFilter(offset, count);
		filter.findRowsFilter(persFilter, securityFilter, session, !confirmedOnly, si, false,
				createColumnProvider(select), usernameValuesProvider);
		return select;
	}

	/**
	 * Turns each physical row into an RdmRow with edit state, workflow state, gpk, ggid, validity
	 * and username, then fills its fields. Hidden values and edit-state changes are read only when
	 * not in confirmed-only mode.
	 */
	private RdmRowResultSet findRowsInternal(int offset, int count, RdmRowSelectionInfo si, long[] outCount,
			RdmTableFilter filter, RdmSecurityFilter securityFilter, RdmSession session,
			IRdmProgressMonitor monitoring, IRdmSelect select, boolean confirmedOnly) {
		List<RdmRow> rows = new ArrayList<RdmRow>();
		// select fills outCount and reports progress to the monitor while it iterates.
		for (IRdmRow pr : select.select(outCount, monitoring)) {
			RdmRowEditState status = getEditState(!confirmedOnly, pr, getRootTable().getPhysicalTable()
					.getEditStateColumn());
			String stateString = getWorkflowStateName(pr);
			RdmWorkflowState state = getWorkflowState(pr);
			Long id = getId(pr);
			// With confirmedOnly the short circuit skips getValid, so every confirmed row is built
			// as valid.
			boolean valid = confirmedOnly || getValid(pr, select);
			// The username is read through the view's column provider, which hands back the root
			// table's username column.
			CaseCapableString userName = pr.getCaseCapableString(columnProvider.getUsernameColumn());
			RdmRow r = new RdmRow(id, getGId(pr), status, userName, state, stateString, valid);
			initFields(r, pr, !confirmedOnly, null, securityFilter);
			rows.add(r);
		}
		return new RdmRowResultSet(rows);
	}

	/**
	 * Looks up one row by ggid at the given level in its own transaction, with deleted rows shown;
	 * lockedUserSeesRow is true for every state except CONFIRMED. Returns null when no row
	 * matches.
	 */
	public RdmRow getRowByGroupGeneratedPk(RdmViewModel.RdmViewLevel rootData, long gid, RdmRowSelectionInfo si,
			RdmSecurityFilter allowedColumnNames, RdmSession session) {
		IRdmTransaction tran = null;
		try {
			tran = persistenceLayer.createTransaction();
			return getRowByGroupGeneratedPk(rootData, gid, si, true, tran, allowedColumnNames, session,
					!RdmRowSelectionInfo.RdmViewMode.CONFIRMED.equals(si.getState()));
		} finally {
			if (tran != null) {
				// finish is called directly here, so an exception from it propagates as thrown
				// rather than wrapped as in safeTransactionClose.
				tran.finish();
			}
		}
	}

	/**
	 * Same as the ggid lookup but matches the level's gpk column alias, in a new transaction that
	 * is finished before returning.
	 */
	public RdmRow getRowByGeneratedPk(RdmViewModel.RdmViewLevel rootData, long id, RdmRowSelectionInfo si,
			RdmSecurityFilter allowedColumnNames, RdmSession session) {
		IRdmTransaction tran = null;
		try {
			tran = persistenceLayer.createTransaction();
			return getRowByGeneratedPk(rootData, id, si, true, tran, allowedColumnNames, session,
					!RdmRowSelectionInfo.RdmViewMode.CONFIRMED.equals(si.getState()));
		} finally {
			if (tran != null) {
				tran.finish();
			}
		}
	}

	/**
	 * Uses the root level and the caller's transaction, so closing the transaction stays with the
	 * caller.
	 */
	@Override
	protected RdmRow getRowByGpk(long id, RdmRowSelectionInfo si, boolean showDeleted, IRdmTransaction trans,
			RdmSecurityFilter allowedColumnNames, RdmSession session, boolean lockedUserSeesRow) {
		return getRowByGeneratedPk(model.getDataRoot(), id, si, showDeleted, trans, allowedColumnNames, session,
				lockedUserSeesRow);
	}

	private RdmRow getRowByGroupGeneratedPk(RdmViewModel.RdmViewLevel rootData, long id, RdmRowSelectionInfo si,
			boolean showDeleted, IRdmTransaction tran, RdmSecurityFilter securityFilter, RdmSession session,
			boolean lockedUserSeesRow) {
		// The ggid column always comes from the root table's physical table, whichever level is
		// passed; the level still shapes the select and its native SQL use.
		IRdmTableNaturalColumn genPkColumn = getRootTable().getPhysicalTable().getGgidColumn();
		return getRowByGeneratedPk(rootData, id, si, showDeleted, tran, securityFilter, session, lockedUserSeesRow,
				genPkColumn);
	}

	private RdmRow getRowByGeneratedPk(RdmViewModel.RdmViewLevel rootData, long id, RdmRowSelectionInfo si,
			boolean showDeleted, IRdmTransaction tran, RdmSecurityFilter securityFilter, RdmSession session,
			boolean lockedUserSeesRow) {
		// The gpk column is the alias the level gives for it, so the lookup matches the gpk as
		// that level's select exposes it.
		IRdmTableNaturalColumn genPkColumn = rootData.getGpkColumnAlias();
		return getRowByGeneratedPk(rootData, id, si, showDeleted, tran, securityFilter, session, lockedUserSeesRow,
				genPkColumn);
	}

	/**
	 * Builds an unpaged select for the level, ANDs an id equality with the security filter, builds
	 * every returned row and returns the first, or null when none match.
	 */
	private RdmRow getRowByGeneratedPk(RdmViewModel.RdmViewLevel rootData, long id, RdmRowSelectionInfo si,
			boolean showDeleted, IRdmTransaction tran, RdmSecurityFilter securityFilter, RdmSession session,
			boolean lockedUserSeesRow, IRdmTableNaturalColumn idColumn) {
		// Changes are read only for EDIT and INPUTS; HISTORY, CONFIRMED and any other state get
		// false. For example, an EDIT lookup returns hidden values and the changed edit state,
		// while a CONFIRMED lookup does not.
		final boolean getChanges;
		if (RdmRowSelectionInfo.HISTORY.equals(si.getState())) {
			getChanges = false;
		} else {
			getChanges = RdmRowSelectionInfo.EDIT.equals(si.getState()) || RdmRowSelectionInfo.INPUTS.equals(si.getState());
		}

		IRdmSelect select = viewSpi.createFindRowsSelect(rootData,
				new IRdmViewSpi.RdmCreateViewSelectionInfo(si.getState(), si.getDate(), si), showDeleted, tran, 0, -1,
				rootData.isRootChild() ? nativeSqlFilterExpression : null);
		final RdmFilterDefinition persFilter = select.getFilter();
		// The AND operator starts with the id equality, the security filter adds its conditions to
		// the same operator, and only then is it made the root expression.
		RdmFilterDefinition.IRdmMultiOperator andOp = persFilter.createMultiOperator("and");
		andOp.addExpression(persFilter.createBinaryOperator("=", persFilter.createColumnExpression(idColumn),
				persFilter.createLiteralExpression(id, idColumn.getType())));
		// lockedUserSeesRow is forwarded to the security filter, which receives the view itself as
		// the entity.
		RdmTableFilter.securityFilter(getColumnProvider(), persFilter, securityFilter, session, lockedUserSeesRow,
				andOp, this);
		persFilter.setRootExpression(andOp);
		List<RdmRow> rows = new ArrayList<RdmRow>();
		for (IRdmRow pr : select.select()) {
			RdmRowEditState status = getEditState(getChanges, pr, getRootTable().getPhysicalTable().getEditStateColumn());
			String stateString = pr.getString(getRootTable().getPhysicalTable().getWorkflowStateColumn());
			RdmWorkflowState wfState = RdmWorkflowState.fromStateString(stateString);
			// The validation result is loaded from the root table by gpk in the same transaction
			// and used both for the row and for each column's messages in initFields.
			RdmValidationResultContainer validationResult = getValidationResult(getId(pr), tran);
			CaseCapableString username = pr.getCaseCapableString(getRootTable().getPhysicalTable().getUsernameColumn());
			RdmRow r = new RdmRow(getId(pr), getGId(pr), status, username, wfState, stateString, validationResult);
			rows.add(r);
			initFields(r, pr, getChanges, validationResult, securityFilter);
		}
		// An empty result returns null; when several rows match, only the first in select order is
		// returned.
		if (rows.size() == 0) {
			return null;
		}
		return rows.get(0);
	}

	private RdmValidationResultContainer getValidationResult(long id, IRdmTransaction tran) {
		return getRootTable().getValidationResult(id, tran);
	}

	/**
	 * Adds one field per view column in model order, marking each as allowed or not, then adds a
	 * system field for every reference-keeping column of the root level. The system fields are
	 * read whatever the security filter says.
	 */
	private void initFields(RdmRow r, IRdmRow pr, boolean getHiddenValue,
			RdmValidationResultContainer validationResult, RdmSecurityFilter allowableColumnNames) {
		for (RdmViewColumn c : getColumns()) {
			// A null security filter allows every column; with a filter holding only "A", column A
			// is added as allowed and column B is still added but marked not allowed.
			final boolean allowed = allowableColumnNames == null || allowableColumnNames.contains(c.getName());
			// Column messages are looked up by column name only when a validation result is given;
			// the list and history readers pass null.
			RdmField field = c.createField(pr, getHiddenValue, validationResult != null ? validationResult.getColumnMessages(c
					.getName()) : null);
			r.addField(field, allowed);
		}
		List<IRdmTableNaturalColumn> systemCols = new ArrayList<>();
		// collectReferenceKeepingColumns fills the list from the root level down, and each of
		// those columns is read straight from the physical row.
		model.getDataRoot().collectReferenceKeepingColumns(systemCols);
		for (IRdmTableNaturalColumn sysCol : systemCols) {
			Object value = pr.getValue(sysCol);
			r.addSystemField(sysCol, value);
		}
	}

	/**
	 * The row id is the root table's gpk read from the physical row.
	 */
	private Long getId(IRdmRow r) {
		return getRootTable().getGpk(r);
	}

	/**
	 * The group id is the root table's ggid read from the physical row.
	 */
	private Long getGId(IRdmRow r) {
		return getRootTable().getGgid(r);
	}

	/**
	 * Validity is decided by the root table for this row and the select it came from.
	 */
	private boolean getValid(IRdmRow r, IRdmSelect select) {
		return model.getDataRoot().getTable().getValid(r, select);
	}

	/**
	 * Builds a HISTORY select at the selection info's date with showDeleted false; offset and
	 * count go to createFindRowsSelect, and the filter is taken with getFilter instead of being
	 * created.
	 */
	private IRdmSelect prepareFindHistoryRowsSelect(int offset, int count, RdmTableFilter filter,
			RdmSecurityFilter securityFilter, RdmSession session, IRdmTransaction tran, RdmRowSelectionInfo si) {
		IRdmSelect select = viewSpi.createFindRowsSelect(model.getDataRoot(), new IRdmViewSpi.RdmCreateViewSelectionInfo(
				RdmRowSelectionInfo.RdmViewMode.HISTORY, si.getDate(), si), false, tran, offset, count,
				nativeSqlFilterExpression);
		final RdmFilterDefinition persFilter = select.getFilter();
		filter.findRowsFilter(persFilter, securityFilter, session, false, si, false, createColumnProvider(select),
				usernameValuesProvider);
		return select;
	}

	/**
	 * All-history rows are built exactly like history-at-date rows; only the select differs.
	 */
	private RdmRowResultSet findRowsAllHistory(int offset, int count, RdmRowSelectionInfo si, long[] outCount,
			RdmTableFilter filter, RdmSecurityFilter securityFilter, RdmSession session,
			IRdmProgressMonitor monitoring, IRdmSelect select) {
		return findHistoryRowsInternal(offset, count, filter, si, outCount, securityFilter, session, monitoring, select);
	}

	/**
	 * Builds rows with edit state, gpk, ggid, username and the from and to datetimes of each
	 * history record; hidden values are always read, and no validation messages are attached.
	 */
	private RdmRowResultSet findHistoryRowsInternal(int offset, int count, RdmTableFilter filter,
			RdmRowSelectionInfo si, long[] outCount, RdmSecurityFilter securityFilter, RdmSession session,
			IRdmProgressMonitor monitoring, IRdmSelect select) {
		List<RdmRow> rows = new ArrayList<RdmRow>();

		// The edit-state column is found by its generated name in the select, which for
		// ALL_HISTORY is the column generated in prepareFindAllHistoryRowsSelect.
		final IRdmTableNaturalColumn editStateColumn = select
				.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.EDIT_STATE);
		for (IRdmRow r : select.select(outCount, monitoring)) {
			CaseCapableString username = getUsername(r);
			// getEditState(si) is true for ALL_HISTORY and EDIT, so all-history rows show changes
			// and HISTORY rows do not.
			RdmRowEditState editState = getEditState(getEditState(si), r, editStateColumn);
			final RdmRow row = new RdmRow(getId(r), getGId(r), editState, username);
			// The from and to datetimes are read through the view's column provider, which gives
			// the root table's history columns.
			row.setFrom(r.getDatetime(getColumnProvider().getFromHistoryColumn()));
			row.setTo(r.getDatetime(getColumnProvider().getToHistoryColumn()));
			initFields(row, r, true, null, securityFilter);
			rows.add(row);
		}
		return new RdmRowResultSet(rows);
	}

	/**
	 * True only for ALL_HISTORY and EDIT; every other state, HISTORY included, returns false.
	 */
	private boolean getEditState(RdmRowSelectionInfo si) {
		switch (si.getState()) {
		case ALL_HISTORY:
		case EDIT:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Creates the view SPI from the persistence factory; run once all tables have their columns,
	 * because the view selects are built from them.
	 */
	public void initAfterAllTablesHaveColumns(IRdmPersistenceFactory persistence) {
		viewSpi = persistence.createViewSpi();
	}

	/**
	 * Converts data saved through the view into the root table's save data, and a view security
	 * filter into one over root-table column names.
	 */
	public static interface IRootDataConvertor {

		RdmRowConvertedToSaveData toRootFields(RdmRowConvertedToSaveData converted, IRdmTransaction tran)
				throws RdmException;

		RdmSecurityFilter toRootFilter(RdmSecurityFilter securityFilter);
	}

	/**
	 * Returns a new RootDataConvertor for the root level and model columns on each call.
	 */
	@Override
	protected IRootDataConvertor getRootConvertor(Map<String, Object> attributes, RdmManager dataManager,
			RdmSecurityUserInstance securityUser) {
		return new RootDataConvertor(getStrucureRoot(), model.getColumns(), dataManager, securityUser, this);
	}

	/**
	 * Insert columns are the root table's, since view rows are stored in the root table.
	 */
	@Override
	protected IRdmTableNaturalColumn[] getInsertNaturalColumns() {
		return getRootTable().getInsertNaturalColumns();
	}

	@Override
	public RdmTableFilter createFilter(RdmTableFilter originFilter) {
		return new RdmTableFilter(originFilter, this);
	}

	/**
	 * Copies the model's column list into a new array on each call, in model order; writes to the
	 * returned array do not change the model's list.
	 */
	@Override
	public RdmViewColumn[] getColumns() {
		List<RdmViewColumn> cols = model.getColumns();
		RdmViewColumn[] out = new RdmViewColumn[cols.size()];
		for (int i = 0; i < cols.size(); i++) {
			out[i] = cols.get(i);
		}
		return out;
	}

	@Override
	public RdmEntityType getEntityType() {
		return RdmEntityType.VIEW;
	}

	/**
	 * Relationships, owners and keys below are all the root table's, so the view shares its root
	 * table's constraints.
	 */
	@Override
	public Rdm1NRelationships get1NParentRelationships() {
		return model.getDataRoot().getTable().get1NParentRelationships();
	}

	@Override
	public Rdm1NRelationships get1NChildRelationships() {
		return model.getDataRoot().getTable().get1NChildRelationships();
	}

	@Override
	public RdmUsersGroupConfig getBusinessOwners() {
		return model.getDataRoot().getTable().getBusinessOwners();
	}

	@Override
	public String getDocLink() {
		return model.getDocLink();
	}

	@Override
	public Collection<RdmUniqueKey> getKeys() {
		return model.getDataRoot().getTable().getKeys();
	}

	@Override
	public String getLabel() {
		return model.getLabel();
	}

	/**
	 * The tables whose confirmations change this view; the history producer reads hcns across them
	 * and receives them on each confirmation.
	 */
	public RdmTable[] getAffectingEntities() {
		return model.getAffectingEntities();
	}

	@Override
	protected RdmTableValidator getTableValidator() {
		return getRootTable().getTableValidator();
	}

	/**
	 * New gpk and ggid values come from the root table's sequences, so rows added through the view
	 * get root-table ids.
	 */
	@Override
	protected long nextGpk() {
		return getRootTable().nextGpk();
	}

	@Override
	protected long nextGgid() {
		return getRootTable().nextGgid();
	}

	private CaseCapableString getUsername(IRdmRow row) {
		return row.getCaseCapableString(columnProvider.getUsernameColumn());
	}

	private Date getFromHistory(IRdmRow row) {
		return row.getDatetime(columnProvider.getFromHistoryColumn());
	}

	private Date getToHistory(IRdmRow row) {
		return row.getDatetime(columnProvider.getToHistoryColumn());
	}

	/**
	 * Returns the history records of one gpk, paged by start and count and ordered by the history
	 * confirm number column. Each row gets the requested id, the UNCHANGED edit state and the from
	 * and to datetimes of its record.
	 */
	public RdmRowResultSet findDetailHistory(final long id, final RdmSecurityFilter securityFilter, final int start,
			final int count, final long[] outCount, RdmSession session) {
		return scheduler.runSynchronously(new RdmOperationsScheduler.IRdmSynchronousRunner<RdmRowResultSet>() {
			@Override
			public RdmRowResultSet run(IRdmProgressMonitor monitoring) {
				RdmRowResultSet rows = new RdmRowResultSet();
				IRdmTransaction tran = persistenceLayer.createTransaction();
				try {
					// The detail history select is built for the root level through the view SPI.
					IRdmSelect selectStmt = viewSpi.createDetailHistorySelect(tran, model.getDataRoot());
					RdmFilterDefinition filter = selectStmt.createFilter(start, count);
					IRdmTableNaturalColumn pkCol = columnProvider.getGpkColumn();
					// The root expression is a single gpk equality, so no security or native SQL
					// row restriction is added here; securityFilter only marks which fields are
					// allowed.
					filter.setRootExpression(filter.createBinaryOperator("=", filter.createColumnExpression(pkCol),
							filter.createLiteralExpression(id, pkCol.getType())));
					filter.addColumnOrderBy(columnProvider.getHistoryConfirmNumberColumn(), true);
					for (IRdmRow r : selectStmt.select(outCount, monitoring)) {
						// The id comes from the argument rather than the row, while the ggid is
						// read from each row.
						RdmRow row = new RdmRow(id, getGId(r), RdmRowEditState.UNCHANGED, getUsername(r));
						row.setFrom(getFromHistory(r));
						row.setTo(getToHistory(r));
						initFields(row, r, true, null, securityFilter);
						rows.add(row);
					}
					return rows;
				} finally {
					safeTransactionClose(tran);
				}
			}
		}, session, "Find history of detail in '" + getLabel() + "'.");
	}

	/**
	 * Accepts null and wraps any exception from finish in an unchecked RuntimeException, so
	 * runners that use it need no throws clause for closing.
	 */
	private void safeTransactionClose(IRdmTransaction tran) {
		if (tran != null) {
			try {
				tran.finish();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	public RdmViewModel.RdmViewLevel getStrucureRoot() {
		return model.getDataRoot();
	}

	/**
	 * Depth-first, pre-order search over getParentData for the level whose unique name equals
	 * levelId. For a root R with parent levels P1 (itself with Q) and P2, the order is R, P1, Q,
	 * P2, and the first match wins; null when no level matches.
	 */
	private RdmViewModel.RdmViewLevel findLevelByIdRecursive(RdmViewModel.RdmViewLevel level, String levelId) {
		if (level.getUniqueName().equals(levelId)) {
			return level;
		}
		RdmViewModel.RdmViewLevel found = null;
		for (RdmViewModel.RdmViewLevel child : level.getParentData()) {
			found = findLevelByIdRecursive(child, levelId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Searches from the root level of the view.
	 */
	public RdmViewModel.RdmViewLevel findLevelById(String levelId) {
		return findLevelByIdRecursive(getStrucureRoot(), levelId);
	}

	/**
	 * Loads the row with this ggid at the given level in read-only edit mode; rowGroupId is
	 * unboxed, so a null id throws a NullPointerException.
	 */
	public RdmRow loadAffectedColumnsData(RdmViewModel.RdmViewLevel level, Long rowGroupId, RdmSecurityFilter filter,
			RdmSession session) {
		return getRowByGroupGeneratedPk(level, rowGroupId.longValue(), RdmRowSelectionInfo.readOnlyEditSI(), filter,
				session);
	}

	@Override
	public RdmUsersGroupConfig getAdditionalOwners() {
		return model.getDataRoot().getTable().getAdditionalOwners();
	}

	@Override
	public boolean isShowInAllEntities() {
		return model.isShowInAllTables();
	}

	@Override
	public String[] getWorkflowStateNames() {
		return getRootTable().getWorkflowStateNames();
	}

	@Override
	public String[] getInputNames() {
		return getRootTable().getInputNames();
	}

	@Override
	public String[] getTags() {
		return getRootTable().getTags();
	}

	@Override
	public RdmSystem[] getSystems() {
		return getRootTable().getSystems();
	}

	@Override
	public void addTags(String tagName, Set<IRdmEntity.RdmHistoryId> ids) {
		getRootTable().addTags(tagName, ids);
	}

	public void removeTags(String tag, Set<IRdmEntity.RdmHistoryId> ids) {
		getRootTable().removeTags(tag, ids);
	}

	public void joinInputRows(Long joinedRowId, Set<IRdmEntity.RdmInputId> inputRowsIds, RdmSession session) {
		getRootTable().joinInputRows(joinedRowId, inputRowsIds, session);
	}

	/**
	 * getColumn matches the view's own columns by exact name and returns null when none matches;
	 * every other method returns the root table's column.
	 */
	private class ColumnProviderImpl implements RdmTableFilter.IRdmDataColumnProvider {
		private final RdmTableFilter.IRdmDataColumnProvider rootColumnProvider;

		ColumnProviderImpl() {
			// The root provider is captured once; the constructor runs during RdmView
			// construction, after the model field has been set.
			this.rootColumnProvider = model.getDataRoot().getTable().getDataColumnProvider();
		}

		@Override
		public IRdmBaseColumn getColumn(String name) {
			for (IRdmColumn c : model.getColumns()) {
				if (c.getName().equals(name)) {
					return c;
				}
			}
			return null;
		}

		@Override
		public IRdmTableNaturalColumn getFromHistoryColumn() {
			return rootColumnProvider.getFromHistoryColumn();
		}

		@Override
		public IRdmTableNaturalColumn getGpkColumn() {
			return rootColumnProvider.getGpkColumn();
		}

		@Override
		public IRdmTableNaturalColumn getToHistoryColumn() {
			return rootColumnProvider.getToHistoryColumn();
		}

		@Override
		public IRdmTableNaturalColumn getUsernameColumn() {
			return rootColumnProvider.getUsernameColumn();
		}

		@Override
		public IRdmTableNaturalColumn getWorkflowStateColumn() {
			return rootColumnProvider.getWorkflowStateColumn();
		}

		@Override
		public IRdmTableNaturalColumn getHistoryConfirmNumberColumn() {
			return rootColumnProvider.getHistoryConfirmNumberColumn();
		}

		@Override
		public IRdmTableNaturalColumn getDeleteColumn() {
			return rootColumnProvider.getDeleteColumn();
		}

		@Override
		public IRdmTableNaturalColumn getExpiryDateColumn() {
			return rootColumnProvider.getExpiryDateColumn();
		}

		@Override
		public IRdmTableNaturalColumn getGgidColumn() {
			return rootColumnProvider.getGgidColumn();
		}

		@Override
		public IRdmTableNaturalColumn getFromBusinessDateColumn() {
			return rootColumnProvider.getFromBusinessDateColumn();
		}

		@Override
		public IRdmTableNaturalColumn getToBusinessDateColumn() {
			return rootColumnProvider.getToBusinessDateColumn();
		}

	}

	/**
	 * Maps save data and security filters from view columns to the root table. Fields of
	 * parent-level columns are not saved themselves; only the foreign-key columns that point at
	 * the chosen parent rows are.
	 */
	public static class RootDataConvertor implements IRootDataConvertor {
		private final RdmViewModel.RdmViewLevel rootLevel;
		private final Collection<RdmViewColumn> columns;
		private final RdmManager dataManager;
		private final RdmSession session;
		private IRdmEntity view;

		public RootDataConvertor(RdmViewModel.RdmViewLevel root, Collection<RdmViewColumn> columns,
				RdmManager dataManager, RdmSecurityUserInstance userSecurity, IRdmEntity view) {
			this.rootLevel = root;
			this.columns = columns;
			this.dataManager = dataManager;
			this.view = view;
			// The session is taken from the security user once and used for every parent-row
			// lookup in toRootFields.
			this.session = userSecurity.getSession();
		}

		/**
		 * Keeps only fields of columns that are not read-only, keyed by alias column, and copies
		 * all attributes. With an editable A, a read-only B and input fields A, B and X, only A
		 * survives.
		 */
		private RdmRowConvertedToSaveData checkFields(RdmRowConvertedToSaveData fields) {
			final RdmRowConvertedToSaveData checkedFields = new RdmRowConvertedToSaveData();
			for (RdmViewColumn c : columns) {
				if (!c.isReadOnly()) {
					RdmSaveField f = fields.get(c.getAliasNaturalColumn());
					if (f != null) {
						checkedFields.getFields().put(c.getAliasNaturalColumn(), f);
					}
				}
			}
			checkedFields.getAttributes().putAll(fields.getAttributes());
			return checkedFields;
		}

		@Override
		public RdmRowConvertedToSaveData toRootFields(RdmRowConvertedToSaveData fields, IRdmTransaction tran)
				throws RdmException {
			RdmRowConvertedToSaveData map = new RdmRowConvertedToSaveData();
			// The input is filtered first, so read-only and unknown fields never reach the root
			// map.
			fields = checkFields(fields);
			// Only root-level columns are copied, re-keyed from their alias column to their
			// natural column in the root table.
			for (RdmViewColumn col : rootLevel.getColumns()) {
				if (fields.containsField(col.getAliasNaturalColumn())) {
					RdmSaveField f = fields.get(col.getAliasNaturalColumn());
					map.getFields().put(col.asNaturalColumn(), f);
				}
			}
			List<RdmViewModel.RdmViewLevel> list = rootLevel.getParentData();
			if (list != null && list.size() > 0) {
				// Parent rows are read in EDIT mode, so pending changes to a parent are seen.
				RdmRowSelectionInfo si = new RdmRowSelectionInfo();
				si.setState(RdmRowSelectionInfo.EDIT);
				for (RdmViewModel.RdmViewLevel level : list) {
					Rdm1NRelationship rel = level.getReferencingRelation();
					RdmTable entity = dataManager.getTable(rel.getParentTableName());
					// The parent ggid comes from the reference attribute named after the
					// relation's ggid foreign-key column; when it is absent no parent is looked up
					// and every foreign-key column gets a null value.
					Long fkId = fields.getRefAttribute(rel.getFkGgidColumn().getName());
					RdmRow pRow = null;
					if (fkId != null) {
						// The parent row is read by ggid without deleted rows, with no security
						// filter and with lockedUserSeesRow true; a missing row leaves pRow null.
						pRow = entity.getRowByGgid(fkId, si, false, tran, null, session, true);
					}
					List<IRdmTableNaturalColumn> cNames = rel.getChildColumns();

					// idx pairs the i-th parent column name with the i-th child column, so both
					// lists must have the same order and length; a longer parent list throws
					// IndexOutOfBoundsException at cNames.get.
					int idx = 0;
					for (String pColName : rel.getParentColumnNames()) {
						Object value = null;
						if (pRow != null) {
							value = pRow.getField(pColName).getValue();
						}
						// Each foreign-key field carries the parent's value, or null, together
						// with the referenced ggid.
						RdmSaveField saveField = new RdmSaveField(value, fkId, null);
						map.getFields().put(cNames.get(idx++), saveField);
					}
				}
			}
			return map;
		}

		/**
		 * Allows the underlying names of the root-level columns plus the child columns of each
		 * parent relation; the other two lists passed to the filter are empty. With root columns A
		 * and B and one relation on FK, the filter allows A, B and FK.
		 */
		@Override
		public RdmSecurityFilter toRootFilter(RdmSecurityFilter entityFilter) {
			List<String> allowable = new ArrayList<String>();
			for (RdmViewColumn col : rootLevel.getColumns()) {
				allowable.add(col.getColumnInUnderlyingEntity().getName());
			}

			List<RdmViewModel.RdmViewLevel> list = rootLevel.getParentData();
			if (list != null && list.size() > 0) {
				for (RdmViewModel.RdmViewLevel level : list) {
					Rdm1NRelationship rel = level.getReferencingRelation();
					allowable.addAll(Arrays.asList(rel.getChildColumnNames()));
				}
			}
			return new RdmSecurityFilter(allowable, Collections.<String> emptyList(), Collections.<String> emptyList(),
					view);
		}
	}

	/**
	 * Public access to a converter for the given manager and security user, built the same way as
	 * getRootConvertor.
	 */
	public IRootDataConvertor getRootDataConvertor(RdmManager context, RdmSecurityUserInstance userSecurity) {
		return new RootDataConvertor(getStrucureRoot(), model.getColumns(), context, userSecurity, this);
	}

	/**
	 * Lays out export columns with gpk at index 0, ggid at index 1 and the data columns shifted by
	 * two. Three allowed view columns give five export columns, and export index 2 is input index
	 * 0.
	 */
	private static class SynchronizeExportColumnsMessenger implements IRdmSynchronizeColumnsProvider {
		private final RdmExportColumn[] columns;

		SynchronizeExportColumnsMessenger(IRdmColumn[] columns, IRdmTransaction tran, RdmSession session,
				IRdmTableNaturalColumn primaryKey, IRdmPersistenceLayer persistenceLayer,
				IRdmTableNaturalColumn groupPrimaryKey, final SerializerFormat format) {
			this.columns = new RdmExportColumn[columns.length + 2];
			this.columns[0] = new RdmExportColumn(primaryKey, RdmStepColumnType.PRIMARY_KEY, format);
			this.columns[1] = new RdmExportColumn(groupPrimaryKey, RdmStepColumnType.GROUP_PRIMARY_KEY, format);

			for (int i = 2; i < this.columns.length; i++) {
				this.columns[i] = new RdmExportColumn(columns[i - 2], persistenceLayer, format);
			}
		}

		@Override
		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public String getName(int i) {
			return columns[i].getName();
		}

		@Override
		public String getHeaderName(int i) {
			// The header is the column name followed by its step type in brackets.
			return columns[i].getName() + "[" + columns[i].getType().toString() + "]";
		}

		@Override
		public RdmColumnType getType(int i) {
			return columns[i].getColumnType();
		}

		@Override
		public String serialize(int i, IRdmRow r) {
			return columns[i].serialize(r);
		}
	}

	/**
	 * Keeps the view columns the security filter allows, in view order; the filter must not be
	 * null here because contains is called on it.
	 */
	private IRdmColumn[] getSynchronizeColumns(RdmSecurityFilter securityFilter) {
		List<IRdmColumn> allowedColumns = new ArrayList<IRdmColumn>();
		for (IRdmColumn c : getColumns()) {
			if (securityFilter.contains(c.getName())) {
				allowedColumns.add(c);
			}
		}
		return allowedColumns.toArray(new IRdmColumn[0]);
	}

	/**
	 * Runs the export in its own transaction that is finished afterwards, with no row visitor.
	 */
	@Override
	public void synchronizeExport(final RdmStepCommunicationWriter os, final RdmSecurityFilter securityFilter,
			final RdmSession session, final String system, final Date atDate, final Date incDate,
			final boolean ignoreBusinessDates, final boolean deduplicateIncrement, final RdmTableFilter filter,
			final SerializerFormat format) throws RdmException {

		IRdmTransaction tran = persistenceLayer.createTransaction();
		try {
			synchronizeExport(tran, os, securityFilter, session, system, atDate, null, filter, ignoreBusinessDates,
					format);
		} finally {
			if (tran != null) {
				tran.finish();
			}
		}

	}

	/**
	 * Builds a current-state-at-date history select, applies the caller's filter in HISTORY mode,
	 * sets up the export columns and streams the rows into the writer; the streamed result set is
	 * always closed in finally.
	 */
	private void synchronizeExport(final IRdmTransaction tran, final IRdmTableDataWriter os,
			final RdmSecurityFilter securityFilter, final RdmSession session, final String system, final Date atDate,
			final IRdmSynchronizeDataProvider rowVisitor, final RdmTableFilter filter,
			final boolean ignoreBusinessDates, final SerializerFormat format) throws RdmException {
		IRdmSelect.IRdmResultSet exportRs = null;
		try {

			IRdmSelect select = null;
			SynchronizeExportColumnsMessenger exportColumns = null;

			final RdmRowSelectionInfo si = new RdmRowSelectionInfo();
			si.setState(RdmRowSelectionInfo.HISTORY);

			// The select is unpaged (offset 0, count -1) and carries the native SQL restriction
			// and the ignoreBusinessDates flag.
			select = viewSpi.createHistoryCurrentStateSelect(model.getDataRoot(), tran, 0, -1, atDate,
					nativeSqlFilterExpression, ignoreBusinessDates);

			// createFilter wraps the caller's filter so it is bound to this view before it is
			// applied.
			createFilter(filter).findRowsFilter(select.createFilter(), securityFilter, session, false, si, false,
					createColumnProvider(select), usernameValuesProvider);

			// The gpk and ggid columns come from the view's column provider, that is from the root
			// table, so their values line up with the view's rows.
			exportColumns = new SynchronizeExportColumnsMessenger(getSynchronizeColumns(securityFilter), tran, session,
					getColumnProvider().getGpkColumn(), persistenceLayer, getColumnProvider().getGgidColumn(), format);
			// selectBig is used because an export can hold every row of the view.
			exportRs = select.selectBig();

			// The CSV data provider walks the big result set and serializes each row through the
			// export columns.
			os.writeTable(new RdmCsvSynchronizeDataProvider(exportRs, exportColumns, rowVisitor));

		} catch (UnsupportedEncodingException e) {
			// An encoding error becomes an IllegalStateException, other I/O errors a
			// RuntimeException, and an RdmSynchronizeException is unwrapped to its RdmException.
			throw new IllegalStateException("Internal error");
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (RdmSynchronizeException e) {
			throw e.getRdmException();
		} finally {
			// Closing here covers both a finished write and one stopped by an exception.
			if (exportRs != null) {
				exportRs.close();
			}
		}
	}

	/**
	 * Runs on the scheduler and under the view's lock; the fields are re-keyed to alias columns by
	 * convertAttrs before validation, and a new converter is built for each call.
	 */
	public RdmValidationResultContainer validateEditRow(final Long id, final RdmRowToSaveData fields,
			final RdmManager dataManager, final RdmSession session, final RdmSecurityUserInstance securityUser,
			final RdmSecurityFilter viewFilter) {
		return scheduler.runSynchronously(new RdmOperationsScheduler.IRdmSynchronousRunner<RdmValidationResultContainer>() {

			@Override
			public RdmValidationResultContainer run(final IRdmProgressMonitor monitoring) throws RdmException {
				return lockManager.run(new RdmLockManager.IRdmLockManagerRunner<RdmValidationResultContainer>() {

					@Override
					public RdmValidationResultContainer run() throws RdmException {
						RootDataConvertor convertor = new RootDataConvertor(getStrucureRoot(), model.getColumns(),
								dataManager, securityUser, RdmView.this);
						return validateEditRowInternal(id, convertAttrs(fields), convertor, session, viewFilter,
								persistenceLayer, monitoring);
					}
				});

			}
		}, session, "Validate edited row of '" + getLabel() + "'.");
	}

	/**
	 * Runs under the view's lock but not through the scheduler; the fields are handed over as
	 * given, without convertAttrs.
	 */
	public RdmValidationResultContainer validateNewRow(final RdmRowToSaveData fields, final RdmManager dataManager,
			final RdmSession session, final RdmSecurityUserInstance securityUser,
			final RdmSecurityFilter securityFilter) throws RdmException {
		return lockManager.run(new RdmLockManager.IRdmLockManagerRunner<RdmValidationResultContainer>() {

			@Override
			public RdmValidationResultContainer run() throws RdmException {
				RootDataConvertor convertor = new RootDataConvertor(getStrucureRoot(), model.getColumns(), dataManager,
						securityUser, RdmView.this);
				return validateNewRowInternal(fields, convertor, session, securityFilter, persistenceLayer);
			}
		});
	}

	/**
	 * Takes an aux table from the pool, selects EDIT-mode rows with deleted rows included and the
	 * native SQL restriction, keeps only editable rows, and inserts their gpk and ggid pairs into
	 * the aux table.
	 */
	@Override
	public IRdmAuxiliaryGpksTableHandle fillEditableIdsIntoAuxTable(RdmBulkOperationSelector selector,
			IRdmTransaction tran, RdmSession session) {
		final IRdmAuxiliaryGpksTableHandle auxTable = idsAuxiliaryTablesPool.getTable(tran);
		final IRdmSelect select = viewSpi.createFindRowsSelect(getStrucureRoot(), new IRdmViewSpi.RdmCreateViewSelectionInfo(
				RdmRowSelectionInfo.RdmViewMode.EDIT, null), true, tran, 0, -1, nativeSqlFilterExpression);

		final RdmFilterDefinition filter = select.createFilter();
		selector.getTableFilter().findEditableRowsFilter(filter, selector.getSecurityFilter(), session,
				selector.getRSI(), createColumnProvider(select), usernameValuesProvider);

		// Source and target columns are positional: the view's gpk goes to the aux gpk column and
		// its ggid to the aux ggid column.
		select.insertIntoTable(auxTable.getPhysicalTable(), new IRdmTableNaturalColumn[] { columnProvider.getGpkColumn(),
				columnProvider.getGgidColumn() }, new IRdmTableNaturalColumn[] {
				auxTable.getGpkColumn(), auxTable.getGgidColumn() }, true, Optional.empty());
		return auxTable;
	}

	/**
	 * Delegates with confirmedOnly false and no history date.
	 */
	@Override
	public IRdmAuxiliaryGpksTableHandle fillGpksIntoAuxTable(RdmBulkOperationSelector selector, IRdmTransaction tran,
			RdmSession session, boolean onlyEditedRows, boolean editedOnlyByCurrentUser) {
		return fillIdsIntoAuxTable(selector, tran, session, false, null,
				onlyEditedRows, editedOnlyByCurrentUser);
	}

	/**
	 * Three modes. With onlyEditedRows set, it takes the edited rows of the session user. With
	 * confirmedOnly and a history date, it takes the confirmed state at that date. Otherwise it
	 * takes the EDIT-mode rows. Callers in this class always pass confirmedOnly false and a null
	 * date, so the second branch is never reached from here.
	 */
	private IRdmAuxiliaryGpksTableHandle fillIdsIntoAuxTable(RdmBulkOperationSelector selector, IRdmTransaction tran,
			RdmSession session, boolean confirmedOnly, Date historyDate, boolean onlyEditedRows,
			boolean editedOnlyByCurrentUser) {
		final IRdmAuxiliaryGpksTableHandle auxTable = idsAuxiliaryTablesPool.getTable(tran);
		final IRdmSelect select;
		// Edited-rows mode ANDs the table filter with a username equality on the session user.
		if (onlyEditedRows) {
			select = viewSpi.createEditedRowsSelect(getStrucureRoot(), tran, 0, -1, nativeSqlFilterExpression);
			final RdmFilterDefinition filter = select.createFilter();
			final RdmFilterDefinition.IRdmMultiOperator andOp = selector.getTableFilter().createAndFilter(filter, true,
					createColumnProvider(select));
			// The username literal uses the type of the root table's username column, and the
			// condition is added to the AND operator before it becomes the root expression.
			andOp.addExpression(filter.createBinaryOperator("=",
					filter.createColumnExpression(columnProvider.getUsernameColumn()),
					filter.createLiteralExpression(session.getUsername(), columnProvider.getUsernameColumn().getType())));
			filter.setRootExpression(andOp);
		} else if (confirmedOnly && historyDate != null) {
			// The history select is built with the last flag true, the same position that carries
			// ignoreBusinessDates in synchronizeExport.
			select = viewSpi.createHistoryCurrentStateSelect(getStrucureRoot(), tran, 0, -1, historyDate,
					nativeSqlFilterExpression, true);
			final RdmFilterDefinition filter = select.createFilter();
			selector.getTableFilter().findRowsFilter(filter, selector.getSecurityFilter(), session, false,
					selector.getRSI(), editedOnlyByCurrentUser, createColumnProvider(select), usernameValuesProvider);
		} else {
			// The default branch selects EDIT-mode rows with deleted rows included and passes true
			// after the session, where the history branch passes false.
			select = viewSpi.createFindRowsSelect(getStrucureRoot(), new IRdmViewSpi.RdmCreateViewSelectionInfo(
					RdmRowSelectionInfo.RdmViewMode.EDIT, null), true, tran, 0, -1, nativeSqlFilterExpression);
			final RdmFilterDefinition filter = select.createFilter();
			selector.getTableFilter().findRowsFilter(filter, selector.getSecurityFilter(), session, true,
					selector.getRSI(), editedOnlyByCurrentUser, createColumnProvider(select), usernameValuesProvider);
		}

		// Whichever branch ran, the same gpk and ggid pair is inserted into the aux table.
		select.insertIntoTable(auxTable.getPhysicalTable(), new IRdmTableNaturalColumn[] { columnProvider.getGpkColumn(),
				columnProvider.getGgidColumn() }, new IRdmTableNaturalColumn[] {
				auxTable.getGpkColumn(), auxTable.getGgidColumn() }, true, Optional.empty());
		return auxTable;
	}

	@Override
	protected RdmOperationsScheduler getScheduler() {
		return scheduler;
	}

	@Override
	protected RdmLockManager.RdmLocalLockManager<?> getLockManager() {
		return lockManager;
	}

	@Override
	protected IRdmPersistenceLayer getPersistenceLayer() {
		return persistenceLayer;
	}

	@Override
	protected RdmStaticConfigurationContainer.RdmTableIdsAuxiliaryTablesPool getIdsAuxTablesPool() {
		return idsAuxiliaryTablesPool;
	}

	/**
	 * Uses the same prepareSelect as paging, but unpaged, and streams it through selectBig for the
	 * export.
	 */
	@Override
	protected IExportResultSet createExportResultSet(IRdmTransaction tran, RdmTableFilter filter,
			RdmRowSelectionInfo si, RdmSecurityFilter securityFilter, RdmSession session, SerializerFormat format)
			throws RdmException {
		boolean confirmedOnly = RdmRowSelectionInfo.CONFIRMED.equals(si.getState());
		IRdmSelect select = prepareSelect(0, -1, filter, securityFilter, session, tran, si, confirmedOnly);
		return adaptToExportResultSet(select.selectBig());
	}

	@Override
	protected RdmTableFilter exportFilter(RdmTableFilter filter, String relationName, Long parentId) {

		// A new filter bound to this view is built only when both a relation name and a parent id
		// are given; otherwise the caller's filter is returned unchanged.
		if (relationName != null && parentId != null) {
			return new RdmTableFilter(filter, this);
		}
		return filter;
	}

	/**
	 * Depth-first, pre-order search matching the level's table name; when a table appears at
	 * several levels, the first reached wins, and null means the table is not in the view.
	 */
	private RdmViewModel.RdmViewLevel findLevelForTableInternal(RdmViewModel.RdmViewLevel level, String name) {
		if (level.getTable().getName().equals(name)) {
			return level;
		}
		for (RdmViewModel.RdmViewLevel l : level.getParentData()) {
			RdmViewModel.RdmViewLevel ret = findLevelForTableInternal(l, name);
			if (ret != null) {
				return ret;
			}
		}
		return null;
	}

	public RdmViewModel.RdmViewLevel findLevelForTable(String tableName) {
		return findLevelForTableInternal(model.getDataRoot(), tableName);
	}

	/**
	 * Edited-id selects come from the root table, where view edits are stored.
	 */
	@Override
	protected IRdmSelect createUsersEditedIdsSelect(IRdmTransaction tran, String username) {
		return getRootTable().createUsersEditedIdsSelect(tran, username);
	}

	@Override
	protected IRdmSelect prepareEditOrConfirmedRowsSelect(IRdmTransaction tran, int offset, int count,
			RdmTableFilter filter, boolean confirmedOnly, RdmSecurityFilter securityFilter, RdmSession session,
			RdmRowSelectionInfo si, IRdmCart.IRdmCartIdsProvider cartIdsProvider) {
		// Always builds an unpaged select through prepareFindRowsSelect with the given
		// confirmedOnly.
		return prepareFindRowsSelect(0, -1, filter, securityFilter, session, tran, si, confirmedOnly);
	}

	/**
	 * Returns null for a null column or for one that is not a view column; for a view column, it
	 * builds the messenger from the relationship including root columns and from the view column's
	 * parent column.
	 */
	@Override
	public RdmEntity.Rdm1NRelationshipColumnMessenger getRelationship(IRdmColumn column) {
		if (column == null) {
			return null;
		}
		for (RdmViewColumn vc : getColumns()) {
			// Matching uses equals against each view column, so a column from another entity does
			// not match.
			if (column.equals(vc)) {
				RdmViewColumn vcc = (RdmViewColumn) vc;
				Rdm1NRelationship rel = vcc.getRelationshipIncludingRootColumns();
				return new RdmEntity.Rdm1NRelationshipColumnMessenger(rel, vcc.getParentColumn());
			}
		}
		return null;
	}

	/**
	 * Runs internalCountRows on the scheduler under the label "Count of" plus the view label.
	 */
	public Long countRows(final RdmTableFilter filter, final RdmRowSelectionInfo si,
			final RdmSecurityFilter securityFilter, final RdmSession session) {
		return scheduler.runSynchronously(new RdmOperationsScheduler.IRdmSynchronousRunner<Long>() {
			@Override
			public Long run(IRdmProgressMonitor monitoring) throws RdmException {
				IRdmTransaction tran = null;
				try {
					tran = persistenceLayer.createTransaction();
					return internalCountRows(filter, si, securityFilter, session);
				} finally {
					if (tran != null) {
						tran.finish();
					}
				}
			}
		}, session, "Count of '" + getLabel() + "'");
	}

	private Long internalCountRows(RdmTableFilter filter, RdmRowSelectionInfo si, RdmSecurityFilter securityFilter,
			RdmSession session) throws RdmException {
		// The filter passed on is the result of mergeOrders(null), not the caller's filter itself.
		final RdmTableFilter filterMergedWithDefaultFitler = filter.mergeOrders(null);
		IRdmTransaction tran = null;
		try {
			tran = persistenceLayer.createTransaction();
			// The four listed states count with the same select that findRows would page, built
			// unpaged.
			switch (si.getState()) {
			case EDIT:
			case CONFIRMED:
			case HISTORY:
			case ALL_HISTORY:
				boolean confirmedOnly = RdmRowSelectionInfo.CONFIRMED.equals(si.getState());
				final IRdmSelect select = prepareSelect(0, -1, filterMergedWithDefaultFitler, securityFilter, session,
						tran, si, confirmedOnly);
				return select.count();
			// INPUTS always counts as zero for a view.
			case INPUTS:
				return 0L;
			// Any other state throws IllegalStateException with the state in the message.
			default:
				throw new IllegalStateException("Internal error, row selection mode is not supported : "
						+ si.getState());
			}
		} finally {
			if (tran != null) {
				tran.finish();
			}
		}
	}

	/**
	 * Label rows of parents are not available for views; every call throws IllegalStateException.
	 */
	@Override
	public List<List<RdmRow>> findParentLabelRows(final Collection<Long> parentIds,
			final RdmSecurityFilter parentFilter, final RdmEntity child, final Long childId, final RdmTable childTable,
			final RdmRowSelectionInfo rsi, final RdmSession session) {
		throw new IllegalStateException("Operation 'findLabelRows' is not supported on views");
	}

	/**
	 * Returns the same instance it is given; findRows calls it before reading the state.
	 */
	private static RdmRowSelectionInfo ensureBusinessDate(RdmRowSelectionInfo si) {
		return si;
	}

	/**
	 * Builds a filter column provider for one select: validation-valid and edit-state columns come
	 * from the root table's provider made for this select, and every other column from the view's
	 * column provider.
	 */
	@Override
	protected RdmTableFilter.IRdmColumnProvider createColumnProvider(final IRdmSelect select) {
		RdmTableFilter.IRdmColumnProvider rootColumnProvider = getRootTable().createColumnProvider(select);

		return new RdmTableFilter.IRdmColumnProvider() {

			@Override
			public IRdmTableNaturalColumn getWorkflowStateColumn() {
				return getColumnProvider().getWorkflowStateColumn();
			}

			@Override
			public IRdmTableNaturalColumn getUsernameColumn() {
				return getColumnProvider().getUsernameColumn();
			}

			@Override
			public IRdmTableNaturalColumn getToHistoryColumn() {
				return getColumnProvider().getToHistoryColumn();
			}

			@Override
			public IRdmTableNaturalColumn getToBusinessDateColumn() {
				return getColumnProvider().getToBusinessDateColumn();
			}

			@Override
			public IRdmTableNaturalColumn getGpkColumn() {
				return getColumnProvider().getGpkColumn();
			}

			@Override
			public IRdmTableNaturalColumn getHistoryConfirmNumberColumn() {
				return getColumnProvider().getHistoryConfirmNumberColumn();
			}

			@Override
			public IRdmTableNaturalColumn getGgidColumn() {
				return getColumnProvider().getGgidColumn();
			}

			@Override
			public IRdmTableNaturalColumn getFromHistoryColumn() {
				return getColumnProvider().getFromHistoryColumn();
			}

			@Override
			public IRdmTableNaturalColumn getFromBusinessDateColumn() {
				return getColumnProvider().getFromBusinessDateColumn();
			}

			@Override
			public IRdmTableNaturalColumn getExpiryDateColumn() {
				return getColumnProvider().getExpiryDateColumn();
			}

			@Override
			public IRdmTableNaturalColumn getDeleteColumn() {
				return getColumnProvider().getDeleteColumn();
			}

			@Override
			public IRdmBaseColumn getColumn(String name) {
				return getColumnProvider().getColumn(name);
			}

			// These two come from the select-specific root provider because they depend on how the
			// select was built.
			@Override
			public IRdmTableNaturalColumn getValidationValidColumn() {
				return rootColumnProvider.getValidationValidColumn();
			}

			@Override
			public IRdmTableNaturalColumn getEditStateColumn() {
				return rootColumnProvider.getEditStateColumn();
			}
		};
	}

	/**
	 * Re-keys each field from its view column to that column's alias natural column and copies all
	 * attributes. A field of column A becomes a field of A's alias, which checkFields and
	 * toRootFields then look up.
	 */
	@Override
	protected RdmRowConvertedToSaveData convertAttrs(RdmRowToSaveData attrs) {
		final RdmRowConvertedToSaveData convertedAttrs = new RdmRowConvertedToSaveData();
		for (Map.Entry<IRdmColumn, RdmSaveField> en : attrs.getFields().entrySet()) {
			convertedAttrs.getFields().put(en.getKey().getAliasNaturalColumn(), en.getValue());
		}
		convertedAttrs.getAttributes().putAll(attrs.getAttributes());
		return convertedAttrs;
	}

	@Override
	public RdmOperationsScheduler.RdmOperationResult assignToUser(RdmBulkOperationSelector selector,
			RdmSession session) throws RdmException {
		return getRootTable().assignToUser(selector, session);
	}

	/**
	 * Returns the alias natural columns in model order, one per view column.
	 */
	@Override
	protected IRdmTableNaturalColumn[] getDataNaturalColumns() {
		final List<RdmViewColumn> columns = model.getColumns();
		final IRdmTableNaturalColumn[] naturalColumns = new IRdmTableNaturalColumn[columns.size()];
		int i = 0;
		for (final RdmViewColumn c : columns) {
			naturalColumns[i] = c.getAliasNaturalColumn();
			++i;
		}
		return naturalColumns;
	}

	/**
	 * Decided by the root table.
	 */
	@Override
	public boolean omitMoveToPublish() {
		return getRootTable().omitMoveToPublish();
	}

	/**
	 * Owns the producer that builds and maintains the all-history data for the view, with key
	 * columns taken from the model once at construction.
	 */
	private class History {

		private final RdmHistoryCompareAsyncProducer historyProducer;
		/**
		 * Computed once from the model and returned by the strategy's getKeyColumns.
		 */
		private final RdmTableNaturalColumnDescription[] keyColumns;

		public IRdmTableNaturalColumn getHcnColumn() {
			return historyProducer.getHcnColumn();
		}

		public IRdmTableNaturalColumn getToHcnColumn() {
			return historyProducer.getToHcnColumn();
		}

		public IRdmTableNaturalColumn getFromColumn() {
			return historyProducer.getFromColumn();
		}

		public IRdmTableNaturalColumn getToColumn() {
			return historyProducer.getToColumn();
		}

		public IRdmTableNaturalColumn getUsernameColumn() {
			return historyProducer.getUsernameColumn();
		}

		public IRdmPersistenceLayer.IRdmPhysicalTable getHistoryTable() {
			return historyProducer.getHistoryTable();
		}

		History(RdmSession session, ISimpleServerMessageReporter messages, boolean async) throws SQLException {
			// Set before the producer is created because the strategy's getKeyColumns reads this
			// field, and the producer may call the strategy while it is being built.
			this.keyColumns = createAllHistoryKeyColumns();
			this.historyProducer = new RdmHistoryCompareAsyncProducer(session, RdmView.this.persistenceLayer,
					new RdmHistoryCompareAsyncProducer.IRdmHistoryStrategy() {

						@Override
						public IRdmTableNaturalColumn getToHistoryConfirmNumberColumn() {
							return getRootTable().getPhysicalTable().getHistoryTable()
									.getToHistoryConfirmNumberColumn();
						}

						@Override
						public IRdmTableNaturalColumn getToHistoryColumn() {
							return getRootTable().getPhysicalTable().getHistoryTable().getToHistoryColumn();
						}

						@Override
						public String getInitOperationLabel() {
							return "All history for '" + getLabel() + "'";
						}

						@Override
						public IRdmTableNaturalColumn getHistoryConfirmNumberColumn() {
							return getRootTable().getPhysicalTable().getHistoryTable().getHistoryConfirmNumberColumn();
						}

						@Override
						public RdmTableNaturalColumnDescription[] getKeyColumns() {
							return History.this.keyColumns;
						}

						@Override
						public IRdmTableNaturalColumn getFromHistoryColumn() {
							return getRootTable().getPhysicalTable().getHistoryTable().getFromHistoryColumn();
						}

						@Override
						public RdmMessageTO createErrorCreatingData() {
							return serverMessages.viewAllHistoryError(getLabel());
						}

						// Registers the root ggid column in the history table first, then each
						// view column's alias column, recording the mapping in a CollectResult;
						// after that the reference-keeping columns are added to the data columns
						// but not registered. A view with two columns adds ggid, two aliases and
						// then the reference columns, and the result maps two view columns.
						@Override
						public RdmHistoryCompareAsyncProducer.IRdmHistoryStrategy.IRdmHistoryCollectResult collectAndCreateDataColumns(
								Collection<IRdmTableNaturalColumn> dataColumns,
								IRdmPersistenceLayer.IRdmPhysicalTable historyTable) {
							final IRdmTableNaturalColumn rootGgidColumn = getRootTable().getPhysicalTable()
									.getGgidColumn();
							dataColumns.add(rootGgidColumn);
							final CollectResult result = new CollectResult(historyTable.registerColumn(
									rootGgidColumn.getName(), rootGgidColumn.getType(), rootGgidColumn.getDbSizeType()));
							for (RdmViewColumn column : RdmView.this.getColumns()) {
								final IRdmTableNaturalColumn aliasNaturalColumn = column.getAliasNaturalColumn();
								dataColumns.add(aliasNaturalColumn);
								result.registerColumns(column, historyTable.registerColumn(aliasNaturalColumn.getName(),
										aliasNaturalColumn.getType(), aliasNaturalColumn.getDbSizeType()));
							}
							model.getDataRoot().collectReferenceKeepingColumns(dataColumns);
							return result;
						}

						@Override
						public void appendSelect(IRdmStatements.IRdmSqlSelectBuilder b, long hcn) {
							// History rows are selected through the view SPI at the given hcn with
							// the same native SQL restriction as the current view.
							viewSpi.appendHistorySelect(model.getDataRoot(), hcn, b, b.getParameters(),
									nativeSqlFilterExpression);
						}

						@Override
						public IRdmSelect createSelectAllDistinctHcns(IRdmTransaction tran,
								IRdmTableNaturalColumn[] outHcnColumn, IRdmTableNaturalColumn[] outFromColumn,
								IRdmTableNaturalColumn[] outUsernameColumn) {
							// Distinct hcns are collected over every affecting entity of the view,
							// and the output arrays receive the hcn, from and username columns.
							return managerSpi.createSelectAllDistinctHcns(tran, RdmView.this.getAffectingEntities(),
									outHcnColumn, outFromColumn, outUsernameColumn);
						}

						@Override
						public void writeTmpTableCreated(IRdmPersistenceLayer.IRdmPhysicalTable historyTable) {
							// Messages may be null, and then nothing is reported about the
							// temporary table.
							if (messages != null) {
								messages.info("All history temporary table '" + historyTable.toString() + "' for view '"
										+ getLabel() + "' created.");
							}
						}

						@Override
						public RdmColumnType getUsernameColumnType() {
							// The username column type is the root table's.
							return getRootTable().getPhysicalTable().getUsernameColumn().getType();
						}
					}, scheduler, async, messages, afterTableCreateSqlRunner);
		}

		/**
		 * Delegates to the producer; findRows calls it before reading all history.
		 */
		public void waitForData() throws RdmException {
			historyProducer.waitForData();
		}

		/**
		 * Forwards each confirmation with the view's affecting tables so the producer can bring
		 * the history up to date.
		 */
		public void confirmed(Collection<RdmTable> confirmedTables, long hcn, Date at, RdmSession session,
				RdmTable[] affectingTables) {
			historyProducer.confirmed(confirmedTables, hcn, at, session, affectingTables);
		}
	}

	/**
	 * Maps each view column to the history-table column registered for it and holds the history
	 * ggid column; getColumn returns null for a column that was never registered.
	 */
	private static class CollectResult implements RdmHistoryCompareAsyncProducer.IRdmHistoryStrategy.IRdmHistoryCollectResult {
		private final Map<RdmViewColumn, IRdmTableNaturalColumn> dataSetColumnToHistoryColumn = new HashMap<>();
		private final IRdmTableNaturalColumn ggidColumn;

		CollectResult(IRdmTableNaturalColumn ggidColumn) {
			this.ggidColumn = ggidColumn;
		}

		public IRdmTableNaturalColumn registerColumns(RdmViewColumn column, IRdmTableNaturalColumn historyColumn) {
			dataSetColumnToHistoryColumn.put(column, historyColumn);
			return historyColumn;
		}

		public IRdmTableNaturalColumn getColumn(RdmViewColumn c) {
			return dataSetColumnToHistoryColumn.get(c);
		}

		@Override
		public IRdmTableNaturalColumn getGgidColumn() {
			return ggidColumn;
		}
	}

	/**
	 * Builds the history only when incremental support is on, otherwise it stays null; each call
	 * replaces any earlier History with a new one.
	 */
	public void createStructuresInDatabase(RdmSession session, ISimpleServerMessageReporter messages, boolean async)
			throws SQLException {
		if (supportsIncremental) {
			history = new History(session, messages, async);
		}
	}

	/**
	 * Confirmations are ignored when no history has been built.
	 */
	@Override
	public void confirmed(Collection<RdmTable> confirmedTables, long hcn, Date at, RdmSession session) {
		if (history != null) {
			history.confirmed(confirmedTables, hcn, at, session, getAffectingEntities());
		}
	}

	private RdmTableNaturalColumnDescription[] createAllHistoryKeyColumns() {
		return model.createAllHistoryKeyColumns();
	}

	/**
	 * A view always reports an empty set of affected parent table ids.
	 */
	@Override
	public RdmSetOfTablesIds affectedParentTablesIds(IRdmNaturalColumnsValuesProvider valuesProvider) {
		return new RdmSetOfTablesIds();
	}

	public boolean supportsIncrementalMode() {
		return supportsIncremental;
	}

	/**
	 * A configured native SQL filter always counts as a row restriction, whatever the security
	 * filter; otherwise the superclass decides.
	 */
	@Override
	protected boolean hasRowsRestrictions(RdmSecurityFilter securityFilter) {
		return nativeSqlFilterExpression != null || super.hasRowsRestrictions(securityFilter);
	}
}
