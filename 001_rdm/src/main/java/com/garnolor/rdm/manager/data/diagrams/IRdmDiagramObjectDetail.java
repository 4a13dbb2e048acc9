/*
 * Links a diagram object to an entity name and a Long key, which implementations may leave null.
 */
package com.garnolor.rdm.manager.data.diagrams;

public interface IRdmDiagramObjectDetail
{
    public String getEntityName();
    public Long getGpk();
}
