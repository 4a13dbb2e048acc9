/*
 * Names the kind of a diagram object, such as a table.
 */
package com.garnolor.rdm.manager.data.diagrams;

public interface IRdmDiagramObjectType
{

    public String getName();
}
