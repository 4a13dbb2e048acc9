package com.garnolor.rdm.manager.data.diagrams;

/**
 * Position of one object on a saved diagram: the id of the placed object (see
 * {@link IRdmDiagramObject#getId()}) and its coordinates on the diagram canvas.
 */
public class RdmDiagramObjectPlace {
    private final String objectId;
    private final int x;
    private final int y;

    public RdmDiagramObjectPlace(String objectId, int x, int y) {
        this.objectId = objectId;
        this.x = x;
        this.y = y;
    }

    public String getObjectId() {
        return objectId;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
