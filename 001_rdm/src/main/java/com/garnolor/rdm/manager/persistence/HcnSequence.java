/*
 * Hands out increasing confirm numbers from an in-memory counter. considerTables moves the counter
 * past the largest number found in the given tables, reading them in one transaction that is
 * finished even when a read fails.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.data.RdmTable;

public class HcnSequence {

    private long id;

    private IRdmPersistenceLayer layer;

    public HcnSequence(IRdmPersistenceLayer layer) {
        this.layer = layer;
    }

    public void considerTables(RdmTable[] tables) {
        if (tables == null) {
            return;
        }
        Long maxHcn = id;
        IRdmTransaction tran = layer.createTransaction();
        try {
            for (RdmTable t : tables) {
                Long hcn = t.getMaxHcn(tran);
                if (hcn != null && hcn > maxHcn) {
                    maxHcn = hcn;
                }
            }
        } finally {
            tran.finish();
        }

        // With id 0 and table maxima 41 and null, id becomes 42; with id 50, it becomes 51.
        this.id = maxHcn + 1L;
    }

    public long next() {
        return this.id++;
    }

}
