package com.garnolor.rdm.dblayer.persistence.physical;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.model.alterer.PhysicalDbTableInfo;

import java.util.Arrays;

/**
 * Base of the SPI table descriptions: wraps one physical table of the layer. toString gives the
 * table's SQL name, so templates print it as SQL.
 */
public abstract class RdmPhysicalTable {
	private final IRdmPersistenceLayer.IRdmPhysicalTable physicalTable;

	protected RdmPhysicalTable(IRdmPersistenceLayer.IRdmPhysicalTable physicalTable) {
		this.physicalTable = physicalTable;
	}

	protected RdmPhysicalTable(IRdmPersistenceLayer persistenceLayer, String name) {
		this(persistenceLayer.createTable(name));
	}

	public IRdmPersistenceLayer.IRdmPhysicalTable getPhysicalTable() {
		return physicalTable;
	}

	/**
	 * The table's logical name, columns and primary key, as the model alterer reads them.
	 */
	public PhysicalDbTableInfo<RdmColumnType> getPhysicalDbTableInfo(IRdmPersistenceLayer persistenceLayer) {
		return new PhysicalDbTableInfo<>(physicalTable.getName(), Arrays.asList(physicalTable.getColumns()),
				Arrays.asList(physicalTable.getPkColumns()));
	}

	@Override
	public String toString() {
		return physicalTable.getSqlName();
	}
}
