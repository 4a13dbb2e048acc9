package com.garnolor.rdm.commons.constants;

import java.util.HashSet;
import java.util.Set;

/** Shared constants for RDM project */
public class RdmSharedConstants {

	/**
	 * Holds only static constants and helpers, so it is never instantiated.
	 */
	private RdmSharedConstants() {}

	// Slots names
	/** Data row detail tab */
	public static final String SLOT_DATA_ROW_DETAIL_TAB = "DATA_ROW_DETAIL_TAB";

	/** Holder with RDM slots */
	public static final Set<String> RDM_SLOTS;

	static {
		// Each slot constant must also be added here, or hasRdmSlot will not recognise it.
		RDM_SLOTS = new HashSet<String>();
		RDM_SLOTS.add(SLOT_DATA_ROW_DETAIL_TAB);
	}

	/***
	 * Check if slot is a RDM slot
	 * 
	 * @param slotName
	 * @return true if slot is a RDM slot
	 */
	public static boolean hasRdmSlot(String slotName) {
		// A null or unknown name returns false, because only the listed slot names are stored.
		return RDM_SLOTS.contains(slotName);
	}

	/** Bundle showed in client (RDM) */
	public static final String APPLICATION_RDM = "_app_rdm_";

	/** Name of default configuration. */
	public static final String DEFAULT_CONFIGURATION_NAME = "DEFAULT";

	/** Relation link type */
	public static final String DATA_LINK_TYPE_RELATION = "relation";

	/** View link type */
	public static final String DATA_LINK_TYPE_VIEW = "view";

	// synchronize, import, export
	public static final String RDM_SERVLET_PATH_EXPORT = "/service/export";
	/**
	 * These values are literal request paths, so changing a string changes the path that has to be
	 * called, not just the constant.
	 */
	public static final String RDM_SERVLET_PATH_TAGS_EXPORT = "/service/tagsexport";
	public static final String RDM_SERVLET_PATH_TAGS_IMPORT = "/service/tagsimport";

	public static final String RDM_SERVLET_PATH_IMPORT_HISTORY = "/steps/importHistoryStepServlet";
	public static final String RDM_SERVLET_PATH_SYNCHRONIZE_EXPORT = "/steps/synchronizeExport";
	public static final String RDM_SERVLET_PATH_MERGE_INPUT_DATA = "/steps/mergeInputDataStepServlet";
	public static final String RDM_SERVLET_PATH_IMPORT_STEP = "/steps/importStepServlet";
	public static final String RDM_SERVLET_PATH_IMPORT_TABLES = "/steps/importTablesStepServlet";
	public static final String RDM_SERVLET_PATH_IMPORT_INPUT = "/service/importInput";
	public static final String RDM_SERVLET_PATH_IMPORT = "/service/import";
	public static final String RDM_SERVLET_PATH_START_PROCESSES = "/steps/startProcess";
	public static final String RDM_SERVLET_PATH_FINISH_PROCESS = "/steps/finishProcess";
	public static final String RDM_SERVLET_PATH_GET_DATA = "/steps/getdata";

	/**
	 * Unlike the groups above, these paths sit directly at the root with no /service or /steps
	 * prefix.
	 */
	public static final String RDM_SERVLET_PATH_SERVER_STATUS = "/serverStatus";
	public static final String RDM_SERVLET_PATH_WRITE_ERRORS = "/steps/writeerrors";
	public static final String RDM_SERVLET_PATH_CLEAR_PERMS = "/clearpermissionscache";

	/**
	 * Same root-level form as the status and permission-cache paths.
	 */
	public static final String RDM_SERVLET_PATH_SHOW_HELP_PAGE = "/showHelpPage";

	/** RDM security servlet path */
	public static final String RDM_SERVLET_PATH_SECURITY_MANAGER = "/service/security";
	/** RDM servlet for data manager */
	public static final String RDM_SERVLET_PATH_DATA_MANAGER = "/service/data";
	/** RDM servlet for monitoring */
	public static final String RDM_SERVLET_PATH_MONITORING = "/admin/monitoringManager";
	/** RDM servlet for downloading monitoring stats */
	public static final String RDM_SERVLET_PATH_MONTORING_DOWNLOAD = "/admin/downloadMonitoring";
	/** RDM servlet for admin console */
	public static final String RDM_SERVLET_PATH_ADMIN_CONSOLE = "/admin/console";
	public static final String RDM_SERVLET_PATH_ADMIN_PATCHES = "/admin/patches";
	/** RDM monitoring page link servlet path */
	public static final String RDM_SERVLET_PATH_ADMIN_MONITORING = "/admin/monitoring";
	/** RDM configuration comparator servlet path. */
	public static final String RDM_SERVLET_PATH_ADMIN_COMPARE = "/admin/compareConfigurations";
	/** Failed login servlet path. */
	public static final String RDM_SERVLET_PATH_LOGIN_FAILED = "/loginFailed";
	/** Locked login servlet path. */
	public static final String RDM_SERVLET_PATH_LOGIN_LOCKED = "/loginLocked";
	/** RDM client remote logging servlet path. */
	public static final String RDM_SERVLET_PATH_CLIENT_REMOTE_LOGGING = "/rdm_user/remote_logging";
	/** RDM admin remote logging servlet path. */
	public static final String RDM_SERVLET_PATH_ADMIN_REMOTE_LOGGING = "/rdm_admin/remote_logging";
	/** RDM admin console servlet path. */
	public static final String RDM_SERVLET_PATH_ADMIN_MANAGER = "/service/console";
	/** RDM admin console configuration upload servlet path. */
	public static final String RDM_SERVLET_PATH_ADMIN_UPLOAD_CONFIG = "/service/uploadConfiguration";
	/** RDM admin console configuration download servlet path. */
	public static final String RDM_SERVLET_PATH_ADMIN_DOWNLOAD_CONFIG = "/service/downloadConfiguration";
	/** RDM GraphQL servlet path. */
	public static final String RDM_SERVLET_PATH_GRAPH_QL = "/graphql";

	/** External links servlets (MDM and Catalog) */
	public static final String RDM_SERVLET_EXTERNAL_LINKS = "/externalLinks";

	/** External link - parameter for MDM */
	public static final String RDM_MDM_LINK = "mdm-link";

	/** External link - parameter for Catalog */
	public static final String RDM_CATALOG_LINK = "catalog-link";

	/** WS message - command to Reload configuration. */
	public static final String WS_CONFIGURATION_CHANGED = "cmdReload";

	/** Configuration servlets request param: id of configuration. */
	public static final String RDM_CONFIG_DOWNLOAD_ID = "config-id";

	/**Mime type of application, octet stream for downloading file*/
	public static final String MIME_OCTET_STREAM = "application/octet-stream";

}
