/*
 * Creates a diagram-objects provider instance from a message reporter and persistence layer;
 * RdmDiagramTypeConfig holds one such config per diagram type.
 */
package com.garnolor.rdm.manager.config.diagrams;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;

public interface IRdmDiagramObjectsProviderConfig {

    IRdmDiagramObjectsProviderConfigInstance createInstance(ISimpleServerMessageReporter messageReporter, IRdmPersistenceLayer persistenceLayer);
}
