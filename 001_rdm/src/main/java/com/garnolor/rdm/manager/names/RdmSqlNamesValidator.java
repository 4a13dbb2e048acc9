/*
 * Keeps one shared validator of table and column names. When the class is first initialized, it is
 * loaded with the reserved-name sets from eleven persistence, task, settings, file-system and
 * diagram classes. Callers reach it through getInstance and ask whether a table or column name is
 * valid. Each check is passed straight to the wrapped RdmSqlLayerNamesValidator, so that validator
 * decides what is valid against the registered reserved names.
 */
package com.garnolor.rdm.manager.names;

import com.garnolor.rdm.dblayer.persistence.names.IRdmReservedNames;
import com.garnolor.rdm.dblayer.persistence.names.RdmSqlLayerNamesValidator;
import com.garnolor.rdm.manager.config.provider.RdmDBFileSystemProvider;
import com.garnolor.rdm.manager.diagrams.RdmDiagrams;
import com.garnolor.rdm.manager.persistence.RdmBulkOperationsTableSpi;
import com.garnolor.rdm.manager.persistence.RdmCartDefaultSpi;
import com.garnolor.rdm.manager.persistence.RdmDefaultPersistenceFactory;
import com.garnolor.rdm.manager.persistence.RdmDefaultSecurityManagerSpi;
import com.garnolor.rdm.manager.persistence.RdmImportsTableSpi;
import com.garnolor.rdm.manager.persistence.RdmTagTableSpi;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalSharedColumns;
import com.garnolor.rdm.manager.settings.RdmClientSettings;
import com.garnolor.rdm.manager.tasks.RdmTasksManager;

public class RdmSqlNamesValidator {
	/**
	 * The instance is declared before the static block, so it is already assigned when the block
	 * calls getInstance; moved below the block, getInstance would return null there and the first
	 * register call would throw NullPointerException.
	 */
	private static final RdmSqlNamesValidator instance = new RdmSqlNamesValidator();
	
	static {
		// Registration runs once, during class initialization, and completes before any outside
		// caller of getInstance gets the instance back.
		getInstance().register(RdmPhysicalSharedColumns.getReservedNames());
		getInstance().register(RdmDefaultPersistenceFactory.getReservedNames());
		getInstance().register(RdmBulkOperationsTableSpi.getReservedNames());
		getInstance().register(RdmTasksManager.getReservedNames());
		getInstance().register(RdmDBFileSystemProvider.getReservedNames());
		getInstance().register(RdmImportsTableSpi.getReservedNames());
		getInstance().register(RdmCartDefaultSpi.getReservedNames());
		getInstance().register(RdmTagTableSpi.getReservedNames());
		getInstance().register(RdmDefaultSecurityManagerSpi.getReservedNames());
		getInstance().register(RdmClientSettings.getReservedNames());
		getInstance().register(RdmDiagrams.getReservedNames());
		
	}
	
	private final RdmSqlLayerNamesValidator validator = new RdmSqlLayerNamesValidator();
		
	private RdmSqlNamesValidator() {}

	public boolean isValidColumnName(String columnName) {
		return validator.isValidColumnName(columnName);
	}

	/**
	 * Private, so only the static block above can add reserved names.
	 */
	private void register(IRdmReservedNames reservedNames) {
		validator.register(reservedNames);
	}
	
	public boolean isValidTableName(String tableName) {
		return validator.isValidTableName(tableName);
	}

	public static RdmSqlNamesValidator getInstance() {
		return instance;
	}
}
