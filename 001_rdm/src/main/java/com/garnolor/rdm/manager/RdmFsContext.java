/*
 * Filesystem context that carries an RDM transaction; a null transaction is accepted by the
 * constructor but makes getTransaction throw IllegalStateException on access.
 */
package com.garnolor.rdm.manager;

import com.garnolor.mdm.be.shared.filesystem.IFilesystemContext;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;

public class RdmFsContext implements IFilesystemContext {

    private final IRdmTransaction transaction;

    public RdmFsContext(IRdmTransaction transaction) {
        this.transaction = transaction;
    }

    public IRdmTransaction getTransaction() {
        if (this.transaction == null) {
            throw new IllegalStateException("Internal error.");
        }
        return this.transaction;
    }

}
