/*
 * Contract for one diagram node: its id, the endpoints edges attach to, its type, its named
 * parameter values, and a detail record that points back to the entity behind it.
 */
package com.garnolor.rdm.manager.data.diagrams;

import java.util.Collection;
import java.util.Map;

public interface IRdmDiagramObject
{

    public String getId();

    public Collection<IRdmDiagramObjectEndpoint> getEndpoints();

    public IRdmDiagramObjectType getType();

    public Map<String, IRdmParameterComponent> getValues();
    
    public IRdmDiagramObjectDetail getDetail();

}
