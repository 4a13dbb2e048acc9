/*
 * Wraps one diagram object for callers, exposing its id, type name, values, endpoints and detail.
 * Nested endpoints and detail come back in their own proxy classes, built anew on each call.
 */
package com.garnolor.rdm.proxy.diagrams;

import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramObject;
import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramObjectDetail;
import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramObjectEndpoint;
import com.garnolor.rdm.manager.data.diagrams.IRdmParameterComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class RdmDiagramObjectProxy {

	private final IRdmDiagramObject object;
	
	public RdmDiagramObjectProxy(IRdmDiagramObject object) {
		this.object = object;
	}
	
	public String getId() {
		return object.getId();
	}
	
	/**
	 * Each call builds a fresh list with one new endpoint proxy per endpoint, in the object's
	 * iteration order, so edits to the list do not reach the object.
	 */
	public Collection<RdmDiagramEndpointProxy> getEndpoints() {
		Collection<RdmDiagramEndpointProxy> endpointProxies = new ArrayList<>();
		
		for(IRdmDiagramObjectEndpoint endpoint : object.getEndpoints()) {
			endpointProxies.add(new RdmDiagramEndpointProxy(endpoint));
		}
		return endpointProxies;
	}
	
	public String getTypeName() {
		return object.getType().getName();
	}
	
	/**
	 * Hands back the map reference the object returns, without wrapping, unlike endpoints and
	 * detail.
	 */
	public Map<String, IRdmParameterComponent> getValues() {
		return object.getValues();
	}
	
	public RdmDiagramObjectDetailProxy getDetail() {
		IRdmDiagramObjectDetail detail = object.getDetail();
		// A missing detail gives null rather than a proxy around null.
		if(detail == null) {
			return null;
		}
		return new RdmDiagramObjectDetailProxy(detail);
	}
}
