/*
 * Leaf parameter that pairs a raw value with the column type telling readers how to interpret it.
 * toString prints just the value, or "null" when it is absent.
 */
package com.garnolor.rdm.manager.data.diagrams;

import com.garnolor.rdm.dblayer.persistence.RdmColumnType;

public class RdmDiagramParameterValue implements IRdmParameterComponent
{

    private final Object value;

    private final RdmColumnType type;

    public RdmDiagramParameterValue(Object value, RdmColumnType type)
    {
        this.value = value;
        this.type = type;
    }

    public Object getValue()
    {
        return value;
    }

    public RdmColumnType getType()
    {
        return type;
    }

    @Override
    public void accept(IRdmParameterComponentCollector collector)
    {
        collector.collect(this);
    }
         
    @Override
    public String toString() {
    	return String.valueOf(value);
    }

}
