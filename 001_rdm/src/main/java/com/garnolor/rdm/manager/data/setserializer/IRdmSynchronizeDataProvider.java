package com.garnolor.rdm.manager.data.setserializer;

import com.garnolor.rdm.dblayer.persistence.IRdmRow;

/**
 * Visitor invoked for every row read by the synchronize data provider.
 */
public interface IRdmSynchronizeDataProvider {
    /**
     * The CSV provider calls this once per row read, never with null.
     */
    void visit(final IRdmRow row);
}
