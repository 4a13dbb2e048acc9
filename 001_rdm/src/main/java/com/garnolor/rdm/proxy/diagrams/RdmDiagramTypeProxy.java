/*
 * Gives access to one diagram type's objects and relations through its provider. Each query hands
 * the given view mode and the current security user's session to the provider. It then wraps every
 * returned item in a new proxy, collected in a fresh list.
 */
package com.garnolor.rdm.proxy.diagrams;

import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramObject;
import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramRelation;
import com.garnolor.rdm.manager.diagrams.IRdmDiagramObjectsProvider;
import com.garnolor.rdm.proxy.RdmOperationContext;

import java.util.ArrayList;
import java.util.Collection;

public class RdmDiagramTypeProxy {

	private final IRdmDiagramObjectsProvider provider;
	private final String diagramTypeName;
	private final RdmOperationContext context;
	
	/**
	 * The context must be able to supply a security user, because every query below reads its
	 * session.
	 */
	public RdmDiagramTypeProxy(IRdmDiagramObjectsProvider provider, String diagramTypeName, RdmOperationContext context) {
		this.provider = provider;
		this.diagramTypeName = diagramTypeName;
		this.context = context;
	}
	
	public Collection<RdmDiagramObjectProxy> getAvailableObjects(RdmRowSelectionInfo.RdmViewMode rdmViewMode) {
		Collection<RdmDiagramObjectProxy> objectsProxies = new ArrayList<>();
		// The session is looked up from the context at each call rather than kept from
		// construction, so a query uses whichever session the context holds at that moment.
		for(IRdmDiagramObject object : provider.getAvailableObjects(rdmViewMode, context.getSecurityUser().getSession())) {
			objectsProxies.add(new RdmDiagramObjectProxy(object));
		}
		return objectsProxies;
	}
	
	public Collection<RdmDiagramRelationProxy> getRelations(RdmRowSelectionInfo.RdmViewMode rdmViewMode) {
		Collection<RdmDiagramRelationProxy> relationProxies = new ArrayList<>();
		for(IRdmDiagramRelation relation : provider.getRelations(rdmViewMode, context.getSecurityUser().getSession())) {
			relationProxies.add(new RdmDiagramRelationProxy(relation));
		}
		return relationProxies;
	}
	
	/**
	 * Only the objects for the given ids are fetched. The ids go to the provider as they are, so
	 * the handling of empty or unknown ids depends on the provider.
	 */
	public Collection<RdmDiagramObjectProxy> getObjectsData(Collection<String> ids, RdmRowSelectionInfo.RdmViewMode rdmViewMode) {
		Collection<RdmDiagramObjectProxy> objectsProxies = new ArrayList<>();
		for(IRdmDiagramObject object : provider.getObjectsData(ids, rdmViewMode, context.getSecurityUser().getSession())) {
			objectsProxies.add(new RdmDiagramObjectProxy(object));
		}
		return objectsProxies;
	}
	
}
