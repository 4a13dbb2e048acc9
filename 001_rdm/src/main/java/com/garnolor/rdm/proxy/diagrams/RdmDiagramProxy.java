/*
 * Wraps a diagram whose type and name both come from the diagram's id, and whose placed objects
 * are wrapped one by one on request.
 */
package com.garnolor.rdm.proxy.diagrams;

import com.garnolor.rdm.manager.data.diagrams.IRdmDiagram;
import com.garnolor.rdm.manager.data.diagrams.RdmDiagramObjectPlace;

import java.util.ArrayList;
import java.util.Collection;

public class RdmDiagramProxy {
  private IRdmDiagram diagram;

  public RdmDiagramProxy(IRdmDiagram diagram) {
    this.diagram = diagram;
  }

  public String getType() {
    return diagram.getId().getType();
  }

  public String getName() {
    return diagram.getId().getName();
  }

  /**
   * Each call builds a new list holding one place proxy per placement, in the diagram's iteration
   * order.
   */
  public Collection<RdmDiagramObjectPlaceProxy> getObjects() {
    Collection<RdmDiagramObjectPlaceProxy> placeProxies = new ArrayList<>();
    for (RdmDiagramObjectPlace place : diagram.getObjects()) {
      placeProxies.add(new RdmDiagramObjectPlaceProxy(place));
    }
    return placeProxies;
  }


}
