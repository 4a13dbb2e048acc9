package com.garnolor.rdm.proxy.diagrams;

import com.garnolor.rdm.manager.data.diagrams.RdmDiagramObjectPlace;

/**
 * Read-only view of where one object sits on a saved diagram.
 */
public class RdmDiagramObjectPlaceProxy {

	private final RdmDiagramObjectPlace place;

	public RdmDiagramObjectPlaceProxy(RdmDiagramObjectPlace place) {
		this.place = place;
	}

	public String getObjectId() {
		return place.getObjectId();
	}

	public int getX() {
		return place.getX();
	}

	public int getY() {
		return place.getY();
	}
}
