/*
 * Collects row changes, each a gpk with an edit state, in the order they are added, together with
 * a handle to an auxiliary gpks table that is set separately. getChanges exposes the live list,
 * while getIds builds a new set of the gpks.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.manager.IRdmAuxiliaryGpksTableHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RdmConfirmChanges {
    public static class RdmConfirmChange {
        private final Long gpk;
        private final RdmRowEditState state;

        public Long getGpk() {
            return gpk;
        }

        public RdmRowEditState getState() {
            return state;
        }

        public RdmConfirmChange(Long gpk, RdmRowEditState state) {
            this.gpk = gpk;
            this.state = state;
        }
    }

    /**
     * Duplicate gpks are kept here as separate entries.
     */
    private final List<RdmConfirmChange> changes = new ArrayList<RdmConfirmChange>();
    /**
     * Stays null until setIdsTable is called.
     */
    private IRdmAuxiliaryGpksTableHandle idsTable;

    public IRdmAuxiliaryGpksTableHandle getIdsTable() {
        return idsTable;
    }

    public Collection<RdmConfirmChange> getChanges() {
        return changes;
    }

    public java.util.Set<Long> getIds() {
        // A set collapses duplicate gpks, so two changes to gpk 5 give one id. A null gpk appears
        // at most once, since HashSet allows null.
        Set<Long> gpks = new HashSet<Long>();
        for (RdmConfirmChange c : changes) {
            gpks.add(c.getGpk());
        }
        return gpks;
    }

    public void addChange(Long gpk, RdmRowEditState state) {
        changes.add(new RdmConfirmChange(gpk, state));
    }

    public boolean isEmpty() {
        return changes.size() == 0;
    }

    public void setIdsTable(IRdmAuxiliaryGpksTableHandle idsTable) {
        this.idsTable = idsTable;
    }

}
