/*
 * Holds a list of parameter maps, each a nested set of named components, so one parameter can
 * carry repeated records, such as one map per table column. The backing ArrayList keeps insertion
 * order and accepts duplicates.
 */
package com.garnolor.rdm.manager.data.diagrams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class RdmDiagramParameterComposite implements IRdmParameterComponent
{

    private final Collection<Map<String, IRdmParameterComponent>> parameters;

    public RdmDiagramParameterComposite()
    {
        parameters = new ArrayList<>();
    }

    /**
     * Returns the backing list itself, so changes made through it change this composite.
     */
    public Collection<Map<String, IRdmParameterComponent>> getParameters()
    {
        return parameters;
    }

    @Override
    public void accept(IRdmParameterComponentCollector collector)
    {
        collector.collect(this);
    }

    public boolean add(Map<String, IRdmParameterComponent> hashMap)
    {
        return getParameters().add(hashMap);
    }
    
    @Override
    public String toString() {
    	return String.valueOf(getParameters());
    }

}
