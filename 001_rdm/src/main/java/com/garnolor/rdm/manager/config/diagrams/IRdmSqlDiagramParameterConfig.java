/*
 * Builds the runtime instance of a diagram SQL parameter from the persistence layer.
 */
package com.garnolor.rdm.manager.config.diagrams;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;

public interface IRdmSqlDiagramParameterConfig {

    IRdmSqlDiagramParameterConfigInstance createInstance(IRdmPersistenceLayer persistenceLayer);
}
