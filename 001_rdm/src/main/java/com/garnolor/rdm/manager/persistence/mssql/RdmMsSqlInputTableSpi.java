/*
 * Input-table SPI used by the MS SQL persistence factory; it forwards the persistence layer, input
 * columns, username flag and physical input table to the default implementation and overrides no
 * behavior, so merging and loading work as in the default SPI.
 */
package com.garnolor.rdm.manager.persistence.mssql;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.manager.data.RdmInputColumn;
import com.garnolor.rdm.manager.persistence.RdmDefaultInputTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForInput;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalSharedColumns;

import java.util.List;

public class RdmMsSqlInputTableSpi extends RdmDefaultInputTableSpi {

    public RdmMsSqlInputTableSpi(IRdmPersistenceLayer persistenceLayer,
                                 List<RdmInputColumn> inputColumns,
                                 RdmPhysicalSharedColumns sharedColumns,
                                 boolean addUsernameColumn,
                                 RdmPhysicalDescriptionsForInput physicalInputTable) {
        super(persistenceLayer, inputColumns, addUsernameColumn, physicalInputTable);
    }
}
