/*
 * Names a diagram type and gives the configuration for its objects provider.
 */
package com.garnolor.rdm.manager.diagrams;

import com.garnolor.rdm.manager.config.diagrams.IRdmDiagramObjectsProviderConfigInstance;

public interface IRdmDiagramType {

    String getName();

    IRdmDiagramObjectsProviderConfigInstance getObjectsProvider();

}
