/*
 * Pairs a system table with an optional process id and error count, so the errors of one task run
 * can be read back. The name, the first dependent table and the paged errors all come from the
 * wrapped system table. The error query also receives the stored process id.
 */
package com.garnolor.rdm.manager.tasks;

import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.systems.RdmSystemTable;

public class RdmErrorsTableInstance {
    private final RdmSystemTable systemTable;
    private final Long errorsCount;
    private final Long processId;

    public RdmErrorsTableInstance(RdmSystemTable systemTable) {
        super();
        this.systemTable = systemTable;
        this.errorsCount = null;
        this.processId = null;
    }

    public RdmErrorsTableInstance(Long processId, RdmSystemTable systemTable) {
        super();
        this.processId = processId;
        this.systemTable = systemTable;
        this.errorsCount = null;
    }

    /**
     * Only this constructor sets a count; the other two leave getCount returning null.
     */
    public RdmErrorsTableInstance(Long processId, RdmSystemTable systemTable, Long errorsCount) {
        super();
        this.systemTable = systemTable;
        this.errorsCount = errorsCount;
        this.processId = processId;
    }

    public String getName() {
        return systemTable.getName();
    }

    public Long getCount() {
        return errorsCount;
    }

    /**
     * outCount goes straight to the system table. The process id is null when the single-argument
     * constructor built the instance.
     */
    public RdmSystemTable.RdmTaskErrorsResult getErrors(int offset, int count, long[] outCount, RdmSession session) {
        return systemTable.getErrors(processId, offset, count, outCount, session);
    }

    public String getFirstDependentTableName() {
        return systemTable.getFirstDependentTableName();
    }


}
