/*
 * Builds M:N relationship handlers from physical table descriptions. It keeps the persistence
 * layer, the persistence factory and the after-create SQL runner. Each request turns the child and
 * parent descriptions into fresh table SPIs through the factory, then passes them, with those
 * stored collaborators, to RdmDefaultMNRelationshipSpi.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;

final class RdmDefaultMNRelationshipManagerSpi implements IRdmMNRelationshipManagerSpi {
	
	private final IRdmPersistenceLayer persistenceLayer;
	private final IRdmPersistenceFactory persistenceFactory;
	private final IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner;
	
	RdmDefaultMNRelationshipManagerSpi(IRdmPersistenceLayer persistenceLayer, IRdmPersistenceFactory persistenceFactory, IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner) {
		this.persistenceLayer = persistenceLayer;
		this.persistenceFactory = persistenceFactory;
		this.afterTableCreateSqlRunner = afterTableCreateSqlRunner;
	}

	@Override
	public IRdmMNRelationshipSpi createMNRelationshipSpi(RdmPhysicalDescriptionsForEntity childTable, IRdmTableNaturalColumn gidsColumn, IRdmTableNaturalColumn serializedColumn,
			RdmPhysicalDescriptionsForEntity parentPhysicalTable) {
		// New table SPIs are created on every call; nothing is cached between relationships.
		IRdmTableSpi childTableSpi = persistenceFactory.createTableSpi(childTable);
		IRdmTableSpi parentTableSpi = persistenceFactory.createTableSpi(parentPhysicalTable);
		// The child table is passed both as its physical description and as an SPI, while the
		// parent is passed only as an SPI.
		return new RdmDefaultMNRelationshipSpi(childTable, serializedColumn, parentTableSpi, gidsColumn, persistenceLayer, childTableSpi, afterTableCreateSqlRunner);
	}
}
