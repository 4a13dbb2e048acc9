package com.garnolor.rdm.manager.config;

import com.garnolor.rdm.manager.audit.LoggerAuditWriter;

/**
 * Audit configuration.
 * 
 */
public class RdmAuditConfig {
    
    /**
     * Package-private, so code in this package can read it directly. Null until setWriters is
     * called.
     */
    LoggerAuditWriter[] writers;
    
    /**
     * @return the writers
     */
    public LoggerAuditWriter[] getWriters() {
        return writers;
    }

    /**
     * @param writers the writers to set
     */
    public void setWriters(LoggerAuditWriter[] writers) {
        this.writers = writers;
    }

}
