/*
 * Supplies a diagram's objects and relations. Each query method takes a provider of table SQL and
 * a view mode; usedTables names the tables the instance reads, and getObjectsData loads data for
 * the given object names.
 */
package com.garnolor.rdm.manager.config.diagrams;

import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramObject;
import com.garnolor.rdm.manager.data.diagrams.IRdmDiagramRelation;
import com.garnolor.rdm.manager.data.validations.RdmTableValidatorConfig;

import java.util.Collection;

public interface IRdmDiagramObjectsProviderConfigInstance {

    Collection<IRdmDiagramRelation> getRelations(RdmTableValidatorConfig.IRdmTablesSqlSelectProvider sqlProvider, RdmRowSelectionInfo.RdmViewMode viewMode);

    Collection<IRdmDiagramObject> getAvailableObjects(RdmTableValidatorConfig.IRdmTablesSqlSelectProvider sqlProvider, RdmRowSelectionInfo.RdmViewMode viewMode);

    Collection<String> usedTables();

    Collection<IRdmDiagramObject> getObjectsData(RdmTableValidatorConfig.IRdmTablesSqlSelectProvider sqlProvider, RdmRowSelectionInfo.RdmViewMode viewMode, Collection<String> objects);
}
