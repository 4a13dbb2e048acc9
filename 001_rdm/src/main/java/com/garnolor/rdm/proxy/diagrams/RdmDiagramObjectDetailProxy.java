/*
 * Wraps a diagram object detail and passes its gpk and entity name through unchanged, reading both
 * from the detail on each call.
 */
package com.garnolor.rdm.proxy.diagrams;

import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramObjectDetail;

public class RdmDiagramObjectDetailProxy {

	private final IRdmDiagramObjectDetail detail;

	public RdmDiagramObjectDetailProxy(IRdmDiagramObjectDetail detail) {
		this.detail = detail;
	}
	
	public Long getGpk() {
		return detail.getGpk();
	}
	
	public String getEntityName() {
		return detail.getEntityName();
	}
}
