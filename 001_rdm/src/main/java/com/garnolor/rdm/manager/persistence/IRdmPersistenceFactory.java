/*
 * Declares creators for the manager's persistence SPIs, plus access to the persistence layer and
 * to the shared column descriptions. Several creators take an RdmPhysicalDescriptionsForEntity.
 * createPhysicalTableDescription produces one from a table name, so a description can be built
 * once and then passed to createTableSpi, createUniqueKeySpi or the relationship creators.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.RdmStaticConfigurationContainer;
import com.garnolor.rdm.manager.data.RdmInputColumn;
import com.garnolor.rdm.manager.data.RdmLockManager;
import com.garnolor.rdm.manager.model.view.IRdmViewSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForInput;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalSharedColumns;

import java.util.List;

public interface IRdmPersistenceFactory
{
  /**
   * Each method maps a name String to another String, so matchesEditTable yields a name rather
   * than a boolean. An instance is handed to createPersistenceAfterCreateRunner.
   */
  public static interface ITableNamesMatcher
  {
    String matchesEditTable(String name);
    
    String getEditDeletedColumnForTable(String originalTableName);

    String getEditPkColumnForTable(String originalTableName);
  }
  


	public IRdmManagerSpi createManagerSpi(RdmStaticConfigurationContainer.RdmTableIdsAuxiliaryTablesPool rdmTableIdsAuxiliaryTablesPool);

	public IRdmPersistenceLayer getPersistenceLayer();

	public IRdmTableSpi createTableSpi(RdmPhysicalDescriptionsForEntity tableDescription);

	public IRdm1NRelationshipSpi create1NRelationshipSpi(RdmPhysicalDescriptionsForEntity parentDescr, RdmPhysicalDescriptionsForEntity  childEntity, IRdmTableNaturalColumn FKConstraintColumn);


	/**
	 * It takes no arguments; the parent and child descriptions are supplied later to the returned
	 * manager's createMNRelationshipSpi.
	 */
	public IRdmMNRelationshipManagerSpi createMNRelationshipManagerSpi();

	public IRdmUniqueKeySpi createUniqueKeySpi(RdmPhysicalDescriptionsForEntity physicalTableDescription);

	public IRdmSecurityManagerSpi createSecurityManagerSpi(RdmLockManager lockManager);

    RdmPhysicalDescriptionsForEntity createPhysicalTableDescription(String tableName);

	public IRdmInputTableSpi createInputTableSpi(List<RdmInputColumn> mapping, boolean emptyAllowed, RdmPhysicalDescriptionsForInput physicalInputTable);
	
	public RdmPhysicalSharedColumns getSharedColumnsDescription();

	public IRdmViewSpi createViewSpi();
	
	public IRdmGrouperSpi createGrouperSpi();
	
	public IRdmAfterTableCreateSqlRunner createPersistenceAfterCreateRunner(ITableNamesMatcher editTableMatcher);

}
