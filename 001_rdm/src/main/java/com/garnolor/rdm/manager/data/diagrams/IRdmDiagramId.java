/*
 * Identifies a diagram by a name paired with a type string.
 */
package com.garnolor.rdm.manager.data.diagrams;

public interface IRdmDiagramId
{

    public String getName();

    public String getType();
}
