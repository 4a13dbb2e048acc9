/*
 * Front for the diagram store. It lists diagram types, opens one type as an RdmDiagramTypeProxy,
 * and lists, loads, saves and deletes saved diagrams keyed by user name, diagram type name and
 * diagram id. Every method except getDiagramType passes straight through to the wrapped diagrams
 * object.
 */
package com.garnolor.rdm.proxy.diagrams;

import com.garnolor.rdm.manager.diagrams.IRdmDiagramObjectsProvider;
import com.garnolor.rdm.manager.diagrams.IRdmDiagrams;
import com.garnolor.rdm.manager.diagrams.RdmDiagrams;
import com.garnolor.rdm.proxy.RdmOperationContext;

import java.util.Collection;

public class RdmDiagramsProxy {
	
	private final IRdmDiagrams diagrams;
	private final RdmOperationContext context;
	
	public RdmDiagramsProxy(IRdmDiagrams diagrams, RdmOperationContext context) {
		this.diagrams = diagrams;
		this.context = context;
	}
	
	public Collection<String> getDiagramTypeNames() {
		return diagrams.getDiagramTypeNames();
	}
	
	public RdmDiagramTypeProxy getDiagramType(String diagramTypeName) {
		// The provider is requested with a security filter provider that the context creates with
		// the flag false.
		IRdmDiagramObjectsProvider provider = diagrams.getProvider(diagramTypeName, context.createSecurityFilterProvider(false));
		
		// When no provider comes back for the type name, the caller gets null instead of a type
		// proxy.
		if(provider == null) {
			return null;
		}
		
		return new RdmDiagramTypeProxy(provider, diagramTypeName, context);
	}
	
	/**
	 * The returned values are what the store's getSavedDiagramNames yields for this user and type.
	 */
	public Collection<String> getSavedDiagramIds(String username, String diagramTypeName) {
		return diagrams.getSavedDiagramNames(username, diagramTypeName);
	}
	
	public RdmDiagrams.RdmSavedDiagramBean getSavedDiagram(String username, String diagramTypeName, String diagramId) {
		return diagrams.getSavedDiagram(username, diagramTypeName, diagramId);
	}
	
	public void save(RdmDiagrams.RdmSavedDiagramBean diagramBean) {
		diagrams.save(diagramBean);
	}
	
	public void delete(String username, String diagramTypeName, String diagramId) {
		diagrams.delete(username, diagramTypeName, diagramId);
	}
}
