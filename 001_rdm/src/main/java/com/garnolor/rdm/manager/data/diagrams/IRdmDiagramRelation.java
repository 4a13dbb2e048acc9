/*
 * An edge between two diagram objects: each end has an object id and an endpoint, plus the edge's
 * name and an orientation flag.
 */
package com.garnolor.rdm.manager.data.diagrams;

public interface IRdmDiagramRelation
{

    public String getName();

    public IRdmDiagramObjectEndpoint getSource();

    public String getSourceId();

    public IRdmDiagramObjectEndpoint getTarget();

    public String getTargetId();

    public boolean getOrientation();
}
