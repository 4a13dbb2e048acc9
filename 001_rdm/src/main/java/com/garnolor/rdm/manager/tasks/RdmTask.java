/*
 * Holds one configured task: the system tables it covers, the dominant tables behind them and the
 * systems they belong to, all resolved once in the constructor. Runs are created through the tasks
 * manager and wrapped in RdmTaskInstance, which calls back here for data export, error writing and
 * error-table lookup. getData, isSynchronized and getMaxSynchronizedHcn each look up the last
 * successful run of this task by name and use the max HCN stored per dominant table. getData and
 * isSynchronized finish the transactions they open in a finally block.
 */
package com.garnolor.rdm.manager.tasks;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.commons.types.RdmTaskRunType;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.config.RdmTaskConfig;
import com.garnolor.rdm.manager.config.tasks.RdmTaskTableConfig;
import com.garnolor.rdm.manager.data.IRdmSecurityFilterProvider;
import com.garnolor.rdm.manager.data.RdmLockedObjectException;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.systems.RdmSystemTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * External task. This is a control data structure with no data.
 */
public class RdmTask {
    /**
     * Kept in configuration order. Several entries can share dominant tables, which the set below
     * merges.
     */
    private final List<RdmSystemTable> systemTables = new ArrayList<>();
    private final Set<RdmSystemTable.RdmSystemDominantTable> tables = new HashSet<>();
    /**
     * A set, so a system referenced by several configured tables is held once.
     */
    private final Set<RdmSystem> systems = new HashSet<>();
    private final String name;
    private final IRdmServerMessages<RdmMessageTO> serverMessages;
    private final IRdmPersistenceLayer persistenceLayer;
    private final RdmTasksManager manager;

    /**
     * Creates task.
     */
    public RdmTask(RdmTaskConfig taskConfig, RdmManager dataManager, IRdmPersistenceLayer persistenceLayer, RdmTasksManager manager, IRdmServerMessages<RdmMessageTO> serverMessages) {
        super();
        this.persistenceLayer = persistenceLayer;
        this.manager = manager;
        this.name = taskConfig.getName();
        this.serverMessages = serverMessages;
        // A config without tables gives a task with no system tables. getData then writes nothing,
        // and isSynchronized is true whenever a successful run exists.
        if (taskConfig.getTables() != null) {
            for (RdmTaskTableConfig tableConfig : taskConfig.getTables()) {
                String systemName = tableConfig.getSystem();
                String systemTableName = tableConfig.getTable();
                RdmSystemTable systemTable = dataManager.getSystemTable(systemName, systemTableName);
                // Construction fails when the system or table name does not resolve, and the
                // message names both.
                AssertUtil.assertNotNull(systemTable, "No table '" + systemTableName + "' in system '" + systemName + "'.");
                this.systems.add(systemTable.getSystem());
                // Called once per configured entry, including duplicate entries.
                systemTable.synchronizedBy(this);
                this.systemTables.add(systemTable);
                this.tables.addAll(systemTable.getTables());
            }
        }
    }

    public RdmTaskInstance createTask(String name, RdmTaskRunType runType, RdmSession session, Date atDate) {
        // The manager persists the run and returns its id. No max HCNs are known yet, so the
        // instance starts with an empty bean.
        Long id = manager.createTask(name, runType, session, atDate);
        return new RdmTaskInstance(this, session, id, runType, atDate, null);
    }

    /**
     * Gets data for task. Writes data of all dominant tables of the system tables referenced by the task.
     * @param processId id of the running task instance
     * @param writer
     * @param session
     * @param filterProvider
     * @param atDate
     * @param runType for an increment, only data newer than the last successful run are written
     * @throws RdmException
     */
    public void getData(Long processId, IRdmTablesDataWriter writer, RdmSession session, IRdmSecurityFilterProvider filterProvider, Date atDate, RdmTaskRunType runType) throws RdmException {
        IRdmTransaction tran = persistenceLayer.createTransaction();
        // The last successful run is read before any data is written, so an increment compares
        // against the previous run and not the one in progress.
        RdmTaskInstance lastOkTaskInstance = manager.getLastOkTaskInstance(name, tran, session, serverMessages);
        try {
            // get all dominant tables
            Collection<RdmSystemTable.RdmSystemDominantTable> dominantTables = new HashSet<>();
            // Collected into a set so a dominant table reached through several system tables is
            // written once.
            for (RdmSystemTable st : systemTables) {
                dominantTables.addAll(st.getTables());
            }
            // write data of each dominant table and store maxhcn
            Map<String, Long> table2MaxHcns = new HashMap<>();
            for (RdmSystemTable.RdmSystemDominantTable t : dominantTables) {
                // Each table's rows are preceded by its mark.
                writer.markTable(t.getName());
                Long incHcn;
                // Only an increment with an earlier successful run passes a starting HCN; a full
                // run, or a first increment, passes null. Example: the last run stored 120 for a
                // table, so writeData gets 120 and returns the new maximum, which is recorded
                // below.
                if (RdmTaskRunType.INCREMENT.equals(runType) && lastOkTaskInstance != null) {
                    incHcn = lastOkTaskInstance.getMaxHcn(t.getName());
                } else {
                    incHcn = null;
                }
                Long newMaxHcn = t.writeData(writer, tran, session, filterProvider, atDate, incHcn);
                table2MaxHcns.put(t.getName(), newMaxHcn);
            }
            // All new max HCNs are stored against this run in the same transaction, after every
            // table has been written. An IOException raised earlier skips this step.
            manager.tableGotData(tran, processId, table2MaxHcns);
        } catch (IOException e) {
            // Writer I/O failures are rethrown wrapped in RdmSqlException; the finally block still
            // finishes the transaction.
            throw new RdmSqlException(e);
        } finally {
            tran.finish();
        }
    }

    /**
     * Returns true if all system tables of task are synchronized.
     */
    public boolean isSynchronized(RdmSession session) throws RdmExecException {
        IRdmTransaction tran = persistenceLayer.createTransaction();
        try {
            // get last ok
            RdmTaskInstance lastTaskInstance = manager.getLastOkTaskInstance(name, tran, session, serverMessages);
            // With no successful run, the task counts as not synchronized.
            if (lastTaskInstance == null) {
                return false;
            }
            return lastTaskInstance.isSynchronized(tran);
        } finally {
            tran.finish();
        }
    }

    public String getName() {
        return name;
    }

    public List<RdmErrorsTableInstance> getErrorTables(Long id, String systemName) {
        // Without a run id, the result has one entry per system table in the named system, with no
        // process id or count. With an id, the manager builds the list from the id and all system
        // tables.
        if (id == null) {
            List<RdmErrorsTableInstance> errorsTables = new ArrayList<>();
            for (RdmSystemTable st : systemTables) {
                if (st.isInSystem(systemName)) {
                    errorsTables.add(new RdmErrorsTableInstance(st));
                }
            }
            return errorsTables;
        } else {
            return manager.getErrorTables(id, systemTables, systemName);
        }

    }

    public void finishTask(Long id, String error) {
        manager.finishTask(id, error);
    }

    public Collection<RdmSystem> getSystems() {
        return systems;
    }

    /**
     * Matches on the system's name directly, whereas the error lookups ask isInSystem.
     */
    public List<RdmSystemTable> getSystemTables(String systemName) {
        List<RdmSystemTable> systemTables = new ArrayList<>();
        for (RdmSystemTable st : this.systemTables) {
            if (st.getSystem().getName().equals(systemName)) {
                systemTables.add(st);
            }
        }
        return systemTables;
    }

    public void writeErrors(Long id, String systemName, String systemTableName, RdmStepCommunicationReader.RdmStepCommunicationIterator errorsIterator) throws RdmExecException, RdmLockedObjectException {
        // An unknown system name throws before the table lookup, so both failures arrive as
        // RdmExecException with different messages.
        RdmSystem system = getSystem(systemName);
        RdmSystemTable systemTable = system.getSystemTable(systemTableName);
        if (systemTable == null) {
             throw new RdmExecException(serverMessages.systemTableNotFoundInSystem(systemTableName, systemName));
        }
        // The wrapper parses each row into an RdmTaskError when next is called.
        systemTable.writeTaskErrors(id, new RdmTaskErrorsIterator(errorsIterator));
    }

    /**
     * Linear search over the task's systems. An unknown name throws instead of returning null.
     */
    private RdmSystem getSystem(String systemName) throws RdmExecException {
        for (RdmSystem system : systems) {
            if (system.getName().equals(systemName)) {
                return system;
            }
        }
        throw new RdmExecException(serverMessages.systemUnknown(systemName));
    }

    public Set<RdmSystemTable.RdmSystemDominantTable> getTables() {
        return tables;
    }

    public Long getMaxSynchronizedHcn(IRdmTransaction tran, RdmTable table, RdmSession session) throws RdmExecException {
        // Uses the caller's transaction and returns null when the task has never run successfully.
        RdmTaskInstance lastOkTaskInstance = manager.getLastOkTaskInstance(name, tran, session, serverMessages);
        if (lastOkTaskInstance == null) {
            return null;
        }
        return lastOkTaskInstance.getMaxHcn(table.getName());
    }

    public RdmErrorsTableInstance getErrorTable(Long id, String systemName, String systemTable) throws RdmExecException {
        // Returns the first system table that matches both the system and the name. The result has
        // no error count.
        for (RdmSystemTable st : systemTables) {
            if (st.isInSystem(systemName) && st.getName().equals(systemTable)) {
                return new RdmErrorsTableInstance(id, st);
            }
        }
        throw new RdmExecException(serverMessages.systemTableNotFoundInSystem(systemTable, systemName));
    }

}
