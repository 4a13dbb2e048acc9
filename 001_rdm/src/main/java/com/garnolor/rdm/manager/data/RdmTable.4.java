package com.garnolor.rdm.manager.data;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmPreparedExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;
import com.garnolor.rdm.manager.RdmOperationChangingTablesResult;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationships;
import com.garnolor.rdm.manager.data.workflow.IRdmTableRowChangesProvider;
import com.garnolor.rdm.manager.data.workflow.IRdmUserSecurityInfoProvidersProvider;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowAllTablesSession;
import com.garnolor.rdm.manager.data.workflow.RdmWorkflowSession;
import com.garnolor.rdm.manager.persistence.IRdmManagerSpi;
import com.garnolor.rdm.manager.persistence.IRdmTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.utils.RdmUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Table with a published table and an edit table, both taken from physicalTable. The methods here
 * move rows between those two tables for delete, reject, return-to-edit and confirm.
 */
public class RdmTable extends RdmEntity {
    private IRdmTableSpi tableSpi;
    private Rdm1NRelationships child1NRelationships;
    private final RdmPhysicalDescriptionsForEntity physicalTable;
    private RdmTableValidator tableValidator;
    private RdmTableFilter.IRdmDataColumnProvider columnProviderInstance;
    private final IRdmTableConfirmStrategy confirmStrategy;

    /**
     * Gives the session and security filter to use for a table name. Reject emails use it to build
     * their change providers.
     */
    public interface IRdmUserSecurityInfoProvider {
        RdmUserSecurityInfoProviderMessenger getInfo(CaseCapableString tableName) throws RdmException;

        class RdmUserSecurityInfoProviderMessenger {
            private final RdmSession session;
            private final RdmSecurityFilter securityFilter;

            public RdmSession getSession() {
                return this.session;
            }

            public RdmSecurityFilter getSecurityFilter() {
                return this.securityFilter;
            }

            public RdmUserSecurityInfoProviderMessenger(RdmSecurityFilter securityFilter, RdmSession session) {
                this.securityFilter = securityFilter;
                this.session = session;
            }
        }
    }

    /**
     * Marks the child rows of the given parent rows as deleted in this table, then recurses into
     * child tables. parentIdsTable holds the parent ggids, and fkGidColumn is this table's column
     * that refers to them. Nothing changes and nothing is added to result when there is no
     * security filter or delete is denied, and the tables below are then left alone too.
     */
    public void deleteRowsRecursively(final IRdmTransaction tran, RdmSession session, IRdmSecurityFilterProvider securityFilterProvider, IRdmAuxiliaryGpksTableHandle parentIdsTable, IRdmTableNaturalColumn fkGidColumn, IRdmManagerSpi.IRdmBulkOperationsTableSpiBatch bulkBatch, RdmOperationChangingTablesResult result) {
        RdmSecurityFilter securityFilter = securityFilterProvider.getSecurityFilter(this);
        if (securityFilter == null || !securityFilterProvider.canDelete(this)) {
            return;
        }
        result.addEntity(this);
        IRdmAuxiliaryGpksTableHandle deletedEditedIdsTable = this.idsAuxiliaryTablesPool.getTable(tran);
        // This must run before the published-row step. Removing the non-deleted edit rows leaves
        // their published rows without an edit row, so the next select, which needs e.$epk$ to be
        // null, also picks those rows up. Edit rows already flagged deleted stay and are skipped.
        deleteRecursivelyDeleteEditedRowsNotDeleted(tran, session, parentIdsTable, fkGidColumn, securityFilter, deletedEditedIdsTable);
        IRdmAuxiliaryGpksTableHandle idsTable = null;
        idsTable = deleteRecursivelyInsertDeletedRows(tran, session, parentIdsTable, fkGidColumn, securityFilter);
        bulkBatch.createInsert(tran, getName(), idsTable).execute();
        deleteMNEditAuxTable(tran, idsTable);
        IRdmExecute clearValidationsExec = this.tableSpi.clearValidationsByIds(tran, null, null, idsTable);
        clearValidationsExec.execute();
        // Runs while idsTable holds only ids taken from the published table. The ids of removed
        // edit rows are added below.
        this.tableValidator.validateUniqueKeysAfterDeleteAndStore(tran, idsTable);
        this.tableValidator.validateAllChildrenOfAllParentRowsAndStore(tran);
        IRdmTableNaturalColumn[] insertColumns = {idsTable.getGpkColumn(), idsTable.getGgidColumn()};
        // Adds the ids of the removed edit rows to idsTable. The child recursion then also follows
        // rows that existed only in the edit table.
        IRdmSelect combinedSelect = tran.createSelect(tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"idsTable", deletedEditedIdsTable})).at("select * from $idsTable$"), new IRdmTableNaturalColumn[]{deletedEditedIdsTable.getGpkColumn(), deletedEditedIdsTable.getGgidColumn()}, null);
        combinedSelect.insertIntoTable(idsTable.getPhysicalTable(), new IRdmTableNaturalColumn[]{deletedEditedIdsTable.getGpkColumn(), deletedEditedIdsTable.getGgidColumn()}, insertColumns, false, Optional.of(insertColumns));
        // Recursion stops once no rows matched here.
        if (idsTable.getCount() != 0) {
            this.child1NRelationships.deleteChildRows(tran, session, securityFilterProvider, idsTable, bulkBatch, result);
        }
    }

    /**
     * Under the security filter, collects the edit rows whose foreign key points at a parent row
     * and that are not flagged deleted. Their ids go into deletedEditedIdsTable, and the rows are
     * then removed from the edit table.
     */
    private void deleteRecursivelyDeleteEditedRowsNotDeleted(IRdmTransaction tran, RdmSession session, IRdmAuxiliaryGpksTableHandle parentIdsTable, IRdmTableNaturalColumn fkGidColumn, RdmSecurityFilter securityFilter, IRdmAuxiliaryGpksTableHandle deletedEditedIdsTable) {
        IRdmSelect idsSelect = tran.createSelect(createDeleteRecursivelyIdsEditedSql(parentIdsTable, fkGidColumn, tran), new IRdmTableNaturalColumn[]{this.physicalTable.getGpkColumn(), this.physicalTable.getGgidColumn()}, null);
        RdmFilterDefinition persFilter = idsSelect.createDirectSqlFilter();
        RdmFilterDefinition.IRdmMultiOperator andOp = persFilter.createMultiOperator("and");
        RdmTableFilter.securityFilter(this.columnProviderInstance, persFilter, securityFilter, session, true, andOp, this);
        idsSelect.insertIntoTable(deletedEditedIdsTable.getPhysicalTable(), new IRdmTableNaturalColumn[]{this.physicalTable.getGpkColumn(), this.physicalTable.getGgidColumn()}, new IRdmTableNaturalColumn[]{deletedEditedIdsTable.getGpkColumn(), deletedEditedIdsTable.getGgidColumn()}, false, Optional.empty());
        IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"idsTable", deletedEditedIdsTable, "", this.physicalTable.getEditTable(), "idsColumn", deletedEditedIdsTable.getGpkColumn()}));
        IRdmExecute del = tran.createExecute(b.at("delete from $editTable$ where $pk$ in (select $idsColumn$ from $idsTable$)"));
        del.execute();
    }

    /**
     * Under the security filter, collects the published child rows that have no edit row. Each one
     * is copied into the edit table through createCopyRowToEditTable, with the session user bound
     * to parameter 1. The caller receives the aux table that holds their ids.
     */
    private IRdmAuxiliaryGpksTableHandle deleteRecursivelyInsertDeletedRows(IRdmTransaction tran, RdmSession session, IRdmAuxiliaryGpksTableHandle parentIdsTable, IRdmTableNaturalColumn fkGidColumn, RdmSecurityFilter securityFilter) {
        IRdmAuxiliaryGpksTableHandle idsTable = this.idsAuxiliaryTablesPool.getTable(tran);
        IRdmSelect idsSelect = tran.createSelect(createDeleteRecursivelyIdsPublishedSql(parentIdsTable, fkGidColumn, tran), new IRdmTableNaturalColumn[]{this.physicalTable.getGpkColumn(), this.physicalTable.getGgidColumn()}, null);
        RdmFilterDefinition persFilter = idsSelect.createDirectSqlFilter();
        RdmFilterDefinition.IRdmMultiOperator andOp = persFilter.createMultiOperator("and");
        RdmTableFilter.securityFilter(this.columnProviderInstance, persFilter, securityFilter, session, true, andOp, this);
        idsSelect.insertIntoTable(idsTable.getPhysicalTable(), new IRdmTableNaturalColumn[]{this.physicalTable.getGpkColumn(), this.physicalTable.getGgidColumn()}, new IRdmTableNaturalColumn[]{idsTable.getGpkColumn(), idsTable.getGgidColumn()}, false, Optional.empty());
        IRdmExecute insert = this.tableSpi.createCopyRowToEditTable(tran, idsTable);
        insert.setValue(1, session.getUsername(), this.physicalTable.getUsernameColumn().getType());
        insert.execute();
        return idsTable;
    }

    private IRdmSqlBuilder createDeleteRecursivelyIdsPublishedSql(IRdmAuxiliaryGpksTableHandle parentIdsTable, IRdmTableNaturalColumn fkGidColumn, IRdmTransaction tran) {
        // The left join plus "e.$epk$ is null" keeps only published rows with no edit row. The
        // names prefixed p and e come from the tables bound under "p" and "e".
        return tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"p", this.physicalTable.getTable(), "e", this.physicalTable.getEditTable(), "idsTable", parentIdsTable, "gidsColumn", parentIdsTable.getGgidColumn(), "fkpk", fkGidColumn})).at("select p.$ppk$, p.$pgpk$  from $ptable$ p left join $eeditTable$ e on e.$epk$ = p.$ppk$ where p.$fkpk$ in (select $gidsColumn$ from $idsTable$)  and e.$epk$ is null");
    }

    private IRdmSqlBuilder createDeleteRecursivelyIdsEditedSql(IRdmAuxiliaryGpksTableHandle parentIdsTable, IRdmTableNaturalColumn fkGidColumn, IRdmTransaction tran) {
        // A null delete flag counts as not deleted here, the same as 0.
        return tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", this.physicalTable.getEditTable(), "idsTable", parentIdsTable, "gidsColumn", parentIdsTable.getGgidColumn(), "fkpk", fkGidColumn})).at("select e.$pk$,e.$gpk$  from $editTable$ e where e.$fkpk$ in (select $gidsColumn$ from $idsTable$) and ($deleteColumn$ = 0 or $deleteColumn$ is null)");
    }

    /**
     * Locks this table and every table reached through child 1:N relationships. The sets keep each
     * table once however many paths reach it, and visitedRels is passed into the walk to track
     * relationships already followed.
     */
    public Collection<Object> getLockedObjectsForDelete() {
        Set<RdmTable> lockedTables = new HashSet<>();
        lockedTables.add(this);
        Set<Rdm1NRelationship> visitedRels = new HashSet<>();
        this.child1NRelationships.collectChildTables(lockedTables, visitedRels);
        return new ArrayList<>(lockedTables);
    }

    public void rejectRows(IRdmTransaction tran, RdmSession session, IRdmWorkflowAllTablesSession workflowSession, IRdmUserSecurityInfoProvider userSecurityInfoProvider, IRdmAuxiliaryGpksTableHandle idsTable) throws RdmException {
        // When the confirm strategy skips publishing, rejecting is an undo of the edits, and no
        // reject emails are sent.
        if (this.confirmStrategy.omitMoveToPublish()) {
            undo(session, tran, idsTable);
            return;
        }
        this.tableSpi.createRejectRows(tran, idsTable).execute();
        // Changes are read and emails sent only when the workflow reports states. The result set
        // is closed in finally, so a failing sendEmail does not leave it open.
        workflowSession.sendRejectEmails(getName(), (sender, states) -> {
            if (states != null && states.length > 0) {
                IRdmTableRowChangesProvider changesProvider = createChangesProvider(userSecurityInfoProvider, tran);
                IRdmSelect select = this.tableSpi.createFindChangesSelect(tran, idsTable);
                IRdmSelect.IRdmResultSet rs = select.selectBig();
                try {
                    while (true) {
                        IRdmRow r = (IRdmRow) rs.next();
                        if (r == null) {
                            break;
                        }
                        sender.sendEmail(getGpk(r), getRowEditState(r), changesProvider);
                    }
                } finally {
                    rs.close();
                }
            }
        }, session);
    }

    /**
     * Puts the rows in auxTable back into the "Edited" state, rewrites their workflow statements
     * for the session user and clears the expiry date. Reject emails are then sent for the same
     * rows.
     */
    public void returnToEditState(IRdmTransaction tran, IRdmAuxiliaryGpksTableHandle auxTable, RdmSession session, IRdmProgressMonitor monitoring, IRdmWorkflowAllTablesSession workflowSession, final IRdmUserSecurityInfoProvidersProvider userSecurityInfoProvider) throws RdmException {
        IRdmProgressMonitor subMonitoring = monitoring.createSubProgress("Return to edit '" + getLabel() + "'.");
        subMonitoring.start(2L);
        try {
            IRdmSqlBuilder selectB = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", this.physicalTable.getEditTable(), "idsTable", auxTable, "idsColumn", auxTable.getGpkColumn()}));
            IRdmSelect select = tran.createSelect(selectB.at("select e.$pk$, e.$statementsColumn$ from $editTable$ e inner join $idsTable$ ids on ids.$idsColumn$ = e.$pk$"), new IRdmTableNaturalColumn[]{this.physicalTable.getGpkColumn(), this.physicalTable.getStatementsColumn()}, null);
            IRdmSqlBuilder updateB = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", this.physicalTable.getEditTable(), "idsTable", auxTable, "idsColumn", auxTable.getGpkColumn()}));
            IRdmSqlBuilder executeSql = updateB.at("update $editTable$ set $statementsColumn$ = ?, $workflowStateColumn$ = ?, $expiryDateColumn$ = null where $pk$ = ?");
            IRdmPreparedExecute exec = tran.createPreparedExecute(executeSql, 1000);
            try {
                select.selectBig((IRdmSelect.IRdmSelectRowProcessor) row -> {
                    String value = getStatementsString(row);
                    // Missing or blank statements stay null and are not passed to
                    // returnToEditSerialized.
                    String newStates = value == null ? null : RdmWorkflowSession.returnToEditSerialized(value, session.getUsername());
                    // Parameter order follows the ? marks: 1 is statements, 2 is the workflow
                    // state, 3 is the gpk.
                    int i = 1 + 1;
                    exec.setValue(1, newStates, this.physicalTable.getStatementsColumn().getType());
                    exec.setValue(i, "Edited", this.physicalTable.getWorkflowStateColumn().getType());
                    exec.setValue(i + 1, getGpk(row), this.physicalTable.getGpkColumn().getType());
                    exec.execute();
                    return true;
                });
            } finally {
                // finish runs even when processing a row throws.
                exec.finish();
            }
            workflowSession.sendRejectEmails(getName(), (sender, states) -> {
                if (states != null && states.length > 0) {
                    IRdmTableRowChangesProvider changesProvider = createChangesProvider(userSecurityInfoProvider.getProvider(getName()), tran);
                    IRdmSelect select1 = this.tableSpi.createFindChangesSelect(tran, auxTable);
                    IRdmSelect.IRdmResultSet rs = select1.selectBig();
                    try {
                        while (true) {
                            IRdmRow r = (IRdmRow) rs.next();
                            if (r == null) {
                                break;
                            }
                            sender.sendEmail(getGpk(r), getRowEditState(r), changesProvider);
                        }
                    } finally {
                        rs.close();
                    }
                }
            }, session);
            subMonitoring.inc();
        } finally {
            subMonitoring.done();
        }
    }

    /**
     * Whitespace-only values become null, the same as missing ones.
     */
    private String getStatementsString(IRdmRow row) {
        return StringUtil.trimToNull(row.getString(this.physicalTable.getStatementsColumn()));
    }

    /**
     * An empty list returns null without taking an aux table. A null list copies every row that
     * createRejectRowsSelect selects for handle. Otherwise only the given gpks that
     * createFindRowsSelect returns are copied, and ids it does not return are dropped silently.
     */
    public RdmGetRejectRowsIdsMessenger getRejectRowsIds(IRdmTransaction tran, List<Long> ids, IRdmAuxiliaryGpksTableHandle handle) {
        if (ids != null && ids.size() == 0) {
            return null;
        }
        IRdmAuxiliaryGpksTableHandle auxTable = this.idsAuxiliaryTablesPool.getTable(tran);
        if (ids == null) {
            IRdmSelect select = this.tableSpi.createRejectRowsSelect(tran, handle);
            select.insertIntoTable(auxTable.getPhysicalTable(), new IRdmTableNaturalColumn[]{this.physicalTable.getGpkColumn(), this.physicalTable.getGgidColumn()}, new IRdmTableNaturalColumn[]{auxTable.getGpkColumn(), auxTable.getGgidColumn()}, false, Optional.empty());
        } else {
            IRdmInsertStmt insert = tran.createInsert(auxTable.getPhysicalTable(), new IRdmTableNaturalColumn[]{auxTable.getGpkColumn(), auxTable.getGgidColumn()});
            Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<>();
            IRdmSelect select2 = this.tableSpi.createFindRowsSelect(false, true, tran, null, null);
            RdmFilterDefinition filter = select2.createFilter();
            RdmFilterDefinition.IRdmFilterExpression inOperator = filter.createInOperator(filter.createColumnExpression(this.physicalTable.getGpkColumn()), ids, this.physicalTable.getGpkColumn().getType());
            filter.setRootExpression(inOperator);
            IRdmSelect.IRdmResultSet rs = select2.selectBig();
            try {
                while (true) {
                    IRdmRow r = (IRdmRow) rs.next();
                    if (r == null) {
                        break;
                    }
                    // The map is reused for every row, so it is cleared before the next insert.
                    col2values.clear();
                    col2values.put(auxTable.getGpkColumn(), getGpk(r));
                    col2values.put(auxTable.getGgidColumn(), getGgid(r));
                    insert.insert(col2values);
                }
            } finally {
                rs.close();
            }
        }
        return new RdmGetRejectRowsIdsMessenger(auxTable);
    }

    public static class RdmGetRejectRowsIdsMessenger {
        private final IRdmAuxiliaryGpksTableHandle tableHandle;

        RdmGetRejectRowsIdsMessenger(IRdmAuxiliaryGpksTableHandle tableHandle) {
            this.tableHandle = tableHandle;
        }

        public IRdmAuxiliaryGpksTableHandle getTableHandle() {
            return this.tableHandle;
        }
    }

    /**
     * Publishes the edit rows listed in idsTable. It merges them into the published table, deletes
     * them from the edit table, clears their validations and refreshes the M:N aux tables. The
     * returned changes describe the state before the merge.
     */
    public RdmConfirmChanges confirmRows(IRdmAuxiliaryGpksTableHandle idsTable, RdmSession session, IRdmTransaction tran, Long hcn, Date now, final IRdmProgressMonitor monitoring, Collection<String> publishRowRestrictions) {
        IRdmAuxiliaryGpksTableHandle actualIdsTable;
        Date nowCutToSeconds = RdmUtil.cutToSeconds(now);
        // session must be non-null, because its username is stamped into the merge.
        AssertUtil.assertNotNull(session, "Internal error: no session defined, ensure user security is set on the call context");
        RdmConfirmChanges cr = new RdmConfirmChanges();
        // With restrictions, only the ids that createRestrictIdsAccordingEditedValues writes into
        // a new aux table are confirmed. Every later step uses that narrowed table.
        if (publishRowRestrictions.size() > 0) {
            actualIdsTable = this.idsAuxiliaryTablesPool.getTable(tran);
            this.tableSpi.createRestrictIdsAccordingEditedValues(tran, idsTable, publishRowRestrictions, actualIdsTable).execute();
        } else {
            actualIdsTable = idsTable;
        }
        // Must run before the merge and the delete. It compares each edit row with its published
        // row, and afterwards the edit row is gone and a new row is already published.
        computeChangesToConfirm(cr, tran, actualIdsTable);
        IRdmExecute mergeIntoTable = this.tableSpi.createConfirmRows(tran, session.getUsername(), hcn, nowCutToSeconds, actualIdsTable);
        mergeIntoTable.execute();
        IRdmSqlBuilder b = tran.createSqlBuilder(new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider(new Object[]{"", this.physicalTable.getEditTable(), "idsTable", actualIdsTable, "idsColumn", actualIdsTable.getGpkColumn()}));
        IRdmExecute deleteStmt = tran.createExecute(b.at("delete from $editTable$ where $pk$ in ( select $idsColumn$ from $idsTable$)"));
        deleteStmt.execute();
        IRdmExecute clearValidationsExec = this.tableSpi.clearValidationsByIds(tran, null, null, actualIdsTable);
        clearValidationsExec.execute();
        // Runs last, so the M:N aux tables see the published and edit tables after the merge and
        // delete.
        runForAllMNRelationships(rel -> {
            rel.refreshAuxTable(tran, actualIdsTable);
        });
        return cr;
    }

    /**
     * For each listed id, selects the gpk, the workflow state and a computed edit state. The join
     * to the published table is a left join so that new rows still appear, and the inner join to
     * the ids limits the result to them.
     */
    private IRdmSqlBuilder createComputeChangesSql(IRdmAuxiliaryGpksTableHandle idsTable, IRdmTransaction tran) {
        IRdmSqlBuilder b = tran.createSqlBuilder();
        b.append("select e.");
        b.append(this.physicalTable.getGpkColumn()).append(",");
        b.append("e.").append(this.physicalTable.getWorkflowStateColumn()).append(",");
        createRowEditStateSqlColumn(b);
        b.append(" from ").append(this.physicalTable.getEditTable()).append(" e left join ");
        b.append(this.physicalTable.getTable()).append(" c on c.").append(this.physicalTable.getGpkColumn());
        b.append(" = e.").append(this.physicalTable.getGpkColumn());
        b.append(" inner join ").append(idsTable).append(" ids on ids.").append(idsTable.getGpkColumn()).append(" = e.").append(this.physicalTable.getGpkColumn());
        return b;
    }

    private void createRowEditStateSqlColumn(IRdmSqlBuilder b) {
        // No published row means NEW. A delete flag of 0 means CHANGED. Any other value falls to
        // DELETED, including null, because null fails "= 0".
        b.append("case when c.").append(this.physicalTable.getGpkColumn()).append(" is null then '").append(RdmRowEditState.NEW, RdmRowEditState.APPENDER).append("' ");
        b.append(" when e.").append(this.physicalTable.getDeleteColumn()).append(" = 0 then '").append(RdmRowEditState.CHANGED, RdmRowEditState.APPENDER).append("' ");
        b.append(" else '").append(RdmRowEditState.DELETED, RdmRowEditState.APPENDER).append("' end as ").append(this.physicalTable.getEditStateColumn());
    }

}
