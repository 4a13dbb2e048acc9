/*
 * Holds a row's field values and classifies the row from two existence flags.
 */
package com.garnolor.rdm.manager.tasks;

/**
 * Represents a row of a data structure on a local and remote environment.
 */
public class RdmTaskRow {
    private final RdmTaskField fields[];
    private final RdmTaskRowStatus status;

    public RdmTaskRow(RdmTaskField fields[], boolean existsInLocal, boolean existsInRemote) {
        super();
        this.fields = fields;
        // A row missing locally is REMOTE_ONLY even when it is also missing remotely. A row
        // present on both sides is CHANGED without any comparison of its fields.
        if (!existsInLocal) {
            this.status = RdmTaskRowStatus.REMOTE_ONLY;
        } else {
            if (!existsInRemote) {
                this.status = RdmTaskRowStatus.LOCAL_ONLY;
            } else {
                this.status = RdmTaskRowStatus.CHANGED;
            }
        }
    }

    public RdmTaskField[] getFields() {
        return fields;
    }

    public RdmTaskRowStatus getStatus() {
        return status;
    }

}
