/*
 * Contract for configurations that build a value generator bound to one column of an entity's
 * physical tables.
 */
package com.garnolor.rdm.manager.config.generators;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.generators.IRdmColumnValueGenerator;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

/**
 * configuration for column value generator
 */
public interface IRdmColumnValueGeneratorConfig {
    /**
     * The returned generator works on the given column and table descriptions.
     */
    IRdmColumnValueGenerator createGenerator(IRdmTableNaturalColumn column, RdmPhysicalDescriptionsForEntity physicalTable, IRdmPersistenceLayer persistenceLayer);
}
