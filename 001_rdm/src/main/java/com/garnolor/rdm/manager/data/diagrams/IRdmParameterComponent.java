/*
 * Visitor-style tree of diagram parameters: each component passes itself to the collector overload
 * for its class, either a leaf value or a composite.
 */
package com.garnolor.rdm.manager.data.diagrams;

public interface IRdmParameterComponent
{
    void accept(IRdmParameterComponentCollector collector);
    
    static interface IRdmParameterComponentCollector
    {
        void collect(RdmDiagramParameterValue value);
        void collect(RdmDiagramParameterComposite value);
    }

}
