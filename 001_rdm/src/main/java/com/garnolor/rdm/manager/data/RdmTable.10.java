package com.garnolor.rdm.manager.data;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor;
import com.garnolor.mdm.be.shared.sql.RdmNullMonitoring;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmRuntimeException;
import com.garnolor.rdm.commons.types.RdmEditedState;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnValue;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmOperationChangingTablesResult;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.config.RdmWorkflowEditActionTypeConfig;
import com.garnolor.rdm.manager.data.inputs.IRdmGrouper;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationships;
import com.garnolor.rdm.manager.data.relationships.RdmMNRelationship;
import com.garnolor.rdm.manager.data.results.RdmMergeIntoImportResult;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowAllTablesEngine;
import com.garnolor.rdm.manager.persistence.IRdmManagerSpi;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForInput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class RdmTable extends RdmEntity {
    private final RdmLockManager.RdmLocalLockManager<RdmTable> lockManager;
    private final IRdmServerMessages<RdmMessageTO> serverMessages;
    private IRdmWorkflowAllTablesEngine workflowEngine;
    private IRdmTableSpi tableSpi;
    private RdmColumn[] columns;
    private Rdm1NRelationships child1NRelationships;
    private Rdm1NRelationships parent1NRelationships;
    private Collection<RdmMNRelationship> parentMNRelationships;
    private RdmTableValidator tableValidator;
    private RdmBusinessDates businessDates;
    private List<RdmTableInput> inputTables;
    private RdmTableInput importTableInput;
    
    /**
     * Merges representants into the data of this table.
     */
    public RdmMergeIntoImportResult mergeFromRepresentants(IRdmTransaction tran, IRdmProgressMonitor monitoring, RdmSession session, RdmSecurityFilter securityFilter, String[] unmergedColumnNames,
            Date businessDate, boolean userImport) {
        // Runs the merge inside the caller's transaction, which this method neither commits nor
        // finishes. It merges changed, deleted and new rows, does not move them to publish,
        // collects no imported ids, and validates afterwards. The result returned is always a new
        // empty one.
        mergeFromRepresentantsInternal(session, securityFilter, unmergedColumnNames, monitoring, tran, false,
                new RdmEditedState[]{RdmEditedState.CHANGED, RdmEditedState.DELETED, RdmEditedState.NEW}, businessDate, null,
                getRepresentantsTable(userImport), true);
        return new RdmMergeIntoImportResult();
    }

    /**
     * Merges representants into the data of this table as a scheduled operation.
     */
    public RdmMergeIntoImportResult mergeFromRepresentants(RdmSession session, RdmSecurityFilter securityFilter,
            String[] unmergedColumnNames, Date businessDate, boolean userImport) {
        // This is the self-contained variant. It runs under the table lock in its own transaction.
        // The commit flag is set only after the merge returns normally, so an exception from the
        // merge finishes the transaction with commit false.
        RdmOperationsScheduler.RdmOperationHandler<RdmMergeIntoImportResult> operation = scheduler.registerOperation((handler) -> lockManager.run(() -> {
            // The table is added to the operation result before any work starts.
            handler.getResult().addEntity(this);
            boolean commit = false;
            IRdmTransaction tran = null;
            try {
                tran = getPersistenceLayer().createTransaction();
                mergeFromRepresentantsInternal(session, securityFilter, unmergedColumnNames, handler.getMonitoring(),
                        tran, false, new RdmEditedState[]{RdmEditedState.CHANGED, RdmEditedState.DELETED,
                                RdmEditedState.NEW}, businessDate, null, getRepresentantsTable(userImport), true);
                RdmMergeIntoImportResult result = new RdmMergeIntoImportResult();
                handler.registerResult(result);
                commit = true;
                return result;
            } finally {
                tran.finish(commit);
            }
        }), session, "Merge representants into data of " + getLabel() + ".", new RdmMergeIntoImportResult());
        // Blocks until the scheduled operation ends. The next call then returns its result or
        // rethrows the failure it recorded.
        operation.runAndWait();

        return operation.getResultOrThrowException();
    }

    /**
     * Builds per-column defaults for rows created by the merge. A column with a generated value
     * gets its generator, and any static default it has is ignored. Otherwise a default is added
     * only when it is non-null. The last flag is true only for a column that is outside the
     * security filter and part of a key.
     */
    private RdmDefaultColumnValues createDefaultValues(Date businessDate, RdmSession session, RdmSecurityFilter securityFilter) {
        RdmDefaultColumnValues defaultValues = new RdmDefaultColumnValues();
        IRdmDefaultValueContext defaultValueContext = new RdmSessionDefaultValueContext(session);
        for (RdmColumn c : columns) {
            Object defaultValue = c.getDefaultValue(defaultValueContext);
            if (c.hasGeneratedValue()) {
                defaultValues.addGenerator(c.asNaturalColumn(), c);
            } else if (defaultValue != null) {
                defaultValues.addValue(c.asNaturalColumn(), defaultValue,
                        true,
                        !securityFilter.contains(c.getName()) &&
                                existsInKey(c));
            }
        }
        // Both dates are added only when the table has business dates and a date was passed. The
        // from column gets the given date and the to column gets the table's open end.
        if (businessDates != null && businessDate != null) {
            defaultValues.addValue(businessDates.getFromColumn().asNaturalColumn(), businessDate, false, false);
            defaultValues.addValue(businessDates.getToColumn().asNaturalColumn(), businessDates.getToInfity(), false, false);
        }
        return defaultValues;
    }

    private void mergeFromRepresentantsInternal(RdmSession session, RdmSecurityFilter securityFilter, String[] unmergedColumnNames,
            IRdmProgressMonitor monitoring, IRdmTransaction tran, boolean moveToPublish, RdmEditedState[] mergeEditStates,
            Date businessDate, IRdmAuxiliaryGpksTableHandle outImportedIdsTable,
            RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable, boolean validateData) {
        // The selector uses no row filter, so the ids are limited only by the security filter.
        RdmBulkOperationSelector selector = new RdmBulkOperationSelector(createFilter(null), securityFilter, null, this);

        // The order matters here. It first collects all ids the filter allows, then narrows them
        // to the ids present in the representants table.
        IRdmAuxiliaryGpksTableHandle allowedIdsTable = fillGpksIntoAuxTable(selector, tran, session, false, true);
        IRdmAuxiliaryGpksTableHandle allowedIdsRepresentantsTable = getIdsForMerge(tran, securityFilter, session,
                tableSpi, monitoring.createSubProgress("select ids for merge"), allowedIdsTable, representantsTable);

        // The key check runs before the merge statement, so a duplicate key stops the merge before
        // any row is written. The auxiliary id tables are already filled in this transaction by
        // then.
        RdmMessageTO error = checkPrimaryKeyUniqueness(tran, allowedIdsRepresentantsTable);
        if (error != null) {
            throw new RdmRuntimeException(error);
        }

        // A user representants table merges from the import input alone. Any other representants
        // table merges from all input tables.
        tableSpi.createMergeFromRepresentantsTable(tran, allowedIdsRepresentantsTable.getGpkColumn(), createAllowedColumns(securityFilter), session,
                (representantsTable instanceof RdmPhysicalDescriptionsForEntity.RdmPhysicalUserRepresentantsTableForEntity)?Collections.singletonList(importTableInput.getPhysicalTable()):getPhysicalInputTables(),
                unmergedColumnNames, moveToPublish, mergeEditStates, createDefaultValues(businessDate, session, securityFilter),
                outImportedIdsTable, representantsTable, allowedIdsRepresentantsTable, securityFilter.getCompiledRestrictiveSqlConditions(null)).execute();
        
        // Once the merge has written the rows, references are brought up to date in a fixed order.
        // First come 1:N references in both directions. Next come M:N references held by this
        // table's columns, then M:N rows in child tables of parent relationships, and then the M:N
        // tables are refreshed. Validation comes last so it sees the updated references.
        parent1NRelationships.updateChildRowsWithoutGeneratedPkRef(tran, outImportedIdsTable, session);
        child1NRelationships.updateChildRowsWithoutGeneratedPkRef(tran, outImportedIdsTable, session);
        
        updateMNChildRowsWithoutGids(tran, session, 
                monitoring.createSubProgress("Updating MN references on '"+getName()+"'"));
        updateMNRowsInChildTablesWithoutGids(tran, session, 
                monitoring.createSubProgress("Updating MN child references for table '"+getName()+"'"));
        
        refreshMNTables(tran, null, true);
        if (validateData) {
            validateEditedData(tran);
            // Child tables of this table's parent M:N relationships are validated too, because
            // their rows may have changed above.
            runForAllParentMNRelationships(rel -> { rel.getChildTable().validateEditedData(tran); });
        }
    }
    
    private List<RdmPhysicalDescriptionsForInput> getPhysicalInputTables() {
        List<RdmPhysicalDescriptionsForInput> pit = new ArrayList<>();
        for (RdmTableInput input : inputTables) {
            pit.add(input.getPhysicalTable());
        }
        return pit;
    }
    
    private interface IMNRelationshipRunner {
        void run(RdmMNRelationship rel);
    }

    private void updateMNRowsInChildTablesWithoutGids(IRdmTransaction tran, RdmSession session, IRdmProgressMonitor monitoring) {
        try {
            // The monitor is always closed in the finally block, even when an update throws.
            monitoring.start(2);
            runForAllParentMNRelationships(new IMNRelationshipRunner(){
                @Override
                public void run(RdmMNRelationship rel) {
                    rel.updateChildRowsWithoutGids(tran, session, 
                            monitoring.createSubProgress("Update mn rows in child table:'"+rel.getChildTable().getLabel()+"'."));
                }});
            monitoring.inc();
        } finally {
            monitoring.done();
        }
    }
    
    private void updateMNChildRowsWithoutGids(IRdmTransaction tran, RdmSession session, IRdmProgressMonitor monitoring) {
        try {
            monitoring.start(2);
            monitoring.inc();
            runForAllMNRelationships(new IMNRelationshipRunner(){
                @Override
                public void run(RdmMNRelationship rel) {
                    rel.updateChildRowsWithoutGids(tran, session,
                            monitoring.createSubProgress("Update mn rows in '"+rel.getChildTable().getLabel()+"'."));
                }});
        } finally {
            monitoring.done();
        }
    }
    
    /**
     * Covers the M:N relationships in which this table is the parent. This differs from the set
     * used by the runner below.
     */
    private void runForAllParentMNRelationships(IMNRelationshipRunner runner) {
        for (RdmMNRelationship rel : parentMNRelationships) {
            runner.run(rel);
        }
    }
    
    /**
     * Covers only the M:N relationships defined by this table's own columns. Columns without one
     * are skipped.
     */
    private void runForAllMNRelationships(IMNRelationshipRunner runner) {
        for (RdmColumn c : columns) {
            if (c.getMnRelationship() != null) {
                runner.run(c.getMnRelationship());
            }
        }
    }

    /**
     * Keeps the table's column order. Columns whose names the security filter does not contain are
     * left out.
     */
    private List<RdmColumn> createAllowedColumns(RdmSecurityFilter securityFilter) {
        List<RdmColumn> allowedColumns = new ArrayList<RdmColumn>();
        for (RdmColumn c : columns) {
            if (securityFilter.contains(c.getName())) {
                allowedColumns.add(c);
            }
        }
        return allowedColumns;
    }
    
    @Override
    public String[] getWorkflowStateNames() {
        return workflowEngine.getWorkflowStateNames(getName());
    }
    
    @Override
    public String[] getInputNames() {
        List<String> inputNames = new ArrayList<String>();
        for (RdmTableInput it : inputTables) {
            inputNames.add(it.getName());
        }
        return inputNames.toArray(new String[0]);
    }
    
    @Override
    public String[] getTags() {
        // The array has one entry per selected row, in the order the rows come back.
        IRdmSelect selectTags = tableSpi.createAllTagsSelect(managerSpi);
        selectTags.createDirectSqlFilter();
        List<IRdmRow> rows = selectTags.select();
        String[] tags = new String[rows.size()];
        int i = 0;
        for (IRdmRow r : rows) {
            tags[i] = r.getString(managerSpi.getTagTable().getTagNameColumn());
            i++;
        }
        return tags;
    }

    /**
     * This edit runs synchronously and under the table lock, in its own transaction that commits
     * only if the edit returns normally. The edited columns are the table's columns that appear as
     * keys in the parameters, in table column order. Keys that match no column are ignored.
     */
    public void bulkEditRows(final RdmBulkOperationSelector selector, final Map<IRdmColumn, RdmSaveField> parameters, RdmSession session) {
        scheduler.runSynchronously((monitoring) -> {
            return lockManager.run(() -> {
                IRdmTransaction tran = null;
                boolean commit = false;
                try {
                    tran = getPersistenceLayer().createTransaction();
                    List<RdmColumn> editedColumns = new ArrayList<RdmColumn>();
                    for (RdmColumn c : columns) {
                        if (parameters.containsKey(c)) {
                            editedColumns.add(c);
                        }
                    }
                    bulkEditRows(tran, editedColumns.toArray(new RdmColumn[0]), parameters, selector, session, null, null, null);
                    commit = true;
                    return new RdmOperationsScheduler.RdmOperationResult();
                } finally {
                    tran.finish(commit);
                }
            });
        }, session, "Bulk edit rows of '"+getLabel()+"'.");
    }
    
    interface IRdmBulkEditRowsVisitor {
        void visit(IRdmAuxiliaryGpksTableHandle idsTable);
    }
    
    private void bulkEditRows(IRdmTransaction tran, final Map<IRdmColumn, RdmSaveField> parameters, final RdmBulkOperationSelector selector,
            RdmSession session, IRdmProgressMonitor monitoring, IRdmBulkEditRowsVisitor visitor) {
        List<RdmColumn> editedColumns = new ArrayList<RdmColumn>();
        for (RdmColumn c : columns) {
            if (parameters.containsKey(c)) {
                editedColumns.add(c);
            }
        }
        bulkEditRows(tran, editedColumns.toArray(new RdmColumn[0]), parameters, selector, session, null, null, visitor);
    }
    
    /**
     * Runs the full bulk edit and its validations, then always rolls back with finish(false).
     * Nothing is persisted. The summary is captured by the visitor, which runs only after every
     * validation has been stored.
     */
    public RdmTableValidator.RdmSummaryValidationsResultContainer validateBulkEditRows(final Map<IRdmColumn, RdmSaveField> parameters,
            final RdmBulkOperationSelector selector, RdmSession session) throws RdmException {
        return lockManager.run(() -> {
            final RdmTableValidator.RdmSummaryValidationsResultContainer[] resultContainerOut = new RdmTableValidator.RdmSummaryValidationsResultContainer[]{null};
            
            IRdmTransaction tran = getPersistenceLayer().createTransaction();
            try {
                bulkEditRows(tran, parameters, selector, session, new RdmNullMonitoring(),
                        (idsTable) -> { resultContainerOut[0] = tableValidator.getValidationsSummary(tran, idsTable); } );
                return resultContainerOut[0];
            } finally {
                tran.finish(false);
            }
        });
    }

    /**
     * The steps are ordered so that each one sees the result of the one before it. Editable ids
     * are collected first, then rows are edited and M:N edit tables are refreshed. If a batch is
     * given, the ids are recorded. Validation comes after that, and the visitor runs last.
     */
    public void bulkEditRows(IRdmTransaction tran, final RdmColumn[] editedColumns, final Map<IRdmColumn, RdmSaveField> parameters,
            final RdmBulkOperationSelector selector, RdmSession session, RdmEditRowMessenger m, IRdmManagerSpi.IRdmBulkOperationsTableSpiBatch bulkBatch,
            IRdmBulkEditRowsVisitor visitor) {
        // The messenger is optional. When given, it learns that this table was affected before any
        // change is made.
        if (m != null) {
            m.addAffectedTable(this);
        }
        
        IRdmAuxiliaryGpksTableHandle auxTable = fillEditableIdsIntoAuxTable(selector, tran, session);
        
        // The values go into a set, so identical values produced by several columns are applied
        // once.
        Set<RdmColumnValue> columnValues = new HashSet<RdmColumnValue>();
        for (RdmColumn c : editedColumns) {
            c.createColumnValues(parameters, columnValues);
        }
        
        IRdmExecute editExecute = tableSpi.createBulkEditExecute(tran, auxTable, columnValues, session.getUsername());
        editExecute.execute();
        
        refreshMNEditTables(tran, auxTable);

        if (bulkBatch != null) {
            bulkBatch.createInsert(tran, getName(), auxTable).execute();
        }
        // Old row validations for the edited ids are cleared before they are recomputed. Otherwise
        // messages that no longer apply would stay stored.
        tableValidator.validateUniqueKeysAfterChangeAndStore(tran, editedColumns, auxTable);
        clearValidationsByGpks(tran, "row", null, auxTable).execute();
        validateAllRowsAndStore(tran, auxTable);
        tableValidator.validateChildrenOfParentRowsAndStore(tran, auxTable);
        tableValidator.validateThisAsChildAndStore(tran, auxTable);
        tableValidator.validateChildrenForParentRowsMNRowsAndStore(tran, auxTable);
        tableValidator.validateChildrenMNRowsAndStore(tran, auxTable);
        // Relate validations are not limited to the edited ids.
        tableValidator.runRelateValidationsAndStore(null, null, tran, RdmRowSelectionInfo.RdmViewMode.EDIT, RdmWorkflowEditActionTypeConfig.ALL);
        
        if (visitor != null) {
            visitor.visit(auxTable);
        }
    }

    /**
     * With a null or empty tag, or an empty id set, no statement is run and the empty transaction
     * still commits.
     */
    public void removeTags(String tag, Set<IRdmEntity.RdmHistoryId> ids) {
        boolean commit = false;
        IRdmTransaction tran = null;
        try {
            tran = getPersistenceLayer().createTransaction();
            if (tag != null && !"".equals(tag) && ids.size() > 0) {
                IRdmManagerSpi.IRdmTagTableSpi tagTable = managerSpi.getTagTable();
                IRdmExecute removeExecute = tagTable.createRemoveTagsFromHistoryRows(tran, tag, ids, this.getName());
                removeExecute.execute();
            }
            commit = true;
        } finally {
            if (tran != null) {
                tran.finish(commit);
            }
        }
    }

    @Override 
    public void addTags(String tag, Set<IRdmEntity.RdmHistoryId> historyIds) {
        boolean commit = false;
        IRdmTransaction tran = null;
        try {
            tran = getPersistenceLayer().createTransaction();
            // The same guard applies here. With a null or empty tag, or no ids, nothing is written
            // and the transaction commits.
            if (tag != null && !"".equals(tag) && historyIds.size() > 0) {
                Set<Long> ids = new HashSet<Long>();
                for (IRdmEntity.RdmHistoryId hId : historyIds) {
                    ids.add(hId.getId());
                }
                // Removes the tag from the given row ids before inserting it again, so re-tagging
                // does not duplicate rows. The removal matches by id only, so every history number
                // of those rows loses the tag. Only the numbers passed in get it back.
                managerSpi.getTagTable().removeTagsFromRows(tran, tag, ids, this.getName());

                IRdmManagerSpi.IRdmTagTableSpi tagTable = managerSpi.getTagTable();
                IRdmInsertStmt insertTag = tran.createInsert(tagTable.getName(),
                            new IRdmTableNaturalColumn[]{tagTable.getTableNameColumn(),
                                    tagTable.getTagNameColumn(), tagTable.getPrimaryKeyColumn(),
                                    tagTable.getHistoryConfirmNumberColumn()});
                
                Set<IRdmEntity.RdmHistoryId> sortedIds = new TreeSet<IRdmEntity.RdmHistoryId>(new Comparator<IRdmEntity.RdmHistoryId>() {
                    @Override
                    public int compare(IRdmEntity.RdmHistoryId o1, IRdmEntity.RdmHistoryId o2) {
                        if (o1 == o2) {
                            return 0;
                        }
                        //order by id desc, 
                        int oC = o2.getId().compareTo(o1.getId());
                        if (oC != 0) {
                            return oC;
                        }
                        
                        //hcn desc
                        return o2.getHcn().compareTo(o1.getHcn());
                    }
                });
                sortedIds.addAll(historyIds);
                
                Set<IRdmEntity.RdmHistoryId> onlyOneIdPerHcnIds = new HashSet<IRdmEntity.RdmHistoryId>();
                IRdmEntity.RdmHistoryId prevHistoryId = null;
                for (IRdmEntity.RdmHistoryId historyId : historyIds) {
                    if (prevHistoryId != null && prevHistoryId.getId().equals(historyId.getId())) {
                        continue;
                    }
                    onlyOneIdPerHcnIds.add(historyId);
                    prevHistoryId = historyId;
                }
                
                // Writes one tag row for each given history id, holding the table name, tag, row
                // id and history confirm number.
                for (IRdmEntity.RdmHistoryId id : historyIds) {
                    Long hcn = id.getHcn();
                    String tableName = getName();
                    Long hId = id.getId();
                    Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<IRdmTableNaturalColumn, Object>();
                    col2values.put(tagTable.getHistoryConfirmNumberColumn(), hcn);
                    col2values.put(tagTable.getPrimaryKeyColumn(), hId);
                    col2values.put(tagTable.getTableNameColumn(), tableName);
                    col2values.put(tagTable.getTagNameColumn(), tag);
                    insertTag.insert(col2values);
                }
            }
            commit = true;
        } finally {
            if (tran != null) {
                tran.finish(commit);
            }
        }
    }

    /**
     * Groups the row ids by input table, so each input receives a single join call. Ids whose
     * input name finds no input table are skipped.
     */
    public void joinInputRows(Long joinedRowId, Set<IRdmEntity.RdmInputId> inputRowsIds, RdmSession session) {
        MultiHashMap<RdmTableInput, Long> idsByInput = new MultiHashMap<RdmTableInput, Long>();
        for (IRdmEntity.RdmInputId id : inputRowsIds) {
            RdmTableInput it = getInputTable(id.getInputName(), true);
            if (it != null) {
                idsByInput.put(it, id.getId());
            }
        }
        for (RdmTableInput it : idsByInput.keySet()) {
            List<Long> ids = idsByInput.get(it);
            it.joinedRowId(joinedRowId, ids, session.getUsername());
        }
    }

    public RdmOperationChangingTablesResult createRepresentantsFromInputs(final RdmSecurityFilter securityFilter, final RdmRowSelectionInfo si, final RdmSession session) {
        // The operation itself takes no lock. Locking happens inside createRepresentants, because
        // no transaction is passed.
        RdmOperationsScheduler.RdmOperationHandler<RdmOperationChangingTablesResult> operation = scheduler.registerOperation((handler) -> {
            handler.getResult().addEntity(this);
            createRepresentants(securityFilter, si, session, null);
        }, session, "Create representants for '"+getLabel()+"'.",
                new RdmOperationChangingTablesResult());
        operation.runAndWait();
        return operation.getResultOrThrowException();
    }

    public void createRepresentants(final RdmSecurityFilter securityFilter, final RdmRowSelectionInfo si, RdmSession session, IRdmTransaction tran) throws RdmException {
        RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable = getRepresentantsTable(si); 
        IRdmGrouper grouper = createUniqueKeyGrouper(
                securityFilter, getInputTables(si, false), representantsTable, si.isInputsEdited(), si.getDate(), si.getBusinessDate());
        // Fails before any transaction is opened when no unique key can group the inputs.
        if (grouper == null) {
            throw new RdmRuntimeException(serverMessages.tableNoUsableUKToPerformGrouping());
        }
        // Without a caller transaction, the work runs under the table lock in a transaction this
        // method finishes. With a caller transaction, no lock is taken here, and finishing is left
        // to the caller.
        if (tran == null) {
            lockManager.run(() -> {
                IRdmTransaction tran1 = getPersistenceLayer().createTransaction();
                try {
                    createRepresentants(si, session, representantsTable, grouper, tran1);
                } finally {
                    tran1.finish();
                }
                return null;
            });
        } else {
            createRepresentants(si, session, representantsTable, grouper, tran);
        }
    }

}
