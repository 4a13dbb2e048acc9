package com.garnolor.rdm.manager.persistence.postgressql;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.manager.data.RdmInputColumn;
import com.garnolor.rdm.manager.persistence.RdmDefaultInputTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForInput;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalSharedColumns;

import java.util.List;

/**
 * PostgreSQL input table SPI. All behaviour comes from the default input table SPI.
 */
public class RdmPostgressqlInputTableSpi extends RdmDefaultInputTableSpi {

    /**
     * Constructor.
     *
     * @param persistenceLayer   persistence layer
     * @param inputColumns input columns
     * @param sharedColumnsDescription   shared columns
     * @param addUsernameColumn add username column
     * @param physicalInputTable physical input table
     */
    public RdmPostgressqlInputTableSpi(IRdmPersistenceLayer persistenceLayer,
                                       List<RdmInputColumn> inputColumns, final RdmPhysicalSharedColumns sharedColumnsDescription, boolean addUsernameColumn, RdmPhysicalDescriptionsForInput physicalInputTable) {
        // Only the persistence layer, input columns, username flag and physical table are
        // forwarded to the default implementation.
        super(persistenceLayer, inputColumns, addUsernameColumn, physicalInputTable);
    }
}
