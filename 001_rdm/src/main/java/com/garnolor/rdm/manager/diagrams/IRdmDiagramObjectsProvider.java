/*
 * Supplies the objects and relations a diagram shows, each query depending on the view mode and
 * the user's session.
 */
package com.garnolor.rdm.manager.diagrams;

import com.garnolor.rdm.manager.RdmSession;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo.RdmViewMode;
import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramObject;
import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramRelation;

import java.util.Collection;

public interface IRdmDiagramObjectsProvider {

    Collection<IRdmDiagramObject> getAvailableObjects(RdmViewMode viewMode, RdmSession session);

    /**
     * Returns data only for the objects whose ids are listed, rather than every available object.
     */
    Collection<IRdmDiagramObject> getObjectsData(Collection<String> objectIds, RdmViewMode viewMode, RdmSession session);

    Collection<IRdmDiagramRelation> getRelations(RdmViewMode viewMode, RdmSession session);
}
