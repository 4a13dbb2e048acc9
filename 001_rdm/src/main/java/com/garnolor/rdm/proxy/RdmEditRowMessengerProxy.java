package com.garnolor.rdm.proxy;

import com.garnolor.rdm.manager.data.RdmEditRowMessenger;

import java.util.Set;

/**
 * Edit row messenger proxy
 */
public class RdmEditRowMessengerProxy {
    /*
   Inner edit row messenger
    */
    protected final RdmEditRowMessenger editRowMessenger;

    /*
   Table on which edit row messenger is used
    */
    protected final RdmEntityProxy table;

    /**
     * Main constructor
     * @param newRowMessenger edit row messenger
     * @param table table on which edit row messenger is used
     */
    public RdmEditRowMessengerProxy(RdmEditRowMessenger newRowMessenger, RdmEntityProxy table) {
        // Values below are read from the wrapped messenger on each call, not copied at
        // construction.
        this.editRowMessenger = newRowMessenger;
        this.table = table;
    }

    /**
     * Get gpk of edited row
     * @return gpk of edited row
     */
    public Long getGpk() {
        return editRowMessenger.getGpk();
    }

    /**
     * Get error
     * @return Error
     */
    public String getError() {
        return editRowMessenger.getError();
    }

    /**
     * Get ggid of edited row
     * @return ggid of edited row
     */
    public Long getGgid() {
        return editRowMessenger.getGgid();
    }

    /**
     * Get updated tables by operation
     * @return updated tables by operation
     */
    public Set<String> getAffectedTables() {
        // Returns the messenger's own set as-is, so changes made by the caller affect the
        // messenger.
        return editRowMessenger.getAffectedTables();
    }
}
