/*
 * Names one diagram type and holds the provider configuration used to create its diagram objects;
 * both fields are plain properties with no defaults.
 */
package com.garnolor.rdm.manager.config.diagrams;

public class RdmDiagramTypeConfig {

    private String name;

    private IRdmDiagramObjectsProviderConfig objectsProvider;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IRdmDiagramObjectsProviderConfig getObjectsProvider() {
        return objectsProvider;
    }

    public void setObjectsProvider(IRdmDiagramObjectsProviderConfig objectsProvider) {
        this.objectsProvider = objectsProvider;
    }
}
