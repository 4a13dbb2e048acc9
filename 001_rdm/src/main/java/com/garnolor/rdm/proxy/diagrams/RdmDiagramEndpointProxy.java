/*
 * Wraps a diagram object endpoint and exposes only its name and type name, each read from the
 * endpoint on every call.
 */
package com.garnolor.rdm.proxy.diagrams;

import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramObjectEndpoint;

public class RdmDiagramEndpointProxy {
	
	private IRdmDiagramObjectEndpoint endpoint;
	
	public RdmDiagramEndpointProxy(IRdmDiagramObjectEndpoint endpoint) {
		this.endpoint = endpoint;
	}
	
	public String getName() {
		return endpoint.getName();
	}
	
	public String getTypeName() {
		return endpoint.getType();
	}
	
	
}
