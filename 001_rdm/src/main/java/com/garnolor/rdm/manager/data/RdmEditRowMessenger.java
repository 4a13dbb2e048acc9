/*
 * Carries the result of editing one row: either an error message alone, or the old and new column
 * values together with the row's gpk and ggid, plus the names of the tables the edit touched.
 */
package com.garnolor.rdm.manager.data;

import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.RdmOperationsScheduler;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Messenger for changes in edit row.
 * In case the error is present, it should be only the field getError is set.
 */
public class RdmEditRowMessenger extends RdmOperationsScheduler.RdmOperationResult {

    private final String error;
    private final Long ggid;
    private final RdmNaturalColumnsValuesContainer newValues;
    private final Long gpk;
    /**
     * Holds table names, so adding the same table twice records it only once.
     */
    private final Set<String> affectedTables = new HashSet<>();
    private final RdmNaturalColumnsValuesContainer oldValues;

    /**
     * Error form: gpk, ggid and old values are null, but new values is an empty container, so
     * readers need no null check there.
     */
    public RdmEditRowMessenger(String error) {
        this.error = error;
        gpk = null;
        oldValues = null;
        ggid = null;
        newValues = new RdmNaturalColumnsValuesContainer();
    }

    /**
     * Both providers are copied into fresh containers; a null old-values source leaves old values
     * null rather than empty.
     */
    public RdmEditRowMessenger(IRdmNaturalColumnsValuesProvider oldValues, IRdmNaturalColumnsValuesProvider newValues, Long gpk, Long ggid) {
        if (oldValues != null) {
            this.oldValues = new RdmNaturalColumnsValuesContainer(oldValues);
        } else {
            this.oldValues = null;
        }
        this.gpk = gpk;
        this.newValues = new RdmNaturalColumnsValuesContainer(newValues);
        this.error = null;
        this.ggid = ggid;
    }

    /**
     * Works like the provider form, but fills the old values from the map with putAll.
     */
    public RdmEditRowMessenger(Map<IRdmTableNaturalColumn, Object> oldValues, Map<IRdmTableNaturalColumn, Object> newValues, Long gpk, Long ggid) {
        if (oldValues != null) {
            this.oldValues = new RdmNaturalColumnsValuesContainer();
            this.oldValues.putAll(oldValues);
        } else {
            this.oldValues = null;
        }
        this.gpk = gpk;
        this.newValues = new RdmNaturalColumnsValuesContainer(newValues);
        this.error = null;
        this.ggid = ggid;
    }

    public String getError() {
        return error;
    }

    public Long getGpk() {
        return gpk;
    }

    public RdmNaturalColumnsValuesContainer getNewValues() {
        return newValues;
    }

    public IRdmNaturalColumnsValuesProvider getOldValues() {
        return oldValues;
    }

    public void addAffectedTable(RdmTable t) {
        getAffectedTables().add(t.getName());
    }

    public Set<String> getAffectedTables() {
        return affectedTables;
    }

    public Long getGgid() {
        return ggid;
    }

}
