package com.garnolor.rdm.manager.data;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.config.RdmWorkflowEditActionTypeConfig;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultContainer;
import com.garnolor.rdm.manager.data.workflow.IRdmTableRowChangesProvider;
import com.garnolor.rdm.manager.data.workflow.IRdmTableRowStateProvider;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowAllTablesEngine;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowAllTablesSession;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowSession;
import com.garnolor.rdm.manager.data.workflow.RdmWorkflowState;
import com.garnolor.rdm.manager.data.workflow.RdmWorkflowStateMessenger;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Table entity whose rows are read and changed through tableSpi, described physically by
 * physicalTable, validated by tableValidator and moved through workflow states by workflowEngine.
 */
public class RdmTable extends RdmEntity {

    private IRdmWorkflowAllTablesEngine workflowEngine;

	private IRdmTableSpi tableSpi;

	private RdmColumn[] columns;


	private final RdmPhysicalDescriptionsForEntity physicalTable;

	private RdmTableValidator tableValidator;
	
	/** instance of column provider used for filters */
	private RdmTableFilter.IRdmDataColumnProvider columnProviderInstance;

	private RdmBusinessDates businessDates;

    /**
     * Holds a row's edit state, its serialized workflow statements, expiry date, natural column
     * values and username, as read from one row.
     */
    public static class StateMessenger {

        public final RdmRowEditState rowStatus;

        public final String statementsString;

        private final Date expiryDate;

		private final IRdmNaturalColumnsValuesProvider col2Values;

		private final String username;

		public StateMessenger(RdmRowEditState rowStatus, String statementsString, Date expiryDate, IRdmNaturalColumnsValuesProvider col2Values, String username) {
			super();
			this.rowStatus = rowStatus;
			this.statementsString = statementsString;
			this.expiryDate = expiryDate;
			// Wraps the given provider in an RdmNaturalColumnsValuesContainer instead of keeping
			// the caller's instance.
			this.col2Values = new RdmNaturalColumnsValuesContainer(col2Values);
			this.username = username;
		}

		public Date getExpiryDate() {
			return expiryDate;
		}

		public IRdmNaturalColumnsValuesProvider getCol2Values() {
			return col2Values;
		}

		public String getUsername() {
			return username;
		}
    }

    /**
	 * Initializes the changes provider to return pairs gpk - edit state for all
	 * records changed in this manager.
	 * @param cr container to receive the state mapping
	 * @param tran db transaction
	 * @param idsTable table containing rows that should be validated
	 */
	private void computeChangesToConfirm(RdmConfirmChanges cr, IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle idsTable) {
		// Selects only gpk, workflow state and edit state for the rows listed in idsTable.
		IRdmSelect select = tran.createSelect(createComputeChangesSql(idsTable, tran), new IRdmTableNaturalColumn[]
				{physicalTable.getGpkColumn(), physicalTable.getWorkflowStateColumn(), physicalTable.getEditStateColumn()}, null);
		// The ids table is attached to the container before any row is read.
		cr.setIdsTable(idsTable);
		IRdmSelect.IRdmResultSet rs = null;
		try {
            select.createDirectSqlFilter();

            // Result set is read row by row and closed in the finally block, even when addChange
            // throws.
            rs = select.selectBig();
            IRdmRow r;
			while ((r = (IRdmRow) rs.next()) != null) {
				// The edit state is always read as a change here (first argument true).
				cr.addChange(getGpk(r), getEditState(true, r, physicalTable.getEditStateColumn()));
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}

	/**
	 * Removes records which were changed in this manager and runs the validations
	 * of the table again.
	 * @param tran physical DB transaction
	 * @param session the session under which the user invoked the commit of the changes
	 * @param idsTable table containing changed rows
	 */
	void removeChangedRecords(IRdmTransaction tran, RdmSession session, IRdmAuxiliaryGpksTableHandle idsTable) {
		// Deletion runs first, so the refreshes and validations below see the table without the
		// undone rows.
		IRdmExecute deleteStmt = tableSpi.creatUndoDelete(tran, session.getUsername(), idsTable);
		deleteStmt.execute();
		// M:N tables are refreshed before validation so the children checks work on the current
		// links.
		refreshMNTables(tran, idsTable, false);
        tableValidator.validateUniqueKeysAndStore(tran);
        tableValidator.validateChildrenForParentRowsMNRowsAndStore(tran, null, null, null);
		tableValidator.validateChildrenMNRowsAndStore(tran, null, null, null);
		tableValidator.validateThisAsChildAndStore(tran, idsTable);
		tableValidator.validateChildrenOfParentRowsAndStore(tran, idsTable);
		tableValidator.runRelateValidationsAndStore(null, null, tran, RdmRowSelectionInfo.RdmViewMode.EDIT, RdmWorkflowEditActionTypeConfig.ALL);
		// Row-level validation results of these gpks are cleared before they are computed again,
		// so old and new results do not mix.
		clearValidationsByGpks(tran, "row", null, idsTable).execute();
		validateAllRowsAndStore(tran, idsTable);
	}

	/**
     * Retrieves detail history. Attention - <i>id</i> is not an id of detail history
     * row but gpk of master table row.
     * 
     * @param id
     *            id of master table row.
     * @param securityFilter
     *            column filter
     * @param start
     *            first row in the query
     * @param count
     *            count of rows to be returned
     * @param outCount
     *            used for storing total number of rows filtered by filter param.
     * @return result set containing the rows, may be paged
     */
    public RdmRowResultSet findDetailHistory(final long id, final RdmSecurityFilter securityFilter, final int start, final int count, final long[] outCount, RdmSession session) {

        // Runs on the scheduler and blocks until done; the label names this table for monitoring.
        return scheduler.runSynchronously(monitoring -> {
            final RdmRowResultSet rows = new RdmRowResultSet();
            final IRdmSelect selectStmt = getPersistenceLayer().createSelect(
                    getPersistenceLayer().createSqlBuilder(physicalTable.getHistoryTable()).at("select * from $historyTable$"),
                    createDetailHistoryColumns(), null);
            // start and count page the result; outCount receives the total number of matching
            // rows.
            final RdmFilterDefinition filter = selectStmt.createFilter(start, count);
            // Keeps only history rows whose gpk equals the master row id.
            filter.setRootExpression(filter.createBinaryOperator("=", filter.createColumnExpression(physicalTable.getGpkColumn()), filter.createLiteralExpression(id, physicalTable
                    .getGpkColumn().getType())));
            filter.addColumnOrderBy(physicalTable.getHistoryTable().getFromHistoryColumn(), true);
            for (final IRdmRow r : selectStmt.select(outCount, monitoring)) {
                // History rows always carry the master id as gpk and the UNCHANGED edit state.
                final RdmRow row = new RdmRow(id, getGgid(r), RdmRowEditState.UNCHANGED, getUsernameFromRow(r));
                row.setFrom(getFromHistory(r));
                row.setTo(getToHistory(r));
                initFields(row, r, true, null, securityFilter, null);
                rows.add(row);
            }
            return rows;
        }, session, "Find history for detail in '" + getLabel() + "'.");
    }

    private Date getFromHistory(final IRdmRow r) {
        return r.getDatetime(physicalTable.getHistoryTable().getFromHistoryColumn());
    }

    private Date getToHistory(final IRdmRow r) {
        return r.getDatetime(physicalTable.getHistoryTable().getToHistoryColumn());
    }


    /**
     * Data columns come first, then from-history, to-history, username and gpk, which the row
     * getters read back.
     */
    private IRdmTableNaturalColumn[] createDetailHistoryColumns() {
        final List<IRdmTableNaturalColumn> cols = new ArrayList<>();
        for (final RdmColumn c : columns) {
            cols.add(c.asNaturalColumn());
        }
        cols.add(physicalTable.getHistoryTable().getFromHistoryColumn());
        cols.add(physicalTable.getHistoryTable().getToHistoryColumn());
        cols.add(physicalTable.getUsernameColumn());
        cols.add(physicalTable.getGpkColumn());
        return cols.toArray(new IRdmTableNaturalColumn[0]);
    }

    @Override
    public String getName() {
		return physicalTable.getName1();
	}
	
	/**
	 * Gets record accessible by gpk
	 */
	public RdmDetailRow getRowByGpk(IRdmTransaction tran, long gpk, RdmRowSelectionInfo si, RdmSecurityFilter allowedColumnNames, RdmSession session) throws RdmException {
		// Uses the caller's transaction and never finishes it; deleted rows are included and a
		// locked user sees the row.
		return getRowByIdColumn(gpk, si, true, tran, allowedColumnNames, session, true, physicalTable.getGpkColumn(), gpk);
	}

	/**
	 * Gets record accessible by gpk
	 */
	public RdmDetailRow getRowByGpk(long gpk, RdmRowSelectionInfo si, RdmSecurityFilter allowedColumnNames, RdmSession session) throws RdmException {
		// Opens its own transaction and finishes it in finally, also when the lookup throws.
		IRdmTransaction tran = null;
		try {
			tran = getPersistenceLayer().createTransaction();
			return getRowByIdColumn(gpk, si, true, tran, allowedColumnNames, session, true, physicalTable.getGpkColumn(), gpk);
		} finally {
			if (tran != null) {
				tran.finish();
			}
		}
	}

	/**
	 * Gets record accessible by ggid.
	 * @param showDeleted true if deleted ones should be included, false if the only available should be included
	 */
	public RdmDetailRow getRowByGgid(long ggid, RdmRowSelectionInfo si, boolean showDeleted, IRdmTransaction tran, RdmSecurityFilter securityFilter, RdmSession session, boolean lockedUserSeesRow) throws RdmException {
		// gpk is passed as null because the row is found by ggid and its gpk is not known yet.
		return getRowByIdColumn(ggid, si, showDeleted, tran, securityFilter, session, lockedUserSeesRow, physicalTable.getGgidColumn(), null);
	}

    /**
     * Gets record accessible by gpk
     */
    @Override
    public RdmDetailRow getRowByGpk(long gpk, RdmRowSelectionInfo si, boolean showDeleted, IRdmTransaction tran, RdmSecurityFilter securityFilter, RdmSession session, boolean lockedUserSeesRow)
            throws RdmException {
        return getRowByIdColumn(gpk, si, showDeleted, tran, securityFilter, session, lockedUserSeesRow, physicalTable.getGpkColumn(), gpk);
    }

    /**
     * Method for uniform retrieval of a row based on the unique value identifying the row.
     * @param idValue the unique value identifying the row
     * @param si selection info
     * @param showDeleted true if deleted ones should be included, false if the only available should be included
     * @param tran DB transaction
     * @param securityFilter the security filter
     * @param session current user session
     * @param lockedUserSeesRow passed to the security filter when changes are read
     * @param idColumn the column which is supposed to have unique values
     * @param gpk gpk passed to the row select, may be null
     * @return the found row or null
     */
	private RdmDetailRow getRowByIdColumn(long idValue, RdmRowSelectionInfo si, final boolean showDeleted, IRdmTransaction tran, RdmSecurityFilter securityFilter, RdmSession session, boolean lockedUserSeesRow,
			IRdmTableNaturalColumn idColumn, Long gpk) throws RdmException {
		// Taken once, so the workflow session is built with the time of this call.
		final Date now = new Date();
		boolean getChanges;
		final IRdmSelect select;
		final RdmFilterDefinition persFilter;
		// HISTORY reads the table as of si.getDate(), ALL_HISTORY reads the full history, and any
		// other state reads current rows; pending changes are read only for EDIT and INPUTS.
		if (RdmRowSelectionInfo.HISTORY.equals(si.getState())) {
			getChanges = false;
			select = tableSpi.createHistorySelect(tran, si.getDate(), 0, -1, null);
			// The history select already carries a filter, which is reused instead of created.
			persFilter = select.getFilter();
		} else if (RdmRowSelectionInfo.ALL_HISTORY.equals(si.getState())) {
			select = tableSpi.createAllHistorySelect(tran, null, false, managerSpi, si.getAtHcn(), si.getPublishedAtHcn(), si.getBusinessDate());
			persFilter = select.createFilter();
			getChanges = false;
		} else {
			getChanges = RdmRowSelectionInfo.EDIT.equals(si.getState()) || RdmRowSelectionInfo.INPUTS.equals(si.getState());
			// The first argument is true when changes are not read.
			select = tableSpi.createFindRowsSelect(!getChanges, showDeleted, tran, null, gpk, null);
			persFilter = select.createFilter();
		}
		final RdmFilterDefinition.IRdmMultiOperator rootAndOp = persFilter.createMultiOperator("and");
		// The id condition and the security conditions are combined with AND.
		rootAndOp.addExpression(persFilter.createBinaryOperator("=", persFilter.createColumnExpression(idColumn), persFilter.createLiteralExpression(idValue, idColumn.getType())));
		// lockedUserSeesRow has effect only when changes are read.
		RdmTableFilter.securityFilter(createColumnProvider(select), persFilter, securityFilter, session,
				getChanges && lockedUserSeesRow, rootAndOp, this);
		// The root is set after the security filter has added its terms to rootAndOp.
		persFilter.setRootExpression(rootAndOp);
		List<IRdmRow> rows = select.select();
		// No row, or one hidden by the security filter, gives null.
		if (rows.size() == 0) {
			return null;
		}

		IRdmRow pr = rows.get(0);
		RdmRowEditState status = getEditState(getChanges, pr, physicalTable.getEditStateColumn());
		String stateString = pr.getString(physicalTable.getWorkflowStateColumn());
		RdmWorkflowState state = RdmWorkflowState.fromStateString(stateString);
		Long foundGpk = getGpk(pr);
		RdmValidationResultContainer validationResult = getValidationResult(foundGpk, tran);
		RdmDetailRow r = new RdmDetailRow(foundGpk, 
				getGgid(pr), 
				status, 
				getUsernameFromRow(pr), 
				state,
				stateString, 
				validationResult);
		r.setFrom(getFromHistory(pr));
		r.setTo(getToHistory(pr));
		final RdmTableRowSerializator primaryKeySerializer = createPrimaryKeySerializer(tran, si, RdmSerializerType.TXT, null);
		initFields(r, pr, getChanges, validationResult, securityFilter, primaryKeySerializer);

		WorkflowRow wfSession = null;

		// A workflow session exists only when changes are read; otherwise every field gets a null
		// workflow flag.
		if (getChanges) {
			// create workflow session
			StateMessenger stateM = getState(pr);
			wfSession = createGenericWorkflowSession(stateM.statementsString, stateM.rowStatus, foundGpk, session.getUsername(), stateM.getExpiryDate(), now, session);
		}
		final RdmRowRowStateProvider rowStateProvider = new RdmRowRowStateProvider(r.getAllFields());
		for (final RdmField field : r.getAllFields()) {
			if (wfSession != null) {
				// System columns are always flagged, whatever the workflow allows.
				field.setWorkflow(wfSession.isEditable(field.getName(), rowStateProvider, session) || field.getColumn().isSystem());
			} else {
				field.setWorkflow(null);
			}
		}
		return r;
	}

	/**
	 * Always reads the edit state as a change.
	 */
	private RdmRowEditState getChangeType(IRdmRow r, IRdmTableNaturalColumn editStateColumn) {
		return getEditState(true, r, editStateColumn);
	}

	private WorkflowRow createGenericWorkflowSession(String serializedStates, RdmRowEditState rowState, Long gpk, CaseCapableString username, Date now, Date expiryDate, RdmSession userSession) {
		// Each call opens a new GENERIC all-tables session; the returned WorkflowRow keeps it so
		// that finish can close it.
		IRdmWorkflowAllTablesSession wfSession = workflowEngine.createSession(IRdmWorkflowAllTablesEngine.RdmWorkflowActionType.GENERIC);
		return new WorkflowRow(wfSession.createSession(getName(), serializedStates, rowState, gpk, userSession, now, expiryDate), wfSession);
	}


	/**
	 * Passes every workflow call to the per-table session and closes the all-tables session that
	 * created it on finish.
	 */
	private static class WorkflowRow implements IRdmWorkflowSession {

		private final IRdmWorkflowSession delegate;
		private final IRdmWorkflowAllTablesSession session;

		@Override
		public RdmStateBean[] allRowStates() {
			return delegate.allRowStates();
		}

		@Override
		public CaseCapableString[] waitingForUsers(IRdmTableRowStateProvider rowStateProvider, RdmSession userSession) throws RdmException {
			return delegate.waitingForUsers(rowStateProvider, userSession);
		}

		@Override
		public RdmWorkflowStateMessenger moveToWaitingForConfirm(IRdmTableRowStateProvider rowStateProvider, IRdmTableRowChangesProvider changesProvider, RdmSession userSession) throws RdmException {
			return delegate.moveToWaitingForConfirm(rowStateProvider, changesProvider, userSession);
		}

		@Override
		public RdmWorkflowStateMessenger returnToEditState(String id) throws RdmExecException {
			return delegate.returnToEditState(id);
		}

		@Override
		public RdmWorkflowStateMessenger addStatement(Long id, String statementText, boolean agree, CaseCapableString username, IRdmTableRowStateProvider rowStateProvider, IRdmTableRowChangesProvider changesProvider, RdmSession userSession) throws RdmException {
			return delegate.addStatement(id, statementText, agree, username, rowStateProvider, changesProvider, userSession);
		}

		@Override
		public boolean requiresStatement(IRdmTableRowStateProvider rowStateProvider, RdmSession userSession) throws RdmException {
			return delegate.requiresStatement(rowStateProvider, userSession);
		}

		public void finish() throws RdmExecException {
			// Finishes the all-tables session, not the delegate.
			session.finish(true);
		}

		@Override
		public Long getGpk() {
			return delegate.getGpk();
		}

		@Override
		public RdmWorkflowStateMessenger moveToNextState(IRdmTableRowStateProvider rowStateProvider, IRdmTableRowChangesProvider changesProvider, RdmSession userSesion) throws RdmException {
			return delegate.moveToNextState(rowStateProvider, changesProvider, userSesion);
		}

		@Override
		public boolean isEditable(String name, IRdmTableRowStateProvider rowStateProvider, RdmSession userSession) throws RdmException {
			return delegate.isEditable(name, rowStateProvider, userSession);
		}

		WorkflowRow(IRdmWorkflowSession delegate, IRdmWorkflowAllTablesSession session) {
			super();
			this.delegate = delegate;
			this.session = session;
		}

	}



    public RdmTableFilter createFilter() {
		return new RdmTableFilter(this);
	}
    
    @Override
    public RdmTableFilter createFilter(final RdmTableFilter filter) {
    	return new RdmTableFilter(filter, this);
    }

	/**
	 * Column provider built only from physicalTable and businessDates, with no select attached.
	 */
	private RdmTableFilter.IRdmDataColumnProvider createColumnProvider() {
		return new RdmTableFilter.IRdmDataColumnProvider() {

			@Override
			public IRdmTableNaturalColumn getWorkflowStateColumn() {
				return physicalTable.getWorkflowStateColumn();
			}

			@Override
			public IRdmTableNaturalColumn getUsernameColumn() {
				return physicalTable.getUsernameColumn();
			}

			@Override
			public IRdmTableNaturalColumn getGpkColumn() {
				return physicalTable.getGpkColumn();
			}

			@Override
			public IRdmBaseColumn getColumn(String name) {
				return RdmTable.this.getColumn(name);
			}

			@Override
			public IRdmTableNaturalColumn getFromHistoryColumn() {
				return physicalTable.getHistoryTable().getFromHistoryColumn();
			}

			@Override
			public IRdmTableNaturalColumn getToHistoryColumn() {
				return physicalTable.getHistoryTable().getToHistoryColumn();
			}

			@Override
			public IRdmTableNaturalColumn getHistoryConfirmNumberColumn() {
				return physicalTable.getHistoryTable().getHistoryConfirmNumberColumn();
			}

			@Override
			public IRdmTableNaturalColumn getDeleteColumn() {
				return physicalTable.getDeleteColumn();
			}

			@Override
			public IRdmTableNaturalColumn getExpiryDateColumn() {
				return physicalTable.getExpiryDateColumn();
			}

			@Override
			public IRdmTableNaturalColumn getGgidColumn() {
				return physicalTable.getGgidColumn();
			}

			@Override
			public IRdmTableNaturalColumn getFromBusinessDateColumn() {
				// Null when the table has no business dates.
				if (businessDates != null) {
					return businessDates.getFromColumn().asNaturalColumn();
				}
				return null;
			}

			@Override
			public IRdmTableNaturalColumn getToBusinessDateColumn() {
				if (businessDates != null) {
					return businessDates.getToColumn().asNaturalColumn();
				}
				return null;
			}
		};
	}

	@Override
	public RdmTableFilter.IRdmColumnProvider createColumnProvider(final IRdmSelect select) {
		return new RdmTableFilter.IRdmColumnProvider() {

			@Override
			public IRdmTableNaturalColumn getWorkflowStateColumn() {
				// Most columns are taken from columnProviderInstance.
				return columnProviderInstance.getWorkflowStateColumn();
			}

			@Override
			public IRdmTableNaturalColumn getValidationValidColumn() {
				// Comes from the select, not from the physical table.
				return select.getGeneratedColumn(IRdmSelect.RdmGeneratedColumnNames.VALID);
			}

			@Override
			public IRdmTableNaturalColumn getUsernameColumn() {
				return columnProviderInstance.getUsernameColumn();
			}

			@Override
			public IRdmTableNaturalColumn getGpkColumn() {
				return columnProviderInstance.getGpkColumn();
			}

			@Override
			public IRdmBaseColumn getColumn(String name) {
				return RdmTable.this.getColumn(name);
			}

			@Override
			public IRdmTableNaturalColumn getFromHistoryColumn() {
				return columnProviderInstance.getFromHistoryColumn();
			}

			@Override
			public IRdmTableNaturalColumn getToHistoryColumn() {
				return columnProviderInstance.getToHistoryColumn();
			}

			@Override
			public IRdmTableNaturalColumn getHistoryConfirmNumberColumn() {
				return columnProviderInstance.getHistoryConfirmNumberColumn();
			}

			@Override
			public IRdmTableNaturalColumn getDeleteColumn() {
				return columnProviderInstance.getDeleteColumn();
			}

			@Override
			public IRdmTableNaturalColumn getExpiryDateColumn() {
				return columnProviderInstance.getExpiryDateColumn();
			}

			@Override
			public IRdmTableNaturalColumn getGgidColumn() {
				return columnProviderInstance.getGgidColumn();
			}

			@Override
			public IRdmTableNaturalColumn getFromBusinessDateColumn() {
				// Null when the table has no business dates.
				if (businessDates != null) {
					return businessDates.getFromColumn().asNaturalColumn();
				}
				return null;
			}

			@Override
			public IRdmTableNaturalColumn getToBusinessDateColumn() {
				if (businessDates != null) {
					return businessDates.getToColumn().asNaturalColumn();
				}
				return null;
			}

			@Override
			public IRdmTableNaturalColumn getEditStateColumn() {
				// Read from physicalTable directly.
				return physicalTable.getEditStateColumn();
			}
		};
	}

}
