// Replacement for the auditing library type com.garnolor.auditing.manager.IAuditWriter.
package com.garnolor.auditing.manager;

/**
 * Stores audit entries somewhere.
 */
public interface IAuditWriter {

    void write(IAuditEntry entry);
}
