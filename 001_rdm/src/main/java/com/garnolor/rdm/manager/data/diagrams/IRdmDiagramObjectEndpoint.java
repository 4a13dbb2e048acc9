/*
 * A named connection point on a diagram object, tagged with a type string.
 */
package com.garnolor.rdm.manager.data.diagrams;

public interface IRdmDiagramObjectEndpoint
{

    public String getName();

    public String getType();
}
