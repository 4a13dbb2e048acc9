/*
 * Declares the loaded configuration model of this module. The init method takes an
 * RdmConfigurationModel together with a reporter and a scheduler and returns an IRdmManagerSpi.
 * The other methods look up tables, views, entities, relationships, hierarchies, systems, data
 * sets and filters, either all at once or one by name, and hand out shared services such as the
 * notificator, persistence factory and descriptor provider. Because it extends
 * IRdmConfirmListener, each implementation also receives the callback for confirmed tables.
 */
package com.garnolor.rdm.manager;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.shared.data.IDescriptorProvider;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.config.category.RdmCategoryItem;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.manager.config.customizations.contributions.RdmMenuContributorsConfig;
import com.garnolor.rdm.manager.config.dataServices.RdmDataServicesConfigBean;
import com.garnolor.rdm.manager.config.login.RdmLoginConfigBean;
import com.garnolor.rdm.manager.config.physical.RdmClientSettingsConfig;
import com.garnolor.rdm.manager.config.provider.RdmFileSystemVersion;
import com.garnolor.rdm.manager.config.replacements.ConfigReplacementProcessor;
import com.garnolor.rdm.manager.config.validations.RdmAbstractConfirmFinalValidationConfig;
import com.garnolor.rdm.manager.data.IRdmEntity;
import com.garnolor.rdm.manager.data.IRdmEntityBase;
import com.garnolor.rdm.manager.data.RdmEntity;
import com.garnolor.rdm.manager.data.RdmHierarchy;
import com.garnolor.rdm.manager.data.RdmHierarchyStructureNode;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.RdmTableInput;
import com.garnolor.rdm.manager.data.dataSets.RdmSqlDataSet;
import com.garnolor.rdm.manager.data.link.RdmSoftLinksManager;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.relationships.RdmMNDomain;
import com.garnolor.rdm.manager.data.systems.RdmSystemTable;
import com.garnolor.rdm.manager.data.workflow.IRdmWorkflowAllTablesEngine;
import com.garnolor.rdm.manager.diagrams.IRdmDiagrams;
import com.garnolor.rdm.manager.filters.RdmFilterSearchDefinition;
import com.garnolor.rdm.manager.model.view.RdmView;
import com.garnolor.rdm.manager.notificator.IRdmNotificator;
import com.garnolor.rdm.manager.persistence.IRdmManagerSpi;
import com.garnolor.rdm.manager.persistence.IRdmPersistenceFactory;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.tasks.RdmSystem;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IRdmConfigurationContainer extends IRdmConfirmListener {

	/**
	 * Declares the checked RdmException, so callers must handle a failed initialisation.
	 */
	IRdmManagerSpi init(RdmConfigurationModel config, ISimpleServerMessageReporter reporter, RdmOperationsScheduler scheduler) throws RdmException;

	RdmTable[] getTables();

	public Collection<RdmTable> getForValidationAtStartTables(Collection<String> unchangedTableNames);

	RdmView[] getViews();

	/**
	 * Unlike the other named lookups it takes no mustExist flag; DescriptorProvider treats a null
	 * result as an unknown relationship and checks the parent table only after finding the
	 * relationship by name.
	 */
	Rdm1NRelationship get1NRelationship(String name);

	/**
	 * The mustExist flag on this and the other lookups below controls whether a name that is not
	 * found throws instead of returning null.
	 */
	RdmTable getTable(String name, boolean mustExist);

	RdmView getView(String name, boolean mustExist);

	/**
	 * Declares the checked RdmExecException; DescriptorProvider calls it with mustExist set to
	 * true and turns that exception, or an RdmSqlException, into a null descriptor.
	 */
	IRdmEntity getEntity(String name, boolean mustExist) throws RdmExecException;
	
	/**
	 * Same name and mustExist contract as getEntity, but typed as IRdmEntityBase with a wildcard,
	 * the element type of getAllEntities.
	 */
	IRdmEntityBase<?> getEntityBase(String name, boolean mustExist) throws RdmExecException; 

	String getSystemForOwner(String owner);

	RdmSystem[] getSystems();

	List<CaseCapableString> getSystemUsers(String system);

	RdmHierarchy[] getHierarchies();

	Map<String, RdmPhysicalDescriptionsForEntity> getPhysicalTables();

	List<RdmTable> getTablesForSystem(String systemName);

	RdmMNDomain getMNRelationship(String name);

	RdmSystemTable getSystemTable(String systemName, String tableName);

	RdmTableInput getInputTable(String tableName);

	RdmCategoryItem getRootCategory();

	/**
	 * getHierarchy and getDataSet follow the same mustExist convention, but of the two only
	 * getDataSet declares RdmExecException.
	 */
	RdmHierarchy getHierarchy(String name, boolean mustExist);

	boolean workflowUsed();

	void dispose();

	RdmFileSystemVersion getVersion();

	RdmClientSettingsConfig getClientSettings();

	RdmSoftLinksManager getSoftLinksManager();

	boolean useInputs();

	RdmSystem getSystemForInputTable(String inputTableName);

	RdmCustomizationsModel getCustomizations();

	IRdmNotificator getNotificator();

	IRdmWorkflowAllTablesEngine getWorkflowAllTablesEngine();

	RdmLoginConfigBean getLoginConfiguration();

	RdmDataServicesConfigBean getDataServicesConfiguration();

	RdmRowSelectionInfo.RdmViewMode getDefaultViewMode();

	RdmAbstractConfirmFinalValidationConfig.IRdmConfirmFinalValidation getConfirmFinalValidation();

	RdmSqlDataSet getDataSet(String dataSetName, boolean mustExist) throws RdmExecException;

	RdmSqlDataSet[] getDataSets();

	boolean hideShowChildren(RdmEntity entity);

	IRdmDiagrams getDiagrams();

	List<RdmFilterSearchDefinition> getFilters(String entityName);

	RdmMenuContributorsConfig getTopHeaderLinks();

	/**
	 * DescriptorProvider in this package implements IDescriptorProvider on top of a container,
	 * resolving entities through getEntity and relationships through get1NRelationship.
	 */
	IDescriptorProvider getDescriptorProvider();

	RdmHierarchyStructureNode getHierarchyStructureNode(String id);

	boolean isRowPermissionEditable(); 

	public IRdmEntityBase<?>[] getAllEntities();

	public RdmConfigurationModel getConfigurationModel();
	
	IRdmPersistenceFactory getPersistenceFactory();

	IRdmAfterTableCreateSqlRunner getAfterTableCreationRunner();

	IRdmAfterTableCreateSqlRunner getPersistenceAfterTableCreationRunner();

	ConfigReplacementProcessor getConfigReplacementProcessor();

}
