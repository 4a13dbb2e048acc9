/*
 * Input-table SPI for Derby connections that keeps all of the default input-table behavior, since
 * it passes the persistence layer, input columns, username flag and physical input table to the
 * default implementation and overrides nothing.
 */
package com.garnolor.rdm.manager.persistence.mssql;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.manager.data.RdmInputColumn;
import com.garnolor.rdm.manager.persistence.RdmDefaultInputTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForInput;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalSharedColumns;

import java.util.List;

public class RdmDerbyInputTableSpi extends RdmDefaultInputTableSpi {
    public RdmDerbyInputTableSpi(IRdmPersistenceLayer persistenceLayer,
                                 List<RdmInputColumn> inputColumns,
                                 RdmPhysicalSharedColumns sharedColumns,
                                 boolean addUsernameColumn,
                                 RdmPhysicalDescriptionsForInput physicalInputTable) {
        super(persistenceLayer, inputColumns, addUsernameColumn, physicalInputTable);
    }
}
