/*
 * Wraps a relation between two diagram objects, giving each end as an object id plus an endpoint
 * proxy, as well as its name and whether it is oriented.
 */
package com.garnolor.rdm.proxy.diagrams;

import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramRelation;

public class RdmDiagramRelationProxy {

	private final IRdmDiagramRelation relation;
	
	public RdmDiagramRelationProxy(IRdmDiagramRelation relation) {
		this.relation = relation;
	}

	public String getSourceObjectId() {
		return relation.getSourceId();
	}
	
	/**
	 * A new proxy is made on every call, so two calls return distinct instances around the same
	 * endpoint.
	 */
	public RdmDiagramEndpointProxy getSourceEndpoint() {
		return new RdmDiagramEndpointProxy(relation.getSource());
	}
	
	public String getTargetObjectId() {
		return relation.getTargetId();
	}
	
	public RdmDiagramEndpointProxy getTargetEndpoint() {
		return new RdmDiagramEndpointProxy(relation.getTarget());
	}
	
	public String getName() {
		return relation.getName();
	}
	
	public boolean isOriented() {
		return relation.getOrientation();
	}
	
}
