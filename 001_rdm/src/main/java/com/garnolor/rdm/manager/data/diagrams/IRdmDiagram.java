/*
 * Contract for a diagram: an identifier plus the collection of object placements it contains.
 */
package com.garnolor.rdm.manager.data.diagrams;

import java.util.Collection;

public interface IRdmDiagram
{

    public Collection<RdmDiagramObjectPlace> getObjects();
    public IRdmDiagramId getId();
}
