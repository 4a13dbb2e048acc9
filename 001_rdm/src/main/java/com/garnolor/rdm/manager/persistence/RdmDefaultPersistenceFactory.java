/*
 * Builds the persistence pieces of the manager: spi objects for tables, relationships, unique
 * keys, groupers, security and M:N relationships, and the physical description of entity tables.
 * All of these are built from one set of collaborators passed to the constructor.
 * createPhysicalTableDescription puts together the built-in service columns, using overridable
 * column factory methods and the single shared-columns description. createTableSpi keeps one table
 * spi per description in a map, and the relationship and unique-key spis obtain their table spis
 * through it, so they share that cache. getReservedNames lists the service column names so
 * user-defined columns cannot take them.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.dblayer.persistence.IRdmAfterTableCreateSqlRunner;
import com.garnolor.rdm.dblayer.persistence.IRdmDbInfo;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.dblayer.persistence.names.IRdmReservedNames;
import com.garnolor.rdm.dblayer.persistence.names.RdmReservedNamesCollection;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.RdmStaticConfigurationContainer;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.config.IRdmUsersProviderConfig;
import com.garnolor.rdm.manager.config.security.IRdmRolesDefinitionsProvider;
import com.garnolor.rdm.manager.data.IRdmConfirmStrategy;
import com.garnolor.rdm.manager.data.RdmLockManager;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalDescriptionsForEntity;
import com.garnolor.rdm.manager.persistence.physical.RdmPhysicalSharedColumns;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines basic persistence framework stuff.
 * 
 */
public abstract class RdmDefaultPersistenceFactory implements IRdmPersistenceFactory {

	/**
	 * Names of the service columns added to each entity table; getReservedNames registers every
	 * one of them, so a new constant here also needs registering there.
	 */
	protected static final String AC_VALIDATION_NAME_RESULT_CN = "ac_validation_name_result";
	protected static String AC_VALIDATION_TYPE_RESULT_CN = "ac_validation_type_result";
	protected static String AC_VALIDATION_RESULT_CN = "ac_validation_result";
	protected static String AC_STATEMENTS_CN = "ac_statements";
	protected static String AC_STATE_CN = "ac_state";
	protected static final String AC_EXPIRYDATE_CN = "ac_expirydate";
	protected static String DELETED_CN = "deleted";
	protected static String AC_ROWID_CN = "ac_rowid";

	/**
	 * Column to hold row edit state.
	 */
	protected static final String AC_EDIT_STATE_CN = "ac_edit_state";

	/**
	 * One or more ASCII letters, digits or underscores; getTableNameRegex and getColumnNameRegex
	 * return these patterns to callers.
	 */
	protected static String REGEX_TABLE_NAME = "[A-Za-z0-9_]+";
	protected static String REGEX_COLUMN_NAME = "[A-Za-z0-9_]+";

	protected final IRdmPersistenceLayer persistenceLayer;
	protected final IRdmDbInfo dbInfo;
	/**
	 * Kept apart from persistenceLayer: only the security manager spi and
	 * getRepositoryPersistenceLayer use this layer.
	 */
	private final IRdmPersistenceLayer securityPersistenceLayer;

	private final IRdmUsersProviderConfig usersProvider;

	protected final IRdmConfirmStrategy confirmStrategy;
	private final IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner;

	protected IRdmRolesDefinitionsProvider rolesDefinitionsProvider;

	protected final UsernameValuesProvider usernameValuesProvider;

	protected final IRdmServerMessages<RdmMessageTO> serverMessages;

	/**
	 * The constructor only stores its arguments, except that it builds the shared-columns
	 * description once; every table description and grouper spi then reuses that instance.
	 */
	protected RdmDefaultPersistenceFactory(
			IRdmPersistenceLayer persistenceLayer,
			IRdmPersistenceLayer securityPersistenceLayer,
			IRdmUsersProviderConfig usersProvider, IRdmDbInfo dbInfo,
			IRdmConfirmStrategy confirmStrategy,
			IRdmRolesDefinitionsProvider rolesDefinitionsProvider,
			IRdmAfterTableCreateSqlRunner afterTableCreateSqlRunner, UsernameValuesProvider usernameValuesProvider,
			IRdmServerMessages<RdmMessageTO> serverMessages) {
		this.persistenceLayer = persistenceLayer;
		this.dbInfo = dbInfo;
		this.rolesDefinitionsProvider = rolesDefinitionsProvider;
		this.securityPersistenceLayer = securityPersistenceLayer;
		this.usersProvider = usersProvider;
		this.confirmStrategy = confirmStrategy;
		this.afterTableCreateSqlRunner = afterTableCreateSqlRunner;
		this.usernameValuesProvider = usernameValuesProvider;
		// Must come after persistenceLayer and usernameValuesProvider are assigned, because
		// createSharedColumnDescription reads both. A subclass override runs before the subclass's
		// own constructor body and sees serverMessages still null.
		this.sharedColumnsDescription = createSharedColumnDescription();
		this.serverMessages = serverMessages;
	}

	/**
	 * Creates description for shared columns.
	 * 
	 * @return columns description
	 */
	protected RdmPhysicalSharedColumns createSharedColumnDescription() {
		// Overridable hook, called only from the constructor, so the result is fixed for the life
		// of the factory.
		return new RdmPhysicalSharedColumns(
				persistenceLayer, usernameValuesProvider);
	}

	/**
	 * Creates column for expiry date. This method should be overridden to
	 * change column type or constraints on it.
	 * 
	 * @return created column
	 */
	protected IRdmTableNaturalColumn createExpiryDateNaturalColumn() {
		return persistenceLayer.createNaturalColumn1(AC_EXPIRYDATE_CN,
				RdmColumnType.DATETIME, null);
	}

	/**
	 * Creates column for validation. This method
	 * should be overridden to change column type or constraints on it.
	 * 
	 * @return created column
	 */
	protected IRdmTableNaturalColumn createValidationNameNaturalColumn() {
		// Only the validation name (100) and validation type (50) columns get an explicit size
		// here; the other string columns pass null.
		return persistenceLayer.createNaturalColumn1(AC_VALIDATION_NAME_RESULT_CN,
				RdmColumnType.STRING, 100);
	}

	/**
	 * Creates column for validation. This method
	 * should be overridden to change column type or constraints on it.
	 * 
	 * @return created column
	 */
	protected IRdmTableNaturalColumn createValidationTypeNaturalColumn() {
		return persistenceLayer.createNaturalColumn1(AC_VALIDATION_TYPE_RESULT_CN,
				RdmColumnType.STRING, 50);
	}

	/**
	 * Creates column for validation. This method
	 * should be overridden to change column type or constraints on it.
	 * 
	 * @return created column
	 */
	protected IRdmTableNaturalColumn createValidationResultNaturalColumn() {
		return persistenceLayer.createNaturalColumn1(AC_VALIDATION_RESULT_CN,
				RdmColumnType.STRING, null);
	}

	/**
	 * Creates column for statements for validation. This method should be
	 * overridden to change column type or constraints on it.
	 * 
	 * @return created column
	 */
	protected IRdmTableNaturalColumn createStatementsNaturalColumn() {
		return persistenceLayer.createNaturalColumn1(AC_STATEMENTS_CN,
				RdmColumnType.STRING, null);
	}

	/**
	 * Creates column for state. This method should be overridden to change
	 * column type or constraints on it.
	 * 
	 * @return created column
	 */
	protected IRdmTableNaturalColumn createStateNaturalColumn() {
		return persistenceLayer.createNaturalColumn1(AC_STATE_CN,
				RdmColumnType.STRING, null);
	}

	protected IRdmTableNaturalColumn createRowEditStateNaturalColumn1() {
		return persistenceLayer.createNaturalColumn1(AC_EDIT_STATE_CN,
				RdmColumnType.STRING, null);
	}

	protected IRdmTableNaturalColumn createRowidNaturalColumn() {
		return persistenceLayer.createNaturalColumn1(AC_ROWID_CN,
				RdmColumnType.STRING, null);
	}

	protected IRdmTableNaturalColumn createDeletedNaturalColumn() {
		return persistenceLayer.createNaturalColumn1(DELETED_CN,
				RdmColumnType.BIG_INTEGER, null);
	}

	@Override
	public IRdmManagerSpi createManagerSpi(RdmStaticConfigurationContainer.RdmTableIdsAuxiliaryTablesPool tableIdsAuxPool) {
		// Passes this factory to the manager spi, so the manager spi can reach the other factory
		// methods while it works.
		return new RdmDefaultManagerSpi(getPersistenceLayer(), this,
				tableIdsAuxPool, afterTableCreateSqlRunner);
	}

	@Override
	public IRdmTableSpi createTableSpi(RdmPhysicalDescriptionsForEntity t) {
		// A second call with a key already in the map returns the stored spi, so
		// confirmStrategy.createTableStrategy is not called again for that table.
		IRdmTableSpi tableSpi = cachedTablesSpi.get(t);
		if (tableSpi != null) {
			return tableSpi;
		}
		tableSpi = new RdmDefaultTableSpi(getPersistenceLayer(), t,
				confirmStrategy.createTableStrategy(t).createStrategySpi());
		cachedTablesSpi.put(t, tableSpi);
		return tableSpi;
	}

	/**
	 * Field initializers run before the constructor body, so this map exists before any method can
	 * use it.
	 */
	private Map<RdmPhysicalDescriptionsForEntity, IRdmTableSpi> cachedTablesSpi = new HashMap<RdmPhysicalDescriptionsForEntity, IRdmTableSpi>();
	protected final RdmPhysicalSharedColumns sharedColumnsDescription;

	@Override
	public IRdmSecurityManagerSpi createSecurityManagerSpi(RdmLockManager lockManager) {
		// Wraps the default security spi in the cached one; it runs on the security persistence
		// layer, not the main one.
		return new RdmCachedSecurityManagerSpi(new RdmDefaultSecurityManagerSpi(
				securityPersistenceLayer, afterTableCreateSqlRunner, usersProvider, rolesDefinitionsProvider, serverMessages,
				usernameValuesProvider, lockManager));
	}

	@Override
	public RdmPhysicalSharedColumns getSharedColumnsDescription() {
		return sharedColumnsDescription;
	}

	@Override
	public RdmPhysicalDescriptionsForEntity createPhysicalTableDescription(final String name) {
		// Each call builds fresh column objects through the create*NaturalColumn hooks, so a
		// subclass override changes the columns of every table described after that; all
		// descriptions share sharedColumnsDescription.
		return new RdmPhysicalDescriptionsForEntity(
				persistenceLayer, name, createStateNaturalColumn(),
				createDeletedNaturalColumn(), createRowidNaturalColumn(),
				createStatementsNaturalColumn(), createValidationResultNaturalColumn(),
				createValidationNameNaturalColumn(), createValidationTypeNaturalColumn(),
				createExpiryDateNaturalColumn(), sharedColumnsDescription);
	}

	@Override
	public IRdm1NRelationshipSpi create1NRelationshipSpi(
			final RdmPhysicalDescriptionsForEntity parentTable,
			final RdmPhysicalDescriptionsForEntity childTable,
			final IRdmTableNaturalColumn fkNaturalGeneratedColumn) {
		// Goes through createTableSpi so parent and child reuse any cached spi rather than
		// building duplicates.
		IRdmTableSpi parentTableSpi = createTableSpi(parentTable);
		IRdmTableSpi childTableSpi = createTableSpi(childTable);
		return new RdmDefault1NRelationshipSpi(parentTable, parentTableSpi,
				childTable, childTableSpi, fkNaturalGeneratedColumn,
				persistenceLayer);
	}

	@Override
	public IRdmUniqueKeySpi createUniqueKeySpi(
			final RdmPhysicalDescriptionsForEntity table) {
		// The anonymous spi resolves its table spi on each call; after the first call for a table
		// this is a cache hit.
		return new IRdmUniqueKeySpi() {

			@Override
			public IRdmTableSpi getTableSpi() {
				return createTableSpi(table);
			}

		};
	}

	public IRdmPersistenceLayer getRepositoryPersistenceLayer() {
		return securityPersistenceLayer;
	}

	@Override
	public IRdmPersistenceLayer getPersistenceLayer() {
		return persistenceLayer;
	}

	@Override
	public IRdmGrouperSpi createGrouperSpi() {
		return new RdmDefaultGrouperSpi(sharedColumnsDescription,
				persistenceLayer);
	}

	public String getTableNameRegex() {
		return REGEX_TABLE_NAME;
	}

	public String getColumnNameRegex() {
		return REGEX_COLUMN_NAME;
	}

	@Override
	public IRdmMNRelationshipManagerSpi createMNRelationshipManagerSpi() {
		return new RdmDefaultMNRelationshipManagerSpi(persistenceLayer, this, afterTableCreateSqlRunner);
	}

	public static IRdmReservedNames getReservedNames() {
		// Registers nine column names, one per service column constant, in a new collection on
		// each call.
		RdmReservedNamesCollection rn = new RdmReservedNamesCollection();
		rn.registerColumnName(AC_VALIDATION_NAME_RESULT_CN);
		rn.registerColumnName(AC_VALIDATION_TYPE_RESULT_CN);
		rn.registerColumnName(AC_VALIDATION_RESULT_CN);
		rn.registerColumnName(AC_STATEMENTS_CN);
		rn.registerColumnName(AC_STATE_CN);
		rn.registerColumnName(AC_EXPIRYDATE_CN);
		rn.registerColumnName(DELETED_CN);
		rn.registerColumnName(AC_ROWID_CN);
		rn.registerColumnName(AC_EDIT_STATE_CN);
		return rn;
	}

	@Override
	public IRdmAfterTableCreateSqlRunner createPersistenceAfterCreateRunner(
			IRdmPersistenceFactory.ITableNamesMatcher matcher) {
		// Returns the EMPTY runner whatever matcher is given.
		return IRdmAfterTableCreateSqlRunner.EMPTY;
	}

}
