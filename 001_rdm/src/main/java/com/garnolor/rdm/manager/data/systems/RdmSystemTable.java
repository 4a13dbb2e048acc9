/*
 * Represents one table of a system that depends on one or more dominant tables, and stores
 * per-task errors for it in its own physical error table. The constructor registers the instance
 * with its system, takes a local lock from the lock manager and defines the error table, named by
 * joining the system name and this table's name. createSqlTables ensures that error table through
 * the persistence layer. writeTaskErrors fills it under the lock, and getErrorTableInstance and
 * getErrors count or page its rows by process id. getNewChanges asks every task registered through
 * synchronizedBy for its highest synchronized HCN and uses the largest as the lower bound when the
 * manager searches one dominant table for changes.
 */
package com.garnolor.rdm.manager.data.systems;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.IRdmProgressMonitor;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.commons.utils.LimitedSizeArrayList;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmStatements;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.RdmChangeRowsResult;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.IRdmSecurityFilterProvider;
import com.garnolor.rdm.manager.data.RdmLockManager;
import com.garnolor.rdm.manager.data.RdmLockedObjectException;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.RdmTableInput;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalTableVariablesProvider;
import com.garnolor.rdm.manager.tasks.IRdmTablesDataWriter;
import com.garnolor.rdm.manager.tasks.RdmErrorsTableInstance;
import com.garnolor.rdm.manager.tasks.RdmSystem;
import com.garnolor.rdm.manager.tasks.RdmTask;
import com.garnolor.rdm.manager.tasks.RdmTaskError;
import com.garnolor.rdm.manager.tasks.RdmTaskErrorsIterator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * Represents table in a system. The table contains rows that have reference to some dominant table.
 *
 */
public class RdmSystemTable {
    private final String systemTable;
    private final RdmSystem system;
    private final IRdmServerMessages<RdmMessageTO> serverMessages;
    private final Collection<RdmSystemDominantTable> tables;
    private final RdmTableInput inputTable;
    private final RdmLockManager.RdmLocalLockManager<RdmSystemTable> lockManager;
    private final PhysicalTable errorTable;
    private final Set<RdmTask> synchronizedByTasks = new HashSet<RdmTask>();
    private final IRdmAfterTableCreateSqlRunner afterCreateRunner;
    private IRdmPersistenceLayer persistanceLayer;
    private final RdmOperationsScheduler scheduler;

    /**
     * Wraps a dominant table with a flag that decides whether its data is written incrementally
     * from a maximum HCN or written in full.
     */
    public static class RdmSystemDominantTable {
        private final RdmTable table;
        private final boolean increment;


        public RdmSystemDominantTable(RdmTable table, boolean increment) {
            this.table = table;
            this.increment = increment;
        }

        public String getName() {
            return table.getName();
        }

        public Long writeData(IRdmTablesDataWriter writer, IRdmTransaction tran, RdmSession session,
            IRdmSecurityFilterProvider securityFilterProvider, Date atDate,
            Long maxHcn) throws RdmException {

            // The maxHcn is passed on only when increment is set, otherwise null. A non-null
            // atDate is also wrapped as an RdmInfiniteDate for the last argument.
            return table.writeData(writer, tran, session, securityFilterProvider, null, atDate, null,
                increment ? maxHcn : null, atDate == null ? null : new RdmInfiniteDate(atDate));
        }

        public Long getMaxHcn(IRdmTransaction tran) {
            return table.getMaxHcn(tran);
        }

        /**
         * Equality and hash use only the wrapped table, so two wrappers of the same table with
         * different increment flags count as equal.
         */
        @Override
        public int hashCode() {
            return table.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof RdmSystemDominantTable)) {
                return false;
            }
            return table.equals(((RdmSystemDominantTable)obj).table);
        }
    }

    public RdmSystemTable(RdmSystem system, String name, Collection<RdmSystemDominantTable> tables,
        RdmTableInput inputTable, RdmLockManager lockManager, IRdmPersistenceLayer persistanceLayer,
        RdmOperationsScheduler scheduler, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner,
        IRdmServerMessages<RdmMessageTO> serverMessages) {
        this.afterCreateRunner = afterTableCreateSqlRunner;
        this.scheduler = scheduler;
        this.systemTable = name;
        this.system = system;
        this.serverMessages = serverMessages;
        // Copies the caller's collection into a new ArrayList, so later changes to the argument do
        // not reach this instance; duplicates and iteration order are kept.
        this.tables = new ArrayList<RdmSystemTable.RdmSystemDominantTable>();
        this.tables.addAll(tables);
        this.inputTable = inputTable;
        this.persistanceLayer = persistanceLayer;
        // Registers this instance with the system while the constructor is still running, before
        // lockManager and errorTable are assigned.
        this.system.addSystemTable(this);
        this.lockManager = lockManager.createLocalManager(this);
        // The error table name is the plain concatenation of the two names, for example system "S"
        // and table "T" give "ST".
        this.errorTable = new PhysicalTable(persistanceLayer, system.getName() + name);
    }

    public Collection<RdmSystemDominantTable> getTables() {
        return tables;
    }

    public String getName() {
        return systemTable;
    }

    public RdmSystem getSystem() {
        return system;
    }

    public RdmTableInput getInputTable() {
        return inputTable;
    }

    public String getInputTableName() {
        return inputTable != null ? inputTable.getName() : null;
    }

    /**
     * Always returns true; no state of this instance is consulted.
     */
    public boolean isSynchronized() {
        return true;
    }
    
    /**
     * Drains the iterator until next() returns null and writes each error in one transaction,
     * holding this table's local lock throughout.
     */
    public void writeTaskErrors(Long taskId, RdmTaskErrorsIterator errors) throws RdmLockedObjectException {
        IRdmTransaction tran = persistanceLayer.createTransaction();
        IRdmTransaction.IRdmDisposable lock = lockManager.lock();
        try {
            // commit becomes true only after every error has been written, so an exception from
            // the iterator or an insert reaches finish with false.
            boolean commit = false;
            try {
                RdmTaskError error;
                while((error = errors.next()) != null) {
                    writeError(tran, taskId, error);
                }
                commit = true;
            } finally {
                tran.finish(commit);
            }
        } finally {
            // The lock is disposed only after the transaction has finished, so the lock stays held
            // until the transaction ends.
            lock.dispose();
        }
    }

    /**
     * Creates a separate insert statement over all error-table columns for each error and fills
     * the process id, pk, HCN and message columns.
     */
    private void writeError(IRdmTransaction tran, Long taskId, RdmTaskError error) {
        IRdmInsertStmt insert = tran.createInsert(errorTable.getPhysicalTable(), errorTable.getPhysicalTable().getColumns());
        
        Map<IRdmTableNaturalColumn, Object> col2values = new HashMap<IRdmTableNaturalColumn, Object>();
        col2values.put(errorTable.getIdProcessColumn(), taskId);
        col2values.put(errorTable.getPkColumn(), error.getPk());
        col2values.put(errorTable.getHcnColumn(), error.getHcn());
        col2values.put(errorTable.getErrorColumn(), error.getError());
        
        insert.insert(col2values);
    }

    /**
     * Ensures the error table through the persistence layer with the after-create runner, then
     * passes the result to maybeReportDiff for the reporter.
     */
    public void createSqlTables(IRdmPersistenceLayer persistenceLayer, ISimpleServerMessageReporter reporter) throws SQLException {
        persistenceLayer.maybeReportDiff(errorTable.getPhysicalTable().getName(), persistenceLayer.ensureTable(errorTable.getPhysicalTable(), afterCreateRunner), reporter);
    }
    
    /**
     * Counts the error rows whose process column equals id and wraps that count in an
     * RdmErrorsTableInstance. It calls the persistence layer directly, not through the scheduler.
     */
    public RdmErrorsTableInstance getErrorTableInstance(Long id) {
        IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider vp = new IRdmSqlBuilder.RdmSqlCombinedTemplateVariablesProvider("", errorTable);
        
        IRdmStatements.IRdmSqlSelectBuilder b = persistanceLayer.createSqlSelectBuilder(vp);
        // Asks the builder for a column named from "c" that does not clash with existing columns,
        // so the count alias cannot collide with the table's own columns.
        IRdmTableNaturalColumn countColumn = b.generateNonExistingColumns("c", RdmColumnType.LONG_INTEGER)[0];
        vp.add("c", countColumn);
        
        IRdmSelect countSelect = persistanceLayer.createSelect(b.at("select count(*) as $c$ from $table$"), new IRdmTableNaturalColumn[] {countColumn}, null);
        
        RdmFilterDefinition filter = countSelect.createDirectSqlFilter();
        filter.setRootExpression(filter.createBinaryOperator("=",
            filter.createColumnExpression(errorTable.getIdProcessColumn()),
            filter.createLiteralExpression(id, RdmColumnType.LONG_INTEGER)));
        
        
        // Takes the first row of the count query.
        Long errorsCount = countSelect.select().get(0).getLong(countColumn);
        
        return new RdmErrorsTableInstance(id, this, errorsCount);
    }

    /**
     * Tasks are kept in a HashSet, so registering the same task twice has no further effect on
     * getNewChanges.
     */
    public void synchronizedBy(RdmTask task) {
        this.synchronizedByTasks.add(task);
    }

    /**
     * Looks up the named dominant table, finds the highest HCN already synchronized by the
     * registered tasks, and asks the manager for the changes of that table beyond it, restricted
     * by the given security filter.
     */
    public RdmChangeRowsResult getNewChanges(int offset, int count, long[] outCount, String tableName,
        RdmSecurityFilter securityFilter, RdmSession session, RdmManager manager) throws RdmException {

        RdmTable table = getTable(tableName);

        Long maxHcn = null;
        IRdmTransaction tran = persistanceLayer.createTransaction();
        try {
            // Null results are skipped and the maximum is kept. For example, tasks returning 5,
            // null and 9 give 9. If every task returns null, or none is registered, no HCN bound
            // is passed on.
            for (RdmTask t : synchronizedByTasks) {
                Long processHcn = t.getMaxSynchronizedHcn(tran, table, session);
                if (processHcn != null) {
                    if (maxHcn == null || processHcn.compareTo(maxHcn) > 0) {
                        maxHcn = processHcn;
                    }
                }
            }
        } finally {
            // The transaction is only used to read HCNs, so it is finished without a commit flag.
            tran.finish();
        }
        RdmTable[] lookedupTables = new RdmTable[] {table};
        Map<String, Long> table2GreaterHcn = new HashMap<String, Long>();
        if (maxHcn != null) {
            table2GreaterHcn.put(table.getName(), maxHcn);
        }

        Map<String, RdmSecurityFilter> table2allowableColumns = new HashMap<String, RdmSecurityFilter>();
        table2allowableColumns.put(table.getName(),  securityFilter);
        return manager.findChanges(null, null, lookedupTables, offset, count, table2allowableColumns, null, outCount, table2GreaterHcn, null, session);
    }

    /**
     * Linear search by name. The first match wins, and an unknown name raises an RdmExecException
     * with the server message for a table this system table does not depend on.
     */
    private RdmTable getTable(String tableName) throws RdmExecException {
        for (RdmSystemDominantTable t : tables) {
            if (t.getName().equals(tableName)) {
                return t.table;
            }
        }
        throw new RdmExecException(serverMessages.systemTableDoesNotDependOnTable(systemTable, tableName));
    }
    
    /**
     * Runs on the scheduler synchronously and returns one page of errors for processId, starting
     * at offset with up to count rows. The select fills outCount.
     */
    public RdmTaskErrorsResult getErrors(final Long processId, final int offset, final int count, final long[] outCount, RdmSession session) {
        return scheduler.runSynchronously(new RdmOperationsScheduler.IRdmSynchronousRunner<RdmTaskErrorsResult>(){

            @Override
            public RdmTaskErrorsResult run(IRdmProgressMonitor monitoring) {
                IRdmSelect select = persistanceLayer.createSelect(persistanceLayer.createSqlBuilder(errorTable).at("select * from $table$"),
                    new IRdmTableNaturalColumn[] {errorTable.getErrorColumn(), errorTable.getHcnColumn(), errorTable.getIdProcessColumn(), errorTable.getPkColumn()}, null);
                // The filter carries the paging and an equality test on the process column, using
                // that column's own type for the literal.
                RdmFilterDefinition filter = select.createFilter(offset, count);
                filter.setRootExpression(filter.createBinaryOperator("=",
                    filter.createColumnExpression(errorTable.getIdProcessColumn()),
                    filter.createLiteralExpression(processId, errorTable.getIdProcessColumn().getType())));

                RdmTaskErrorsResult taskErrors = new RdmTaskErrorsResult();
                for(IRdmRow row : select.select(outCount, monitoring)) {
                    // RdmTaskError takes the HCN first, then pk, then the message, which differs
                    // from the column order listed in the select above.
                    taskErrors.add(new RdmTaskError(row.getLong(errorTable.getHcnColumn()), row.getLong(errorTable.getPkColumn()), row.getString(errorTable.getErrorColumn())));
                }
                return taskErrors;
            }

        }, session, "Find errors for '" + getName() + "'.");
    }

    /**
     * Result holder for getErrors. Errors are gathered in a LimitedSizeArrayList.
     */
    public static class RdmTaskErrorsResult extends RdmOperationsScheduler.RdmOperationResult {
        private final List<RdmTaskError> errors = new LimitedSizeArrayList<RdmTaskError>();

        public List<RdmTaskError> getErrors() {
            return errors;
        }

        public void add(RdmTaskError error) {
            errors.add(error);
        }
    }

    /**
     * Returns the first dependent table in the order given to the constructor, or null when there
     * are none.
     */
    public String getFirstDependentTableName() {
        if(tables.size() > 0) {
            return tables.iterator().next().getName();
        }
        return null;
    }

    @Override
    public String toString() {
        return getSystem() + ":" + systemTable;
    }

    /**
     * Describes the error table's columns and exposes them as template variables for the SQL
     * builders used above.
     */
    private class PhysicalTable extends RdmPhysicalTableVariablesProvider {
        /**
         * These field initialisers run after the superclass constructor has set up the physical
         * table and before the constructor body, so the columns exist when addVariables runs.
         */
        private final IRdmTableNaturalColumn errorColumn = getPhysicalTable().registerColumn("error", RdmColumnType.STRING, null);
        /**
         * pk, processid and hcn are registered with two extra true flags that the error column
         * does not get.
         */
        private final IRdmTableNaturalColumn pkColumn = getPhysicalTable().registerColumn("pk", RdmColumnType.LONG_INTEGER, null, true, true);
        private final IRdmTableNaturalColumn idProcessColumn = getPhysicalTable().registerColumn("processid", RdmColumnType.LONG_INTEGER, null, true, true);
        private final IRdmTableNaturalColumn hcnColumn = getPhysicalTable().registerColumn("hcn", RdmColumnType.LONG_INTEGER, null, true, true);

        public IRdmTableNaturalColumn getErrorColumn() {
            return errorColumn;
        }

        public IRdmTableNaturalColumn getPkColumn() {
            return pkColumn;
        }

        public IRdmTableNaturalColumn getIdProcessColumn() {
            return idProcessColumn;
        }

        public IRdmTableNaturalColumn getHcnColumn() {
            return hcnColumn;
        }

        PhysicalTable(IRdmPersistenceLayer persistenceLayer, String name) {
            super(persistenceLayer, name);
            // Binds the placeholders used in SQL templates such as "$table$". The process column
            // is bound under the name "id", not "processid".
            this.addVariables("table", this, "error", errorColumn, "pk", pkColumn, "id", idProcessColumn, "hcn", hcnColumn);
        }
    }

    /**
     * Compares with the owning system's name. A null argument gives false without calling equals.
     */
    public boolean isInSystem(String systemName) {
        return systemName != null && systemName.equals(system.getName());
    }

}
