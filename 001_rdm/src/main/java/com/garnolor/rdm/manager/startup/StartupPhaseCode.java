package com.garnolor.rdm.manager.startup;

/**
 * Startup phases.
 */
public enum StartupPhaseCode {

	/**
	 * Each code names one phase, and the trailing notes mark which phases touch the database.
	 * Codes are matched in blacklists and in stop, resume and rewind requests, so renaming one
	 * changes those lookups.
	 */
	VALIDATE_LICENSE,				// non-db action

	INIT_CONFIG_MANAGER,			// non-db action

	SETUP_SECURITY,					// db actions must start now

	SETUP_ENVIRONMENT,				// non-db action

	SETUP_DB_CONNECTIONS, 			// setup rdm schema
	DROPPING_ALL_TEMPORARY_TABLES,

	ENSURE_ACTIVE_CONFIGURATION, 	// get active config from db
	LOAD_ACTIVE_CONFIGURATION, 		// get active config from db

	ALTERATIONS_MODEL_CREATE, 		// defer saveAll if some patches were done
	ALTERATIONS_EXECUTE, 			// set active cfg from alterations to CurrentConfigurationProvider, defer saveAll

	SETUP_OBJECTS, 					// create object realms
	SETUP_PATCHES_MANAGER,			// setup alterations manager
	SETUP_TABLES, 					// db schemas setup
	SETUP_AUDIT, 					// auditor

	WORKFLOW_CHECK_EXPIRED_ROWS, 	// removed expired workflow records

	CREATING_ALL_HISTORY_TABLES,    // create all partitions
	
	
	SETUP_TABLE, 					// base object tables
	VALIDATION_DATA, 				// validate data in object table (conversion scripts, presave etc...)
	SETUP_TAG_TABLE, 				// tags storage
	SETUP_IMPORT_TABLE, 			// import staging
	SETUP_BULK_TABLE, 				// bulk operations storage
	SETUP_CART_TABLE, 				// cart for GW
	VALIDATION_PUBLISHED_DATA, 		// GOLDEN records validation checks
	VALIDATION_HISTORY_DATA, 		// HISTORY validation checks
	VALIDATION_EDITED_DATA, 		// EDITED records validation checks
	
	AUXILIARY_MN_REFERENCE_TABLES,  // prepare mn reference graph to speed up request handling
	CREATING_AUXILIARY_MN_REFERENCE_TABLES,

	SAVING_ALL_HISTORY_CONFIG, 		// finally save configuration after history tables setup is done

	STATIC_CONFIG_PROCESSOR,		// instance startup phase - static config setup
	
	RECOVER_FROM_INVALID_CONFIGURATION;

}
