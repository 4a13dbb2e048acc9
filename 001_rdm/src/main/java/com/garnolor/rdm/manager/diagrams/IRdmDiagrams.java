/*
 * Manages diagram types and the diagrams users save, each saved diagram addressed by type name,
 * owner login and diagram name.
 */
package com.garnolor.rdm.manager.diagrams;

import com.garnolor.rdm.manager.data.IRdmSecurityFilterProvider;
import com.garnolor.rdm.manager.diagrams.RdmDiagrams.RdmSavedDiagramBean;

import java.util.Collection;

public interface IRdmDiagrams {

    Collection<String> getDiagramTypeNames();

    void save(RdmSavedDiagramBean savedDiagram);

    void delete(String diagramTypeName, String login, String name);

    RdmSavedDiagramBean getSavedDiagram(String diagramTypeName, String ownerLogin, String name);

    Collection<String> getSavedDiagramNames(String diagramTypeName, String ownerLogin);

    /**
     * The returned provider is built for the named diagram using the given security filter
     * provider.
     */
    IRdmDiagramObjectsProvider getProvider(String diagramName, IRdmSecurityFilterProvider providerFilterProvider);
}
