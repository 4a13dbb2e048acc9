/*
 * Runs an action over several tables inside one transaction while all of those tables are locked.
 * A container gathers one entry per table, pairing the table with an auxiliary handle that holds
 * its ids. run can first let the bulk SPI fill the container. It then locks every listed table,
 * registers the lock with the transaction, marks the container with this operation as its dispose
 * key and calls the action. On failure run disposes the container without commit; on success
 * disposal is left to the caller, who must pass the same operation as the key. The inner classes
 * are non-static, so they use the enclosing operation's lock strategy and data manager.
 */
package com.garnolor.rdm.manager;

import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.data.RdmLockManager;
import com.garnolor.rdm.manager.data.RdmLockedObjectException;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.setserializer.IRdmTablesIdsProvider;
import com.garnolor.rdm.manager.persistence.IRdmManagerSpi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class RdmMultipleTablesOperation {

    private final RdmLockManager lockManager;
    private final IRdmManagerSpi.IRdmBulkOperationsTableSpi bulkOperationsSpi;
    private final RdmManager dataManager;
    private final IRdmLockStrategy lockStrategy;

    public RdmMultipleTablesOperation(RdmLockManager lockManager, IRdmManagerSpi.IRdmBulkOperationsTableSpi bulkOperationsSpi, RdmManager dataManager, IRdmLockStrategy lockStrategy) {
        this.lockManager = lockManager;
        this.bulkOperationsSpi = bulkOperationsSpi;
        this.dataManager = dataManager;
        this.lockStrategy = lockStrategy;
    }

    /**
     * runIfExtended decides whether the bulk SPI takes part. Null skips it. False returns null
     * without locking when the SPI already reports ids for the container. Otherwise fillIds adds
     * its ids first. Locking happens outside the try block, so a lock failure propagates unchanged
     * and the container is not disposed. Any throwable from the action, checked or not, finishes
     * the transaction without commit and is rethrown wrapped in RdmSqlException.
     */
    public <R> R run(RdmMultipleTablesOperationIdsContainer tableIds, IRdmMultipleTablesOperationAction<R> action, Boolean runIfExtended) throws RdmException {
        if (runIfExtended != null) {
            if (!runIfExtended && this.bulkOperationsSpi.containsIds(tableIds)) {
                return null;
            }
            this.bulkOperationsSpi.fillIds(tableIds);
        }
        tableIds.lockTables(this.lockManager);
        try {
            // The key is set before the action runs, so only code holding this operation can
            // dispose the container.
            tableIds.setDisposeKey(this);
            return action.run(tableIds, this);
        } catch (Throwable t) {
            tableIds.dispose(false, this);
            throw new RdmSqlException(t);
        }
    }

    public RdmMultipleTablesOperationIdsContainer createIds(IRdmTransaction tran) {
        return new RdmMultipleTablesOperationIdsContainer(tran);
    }

    public class RdmMultipleTablesOperationIdsContainer {
        private final List<RdmMultipleTablesOperationIds> ids = new ArrayList<>();
        private boolean disposed = false;
        private Object disposeKey = null;
        private IRdmTransaction tran;
        private IRdmTransaction.IRdmDisposable lock;

        public RdmMultipleTablesOperationIdsContainer(IRdmTransaction tran) {
            this.tran = tran;
        }

        public RdmMultipleTablesOperationIds add(IRdmAuxiliaryGpksTableHandle idsAuxTable, RdmTable table) {
            RdmMultipleTablesOperation.RdmMultipleTablesOperationIds ids = new RdmMultipleTablesOperation.RdmMultipleTablesOperationIds(idsAuxTable, table, this.tran);
            this.getIds().add(ids);
            return ids;
        }

        /**
         * Does nothing once disposed, or when the key is not the same reference as the stored one;
         * before setDisposeKey only a null key matches. The finally block finishes the transaction
         * with the given commit flag and marks the container disposed even if unlocking throws.
         */
        public void dispose(boolean commit, Object disposeKey) {
            if (!this.disposed) {
                if (disposeKey != this.disposeKey) {
                    return;
                }
                try {
                    this.unlockTables();
                } finally {
                    this.tran.finish(commit);
                    this.disposed = true;
                }
            }
        }

        /**
         * Gathers the tables into a HashSet so a table listed twice is locked once, then registers
         * the lock as a disposable of the transaction.
         */
        private void lockTables(RdmLockManager lockManager) throws RdmLockedObjectException {
            Collection<Object> lockedTables = new HashSet<>();
            Iterator<RdmMultipleTablesOperationIds> iterator = this.getIds().iterator();

            while(iterator.hasNext()) {
                RdmMultipleTablesOperationIds i = iterator.next();
                lockedTables.add(i.table);
            }

            this.lock = lockManager.lockObjects(lockedTables, RdmMultipleTablesOperation.this.lockStrategy);
            this.tran.registerDisposable(this.lock);
        }

        /**
         * The lock is null when lockTables has not run, for example when dispose is called before
         * run.
         */
        private void unlockTables() {
            if (this.lock != null) {
                this.lock.dispose();
            }

        }


        public List<RdmMultipleTablesOperationIds> getIds() {
            return this.ids;
        }

        public IRdmTransaction getTran() {
            return this.tran;
        }

        public void setDisposeKey(Object disposeKey) {
            this.disposeKey = disposeKey;
        }

        /**
         * Resolves the name through the data manager; an unknown name yields a null table and so a
         * null result.
         */
        public RdmMultipleTablesOperationIds getIds(IRdmTransaction tran, String tableName, RdmStaticConfigurationContainer.RdmTableIdsAuxiliaryTablesPool tableIdsAuxPool) {
            return this.getIds(tran, RdmMultipleTablesOperation.this.dataManager.getTable(tableName), tableIdsAuxPool);
        }

        /**
         * Compares tables by reference and reuses an existing entry. Otherwise it takes a new
         * auxiliary table from the pool and appends it, so this path keeps at most one entry per
         * table.
         */
        public RdmMultipleTablesOperationIds getIds(IRdmTransaction tran, RdmTable table, RdmStaticConfigurationContainer.RdmTableIdsAuxiliaryTablesPool tableIdsAuxPool) {
            if (table == null) {
                return null;
            } else {
                Iterator<RdmMultipleTablesOperationIds> iterator = this.getIds().iterator();

                while(iterator.hasNext()) {
                    RdmMultipleTablesOperationIds ids = iterator.next();
                    if (ids.getTable() == table) {
                        return ids;
                    }
                }

                IRdmAuxiliaryGpksTableHandle auxT = tableIdsAuxPool.getTable(tran);
                return this.add(auxT, table);
            }
        }

        /**
         * The provider reads the live entry list, so entries added later are visible through it.
         */
        public IRdmTablesIdsProvider createIdsProvider() {
            return new IRdmTablesIdsProvider() {
                @Override
                public Collection<RdmTable> getTables() {
                    Collection<RdmTable> tables = new ArrayList<>();
                    Iterator<RdmMultipleTablesOperationIds> iterator = RdmMultipleTablesOperationIdsContainer.this.ids.iterator();

                    while(iterator.hasNext()) {
                        RdmMultipleTablesOperation.RdmMultipleTablesOperationIds id = iterator.next();
                        tables.add(id.getTable());
                    }

                    return tables;
                }

                @Override
                public IRdmAuxiliaryGpksTableHandle getIds(String tableName) {
                    Iterator<RdmMultipleTablesOperationIds> iterator = RdmMultipleTablesOperationIdsContainer.this.ids.iterator();

                    RdmMultipleTablesOperation.RdmMultipleTablesOperationIds id;
                    do {
                        if (!iterator.hasNext()) {
                            throw new IllegalStateException("Internal error.");
                        }

                        id = iterator.next();
                    } while(!id.getTable().getName().equals(tableName));

                    return id.idsAuxTable;
                }
            };
        }
    }

    public interface IRdmMultipleTablesOperationIdsProvider {
        void create(RdmMultipleTablesOperationIdsContainer ids, RdmSession session);
    }

    /**
     * Its private constructor is called from the container's add, which passes the container's
     * transaction.
     */
    public class RdmMultipleTablesOperationIds {
        private final IRdmAuxiliaryGpksTableHandle idsAuxTable;
        private final RdmTable table;
        private final IRdmTransaction tran;

        public IRdmAuxiliaryGpksTableHandle getIdsAuxTable() {
            return idsAuxTable;
        }

        public RdmTable getTable() {
            return table;
        }

        private RdmMultipleTablesOperationIds(IRdmAuxiliaryGpksTableHandle idsAuxTable, RdmTable table, IRdmTransaction tran) {
            this.idsAuxTable = idsAuxTable;
            this.table = table;
            this.tran = tran;
        }

        /**
         * The result set is closed in finally, so it is released even if the runner throws.
         */
        public void runWithResultSet(IRdmMultipleTablesOperationIdsResultSetRunner runner) {
            IRdmSelect.IRdmResultSet rs = this.idsAuxTable.openResultSet();

            try {
                runner.run(rs);
            } finally {
                rs.close();
            }

        }

        /**
         * Builds a delete for this table keyed by the auxiliary id handle and runs it at once in
         * the stored transaction.
         */
        public void delete(IRdmManagerSpi.IRdmBulkOperationsTableSpi bulkOperationsSpi) {
            bulkOperationsSpi.createDelete(this.tran, this.table.getName(), this.idsAuxTable).execute();
        }
    }

    public interface IRdmMultipleTablesOperationIdsResultSetRunner {
        void run(IRdmSelect.IRdmResultSet resultSet);
    }

    /**
     * run passes the RdmMultipleTablesOperation itself as the second argument, which the action
     * can use as the dispose key.
     */
    public interface IRdmMultipleTablesOperationAction<R> {
        R run(RdmMultipleTablesOperationIdsContainer ids, Object operation) throws RdmException;
    }
}
