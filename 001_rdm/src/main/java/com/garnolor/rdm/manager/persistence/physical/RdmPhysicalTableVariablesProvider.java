/*
 * Adds a lazily filled map of named template variables to a physical table, which an SQL template
 * builder queries by name. Subclasses add entries directly with addVariables or defer them to
 * ensureVariablesInject. ensureVariablesInject runs once, under a lock, before the first lookup
 * through variableNames, getValue or a subclass getter.
 */
package com.garnolor.rdm.manager.persistence.physical;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.physical.RdmPhysicalTable;
import com.garnolor.rdm.utils.RdmUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * IRdm table with values variables support
 */
public abstract class RdmPhysicalTableVariablesProvider extends RdmPhysicalTable implements IRdmSqlBuilder.IRdmSqlTemplateVariablesProvider {
    private final Map<String, Object> vn2vs = new HashMap<String, Object>();
    /**
     * Volatile so that the unlocked first check in ensureVariables sees the write made inside the
     * lock.
     */
    private volatile boolean variablesEnsured = false;

    protected RdmPhysicalTableVariablesProvider(IRdmPersistenceLayer.IRdmPhysicalTable physicalTable) {
        super(physicalTable);
    }

    protected RdmPhysicalTableVariablesProvider(IRdmPersistenceLayer persistenceLayer, String tableName) {
        super(persistenceLayer, tableName);
    }

    /**
     * Callers pass alternating name and value arguments; putAll replaces any existing entry that
     * has the same name.
     */
    protected void addVariables( Object ... variableNameVariable ) {
        vn2vs.putAll(RdmUtil.asMap(variableNameVariable));
    }

    public Collection<String> variableNames() {
        ensureVariables();
        // Returns the map's live key set, so later addVariables calls show through it.
        return vn2vs.keySet();
    }

    public Object getValue( String variable ) {
        ensureVariables();
        return vn2vs.get(variable);
    }

    protected void ensureVariables() {
        if( !variablesEnsured ) {
            synchronized (this) {
                if( !variablesEnsured ) {
                    ensureVariablesInject();
                    // Set only after injection returns; if injection throws, the flag stays false
                    // and the next call tries again.
                    variablesEnsured = true;
                }
            }
        }
    }

    protected void ensureVariablesInject() {}
}
