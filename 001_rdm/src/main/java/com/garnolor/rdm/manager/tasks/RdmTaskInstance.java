/*
 * Represents one run of an RdmTask and binds its id, session, run type and date, so callers need
 * not pass them again. Data export, error writing and error-table lookups forward to the task with
 * this id. The instance also carries the max HCN per table stored for the run, which
 * isSynchronized compares with each dominant table's current maximum.
 */
package com.garnolor.rdm.manager.tasks;

import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.commons.types.RdmTaskRunType;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.IRdmSecurityFilterProvider;
import com.garnolor.rdm.manager.data.RdmLockedObjectException;
import com.garnolor.rdm.manager.data.systems.RdmSystemTable;

import java.util.Date;
import java.util.List;

public class RdmTaskInstance {
    private final RdmTask task;
    private final Long id;
    private final RdmSession session;
    private final RdmTaskRunType runType;
    private final Date atDate;
    private final RdmTasksManager.RdmMaxHcnsBean maxHcns;

    public RdmTaskInstance(RdmTask task, RdmSession session, Long id, RdmTaskRunType runType, Date atDate, RdmTasksManager.RdmMaxHcnsBean maxHcns) {
        super();
        this.task = task;
        this.session = session;
        this.id = id;
        this.runType = runType;
        this.atDate = atDate;
        // A null bean is replaced by an empty one, as for a run just created by
        // RdmTask.createTask.
        this.maxHcns = maxHcns != null ? maxHcns : new RdmTasksManager.RdmMaxHcnsBean();
    }

    public void finishTask(String error) {
        task.finishTask(id, error);
    }

    public void getData(IRdmTablesDataWriter writer, IRdmSecurityFilterProvider filterProvider) throws RdmException {
        task.getData(id, writer, session, filterProvider, atDate, runType);
    }

    public Long getId() {
        return id;
    }

    public void writeErrors(String system, String systemTable, RdmStepCommunicationReader.RdmStepCommunicationIterator errorsIterator) throws RdmExecException, RdmLockedObjectException {
        task.writeErrors(id, system, systemTable, errorsIterator);
    }

    public RdmErrorsTableInstance getErrorsTableInstance(String systemName, String systemTable) throws RdmExecException {
        return task.getErrorTable(id, systemName, systemTable);
    }

    public List<RdmErrorsTableInstance> getErrorTables(String systemName) {
        return task.getErrorTables(id, systemName);
    }

    public boolean isSynchronized(IRdmTransaction tran) {
        // Any single table with newer data makes the whole run unsynchronized. A task with no
        // tables counts as synchronized.
        for (RdmSystemTable.RdmSystemDominantTable t : task.getTables()) {
            Long maxHcn = t.getMaxHcn(tran);
            if (isNewer(t.getName(), maxHcn)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the table now holds data beyond what this run stored. Example: stored 10 and
     * current 12 give 10 < 12, so the table is newer. A stored 10 with no current value also
     * counts as newer. With no stored value, the table is newer only if a current value exists.
     */
    private boolean isNewer(String name, Long maxHcn) {
        if (maxHcns == null) {
            return maxHcn != null;
        }
        Long actualMaxHcn = getMaxHcn(name);
        if (actualMaxHcn == null) {
            return maxHcn != null;
        } else {
            if (maxHcn == null) {
                return true;
            }
            return actualMaxHcn.compareTo(maxHcn) < 0;
        }
    }

    public Long getMaxHcn(String name) {
        if (maxHcns == null) {
            return null;
        }
        return maxHcns.getMaxHcn(name);
    }
}
