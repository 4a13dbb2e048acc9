/*
 * Base grouper that keeps the representants-side settings from setRepresentantsSql in protected
 * fields and collects one RdmGrouperInputTableParameters per addSourceSql call, leaving the group
 * and createRepresentants steps to subclasses. addSourceSql copies the current gpk and ggid fields
 * into each new entry, so setRepresentantsSql must run first, or those entries hold null.
 */
package com.garnolor.rdm.manager.data.inputs;

import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.data.RdmTableInput;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForInput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

abstract class RdmAbstractGrouper implements IRdmGrouper {

    protected RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable;
    protected IRdmTableNaturalColumn[] nonGeneratedDataColumns;
    protected IRdmTableNaturalColumn gpkColumn;
    protected IRdmTableNaturalColumn ggidColumn;
    protected IRdmSqlBuilder sql;
    protected Collection<IRdmSelect.RdmSelectParameter> sqlParameters;
    /**
     * Grows by one entry per addSourceSql call, in call order, with no check for duplicates.
     */
    protected Collection<RdmGrouperInputTableParameters> inputTables = new ArrayList<>();
    protected IRdmTableNaturalColumn editStateColumn;
    protected Long nextPkValue;

    protected RdmAbstractGrouper() {
    }

    public void setRepresentantsSql(IRdmSqlBuilder sql, Collection<IRdmSelect.RdmSelectParameter> parameters,
                                    IRdmTableNaturalColumn[] nonGeneratedDataColumns, IRdmTableNaturalColumn gpkColumn,
                                    IRdmTableNaturalColumn ggidColumn, RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity representantsTable,
                                    IRdmTableNaturalColumn editStateColumn, Long nextPkValue,
                                    RdmPhysicalDescriptionsForEntity.RdmPhysicalRepresentantsTableForEntity physicalRepresentantsTable) {
        this.sql = sql;
        // A read-only view over the caller's collection: subclasses cannot add to it, but later
        // changes the caller makes still show through.
        this.sqlParameters = Collections.unmodifiableCollection(parameters);
        this.nonGeneratedDataColumns = nonGeneratedDataColumns;
        this.gpkColumn = gpkColumn;
        this.ggidColumn = ggidColumn;
        this.representantsTable = representantsTable;
        this.editStateColumn = editStateColumn;
        this.nextPkValue = nextPkValue;
    }

    public void addSourceSql(RdmPhysicalDescriptionsForInput.RdmPhysicalTableForInput sourceTableName, IRdmTableNaturalColumn[] columns,
                             IRdmGrouperColumnMapper columnMapper, RdmTableInput.IRdmTableInputMappingsUpdater updater,
                             IRdmTableNaturalColumn usernameColumn, String tableInputName) {
        // The order column comes from the source table itself, while gpk and ggid are the
        // grouper-wide values current at the time of this call.
        this.inputTables.add(new RdmGrouperInputTableParameters(sourceTableName, columns, gpkColumn,
                sourceTableName.getOrderColumn(), ggidColumn, columnMapper, updater, usernameColumn, tableInputName));
    }
}
