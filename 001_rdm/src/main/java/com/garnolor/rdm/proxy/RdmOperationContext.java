/*
 * Wraps the data, task and security managers of the startup context behind one per-user object.
 * Nearly every lookup or action first asks the current security user whether the entity, table or
 * action is allowed, then builds a proxy or calls the manager with that user's session and a
 * security filter provider. Read, modify, security and export calls post audit events on the event
 * bus, tagged with a session description. The security user is created at construction, can be
 * marked read-only, and is replaced by setIdentity once a session is known. Read-only state is
 * kept across that swap, and writing actions either throw through checkWritable or are silently
 * skipped.
 */
package com.garnolor.rdm.proxy;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.auditing.bus.IEventSessionDescription;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.CaseInsensitiveSet;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.mdm.be.shared.messages.IServerMessage;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.messages.ServerMessageStorage;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.commons.identity.IRdmIdentity;
import com.garnolor.rdm.commons.types.RdmEditedState;
import com.garnolor.rdm.commons.types.RdmMoveToEditActionType;
import com.garnolor.rdm.commons.types.RdmTaskRunType;
import com.garnolor.rdm.config.category.RdmCategory;
import com.garnolor.rdm.config.category.RdmCategoryItem;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.RdmBootManager;
import com.garnolor.rdm.manager.RdmChangeRowsResult;
import com.garnolor.rdm.manager.RdmCustomizationsModel;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.RdmMultipleTablesOperation;
import com.garnolor.rdm.manager.RdmOperationChangingTablesResult;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.RdmSecurityManager;
import com.garnolor.rdm.manager.RdmSecurityUserInstance;
import com.garnolor.rdm.manager.RdmTagsExportHeader;
import com.garnolor.rdm.manager.UsernameValuesProvider;
import com.garnolor.rdm.manager.cart.IRdmCartProxy;
import com.garnolor.rdm.manager.cart.RdmCartProxy;
import com.garnolor.rdm.manager.config.customizations.contributions.MenuContributionModel;
import com.garnolor.rdm.manager.config.dataServices.IRdmDataServiceConfig;
import com.garnolor.rdm.manager.config.dataServices.RdmDataServicesConfigBean;
import com.garnolor.rdm.manager.config.dataServices.RdmSoapServiceConfig;
import com.garnolor.rdm.manager.config.validations.SoapConfig;
import com.garnolor.rdm.manager.data.IRdmEntityBase;
import com.garnolor.rdm.manager.data.IRdmSecurityFilterProvider;
import com.garnolor.rdm.manager.data.RdmConfirmResult;
import com.garnolor.rdm.manager.data.RdmEntity;
import com.garnolor.rdm.manager.data.RdmEntityType;
import com.garnolor.rdm.manager.data.RdmHierarchy;
import com.garnolor.rdm.manager.data.RdmHierarchyStructureNode;
import com.garnolor.rdm.manager.data.RdmRequiredStatementsTableSummaryRow;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSecurityException;
import com.garnolor.rdm.manager.data.RdmSecurityFilter;
import com.garnolor.rdm.manager.data.RdmServerRangeType;
import com.garnolor.rdm.manager.data.RdmSetOfTablesIds;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.data.dataSets.RdmSqlDataSet;
import com.garnolor.rdm.manager.data.link.RdmHierarchyViewLink;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationship;
import com.garnolor.rdm.manager.data.relationships.RdmMNDomain;
import com.garnolor.rdm.manager.data.results.RdmTablesImportResult;
import com.garnolor.rdm.manager.data.soap.RdmSoapOperationResult;
import com.garnolor.rdm.manager.data.systems.RdmSystemTable;
import com.garnolor.rdm.manager.data.workflow.IRdmTableRowChangesProvider;
import com.garnolor.rdm.manager.data.workflow.IRdmTableRowHistoryChangesProvider;
import com.garnolor.rdm.manager.data.workflow.IRdmTablesRowHistoryChangesProvider;
import com.garnolor.rdm.manager.data.workflow.IRdmUserSecurityInfoProvidersProvider;
import com.garnolor.rdm.manager.diagrams.RdmDiagrams;
import com.garnolor.rdm.manager.events.RdmDataExportedEvent;
import com.garnolor.rdm.manager.events.RdmDataModifiedEvent;
import com.garnolor.rdm.manager.events.RdmDataReadEvent;
import com.garnolor.rdm.manager.events.RdmSecurityEvent;
import com.garnolor.rdm.manager.model.filter.RdmEntitiesFilterProcessor;
import com.garnolor.rdm.manager.model.view.RdmView;
import com.garnolor.rdm.manager.model.view.RdmViewModel;
import com.garnolor.rdm.manager.persistence.RdmRoleType;
import com.garnolor.rdm.manager.profile.IRdmProfileManager;
import com.garnolor.rdm.manager.settings.RdmClientSettings;
import com.garnolor.rdm.manager.startup.context.IRdmApplicationStartupContext;
import com.garnolor.rdm.manager.tasks.RdmSystem;
import com.garnolor.rdm.manager.tasks.RdmTask;
import com.garnolor.rdm.manager.tasks.RdmTaskInfo;
import com.garnolor.rdm.manager.tasks.RdmTaskInstance;
import com.garnolor.rdm.manager.tasks.RdmTaskRunInfo;
import com.garnolor.rdm.manager.tasks.RdmTasksListFilter;
import com.garnolor.rdm.manager.tasks.RdmTasksManager;
import com.garnolor.rdm.proxy.diagrams.RdmDiagramsProxy;
import com.garnolor.rdm.templates.server.config.TemplateModel;
import com.garnolor.rdm.templates.server.css.CssPreprocessResult;
import com.garnolor.rdm.templates.server.css.CssPreprocessor;
import com.garnolor.rdm.templates.server.css.DefaultCssPreprocessingContext;
import com.garnolor.rdm.templates.server.css.IReferencedDataReader;
import com.garnolor.rdm.templates.server.css.PreprocessingException;
import com.garnolor.rdm.utils.RdmUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RdmOperationContext {

	/**
	 * Public key name for this context; nothing in this class reads it.
	 */
	public static final String CONTEXT_ID = "rdm_operation_context";

	private final IRdmApplicationStartupContext startupContext;

	/**
	 * Current user's rights. Almost every permission check goes through it; setIdentity replaces
	 * it and setReadOnly changes it in place.
	 */
	private RdmSecurityUserInstance securityUser;

	/**
	 * Name used in data and export events; set at construction, then overwritten from the session
	 * description by setIdentity.
	 */
	private CaseCapableString username;

	/**
	 * Null until setIdentity runs; while null, getSessionDescription reports "internal" as user
	 * and remote address.
	 */
	private RdmSessionDescription sessionDescription;
	
	/**
	 * Server message catalog, event bus and username provider are read once from the startup
	 * environment in the constructor.
	 */
	private final IRdmServerMessages<RdmMessageTO> messages;

	private final IEventBus eventBus;
	
	private final UsernameValuesProvider usernameValuesProvider;

	/**
	 * Changes the flag on the current security user. setIdentity copies the flag into the new user
	 * it builds, so calling setIdentity afterwards keeps this setting.
	 */
	public void setReadOnly(boolean readOnly) {
		this.securityUser.setReadOnly(readOnly);
	}

	/**
	 * Builds a writable context whose security user has all rights; a null username becomes the
	 * provider's username for an empty string.
	 */
	public static RdmOperationContext createSuperUserContext(CaseCapableString username,
		IRdmApplicationStartupContext startupContext) {
		return new RdmOperationContext(true, false, username, startupContext);
	}

	/**
	 * Builds an all-rights context with an empty username, writable or read-only as requested;
	 * setIdentity is expected to follow for a real user.
	 */
	public static RdmOperationContext createContext(boolean readOnly, IRdmApplicationStartupContext startupContext) {
		return new RdmOperationContext(true, readOnly, new CaseCapableString("", true), startupContext);
	}

	private RdmOperationContext(boolean superUser, boolean readOnly, CaseCapableString username,
		IRdmApplicationStartupContext startupContext) {
		if (superUser) {
			// A null username is replaced by one made by the environment's provider, so username
			// is never null after this branch.
			this.username =
				username == null ?
					startupContext.getEnvironment().getUsernameValuesProvider().createUsername("") :
					username;
			// The security user gets no identity and full rights (third argument true); readOnly
			// decides whether writing actions are refused.
			this.securityUser =
				new RdmSecurityUserInstance(null, this.username, true, readOnly, startupContext.getSecurityManager(),
					startupContext.getEnvironment().getServerMessages(),
					startupContext.getEnvironment().getUsernameValuesProvider(),
					startupContext.getProfileManager());
		} else {
			this.securityUser =
				new RdmSecurityUserInstance(null, this.sessionDescription.getUsername(), startupContext
					.getSecurityManager().isSystemUser(this.sessionDescription.getUsername()), readOnly, startupContext
					.getSecurityManager(), startupContext.getEnvironment().getServerMessages(), startupContext
					.getEnvironment().getUsernameValuesProvider(), startupContext.getProfileManager());
		}
		// These fields are assigned after the security user is built; the constructor reads
		// everything it needs straight from startupContext rather than from them.
		this.startupContext = startupContext;
		this.messages = startupContext.getEnvironment().getServerMessages();
		this.eventBus = startupContext.getEnvironment().getEventBus();
		this.usernameValuesProvider = startupContext.getEnvironment().getUsernameValuesProvider();
	}

	/**
	 * Inverse of the read-only flag; used by methods that skip writes quietly instead of throwing
	 * like checkWritable does.
	 */
	private boolean isWritable() {
		return !this.securityUser.isReadOnly();
	}

	/**
	 * Ties the context to a logged-in session: events now carry this session's username and remote
	 * address, and the security user is rebuilt with the identity. Full rights are granted only if
	 * the security manager reports the session user as a system user, while the read-only flag is
	 * carried over from the previous security user.
	 */
	public void setIdentity(IRdmIdentity identity, RdmSessionDescription sessionDescription) {
		this.sessionDescription = sessionDescription;
		this.username = sessionDescription.getUsername();
		boolean allRights = this.startupContext.getSecurityManager().isSystemUser(sessionDescription.getUsername());
		boolean readOnly = this.securityUser.isReadOnly();
		this.securityUser =
			new RdmSecurityUserInstance(identity, sessionDescription.getUsername(), allRights, readOnly,
				this.startupContext.getSecurityManager(), this.getServerMessages(), this.startupContext
					.getEnvironment().getUsernameValuesProvider(), this.startupContext.getProfileManager());
	}

	public CaseCapableString getUsername() {
		return username;
	}

	/**
	 * Both tables and views, ignoring the show-in-all-entities flag; fires READ_TABLES and
	 * READ_VIEWS for whatever is visible.
	 */
	public RdmEntityProxy[] getTablesAndViews() {
		return this.getTablesAndViews(null, false);
	}

	/**
	 * Tables and views come from getTablesAndViews, which fires its own read events; datasets are
	 * appended afterwards with a separate READ_DATA_SETS event. A null type means all three kinds,
	 * e.g. type VIEW yields only visible views and no dataset pass.
	 */
	public RdmEntityBaseProxy<?>[] getAllEntities(RdmEntityType type, boolean useShowInAllEntitiesFlag) {
		Collection<RdmEntityBaseProxy<?>> allEntities =
			new ArrayList<RdmEntityBaseProxy<?>>(Arrays.asList(this.getTablesAndViews(type, useShowInAllEntitiesFlag)));

		// Datasets are added only for a null type or DATASET, and the event fires only when at
		// least one visible dataset was collected.
		if (type == null || RdmEntityType.DATASET.equals(type)) {
			List<String> entNames = new ArrayList<String>();
			this.collectEntities(RdmEntityType.DATASET, allEntities, entNames, useShowInAllEntitiesFlag);

			if (!entNames.isEmpty()) {
				this.fireReadEvent("READ_DATA_SETS", RdmUtil.asMap("EntityName", (Object) entNames));
			}
		}

		return allEntities.toArray(new RdmEntityBaseProxy[0]);
	}

	/**
	 * Collects visible tables first, then views, so tables come first in the returned array. Each
	 * kind fires its own read event only when it produced at least one name.
	 */
	public RdmEntityProxy[] getTablesAndViews(RdmEntityType type, boolean useShowInAllEntitiesFlag) {
		Collection<RdmEntityProxy> allEntities = new ArrayList<>();

		if (type == null || RdmEntityType.TABLE.equals(type)) {
			List<String> entNames = new ArrayList<>();
			this.collectEntities(RdmEntityType.TABLE, allEntities, entNames, useShowInAllEntitiesFlag);

			if (!entNames.isEmpty()) {
				this.fireReadEvent("READ_TABLES", RdmUtil.asMap("EntityName", (Object) entNames));
			}
		}

		if (type == null || RdmEntityType.VIEW.equals(type)) {
			List<String> entNames = new ArrayList<>();
			this.collectEntities(RdmEntityType.VIEW, allEntities, entNames, useShowInAllEntitiesFlag);

			if (!entNames.isEmpty()) {
				this.fireReadEvent("READ_VIEWS", RdmUtil.asMap("EntityName", (Object) entNames));
			}
		}

		return allEntities.toArray(new RdmEntityProxy[0]);
	}

	/**
	 * Builds dataset proxies directly instead of going through collectEntities, using the same two
	 * filters: view permission and, when useShowInAllEntitiesFlag is true, the entity's
	 * show-in-all-entities setting.
	 */
	public RdmDataSetProxy[] getDataSets(RdmEntityType type, boolean useShowInAllEntitiesFlag) {
		Collection<RdmDataSetProxy> dsProxies = new ArrayList<RdmDataSetProxy>();

		if (type == null || RdmEntityType.DATASET.equals(type)) {
			List<String> entNames = new ArrayList<String>();
			RdmSqlDataSet[] dataSets = this.getManager().getDatSets();

			for (RdmSqlDataSet ds : dataSets) {
				if (this.securityUser.canViewEntity(ds.getName())
					&& (!useShowInAllEntitiesFlag || ds.isShowInAllEntities())) {
					entNames.add(ds.getName());
					dsProxies.add(new RdmDataSetProxy(ds, this.securityUser, this));
				}
			}

			if (!entNames.isEmpty()) {
				this.fireReadEvent("READ_DATA_SETS", RdmUtil.asMap("EntityName", (Object) entNames));
			}
		}

		return dsProxies.toArray(new RdmDataSetProxy[0]);
	}

	public RdmEntityProxy[] getTables() {
		return this.getTablesAndViews(RdmEntityType.TABLE, false);
	}

	public RdmEntityProxy[] getViews() {
		return this.getTablesAndViews(RdmEntityType.VIEW, false);
	}

	/**
	 * Shared collector for getTablesAndViews and getAllEntities. It fetches the manager's list for
	 * the one requested kind, drops entities the user cannot view or that are hidden from the
	 * all-entities list when the flag is set, wraps each survivor in a proxy matching its kind and
	 * records its name for the caller's read event. The unchecked cast holds only if the caller's
	 * element type fits the kind passed.
	 */
	@SuppressWarnings("unchecked")
	private <T extends RdmEntityBaseProxy<?>> void
			collectEntities(RdmEntityType type, Collection<T> allEntities, Collection<String> entNames,
					boolean useShowInAllEntitiesFlag) {
		Collection<IRdmEntityBase<?>> entsArr = new ArrayList<IRdmEntityBase<?>>();
		RdmEntity[] ents = null;
		RdmSqlDataSet[] dataSets = null;

		// Exactly one of ents and dataSets is filled, depending on type; the other stays null and
		// is skipped below.
		switch (type) {
			case TABLE:
				ents = this.getManager().getTables();
				break;
			case VIEW:
				ents = this.getManager().getViews();
				break;
			case DATASET:
				dataSets = this.getManager().getDataSets();
				break;
		}

		if (ents != null) {
			entsArr.addAll(Arrays.asList(ents));
		}

		if (dataSets != null) {
			entsArr.addAll(Arrays.asList(dataSets));
		}

		for (IRdmEntityBase<?> e : entsArr) {
			// With useShowInAllEntitiesFlag false, every viewable entity is kept whatever its
			// show-in-all-entities setting.
			if (!this.securityUser.canViewEntity(e.getName())
				|| (useShowInAllEntitiesFlag && !e.isShowInAllEntities())) {
				continue;
			}

			T proxy = null;
			// The proxy class follows type, not the runtime class of e, so the cast is valid
			// because e came from the list matching that same type.
			switch (type) {
				case TABLE:
					proxy =
						(T) new RdmTableProxy((RdmTable) e, this.securityUser, this, this.getManager());
					break;
				case VIEW:
					proxy =
						(T) new RdmViewProxy((RdmView) e, this.securityUser, this, this.getManager());
					break;
				case DATASET:
					proxy = (T) new RdmDataSetProxy((RdmSqlDataSet) e, this.securityUser, this);
					break;
			}

			allEntities.add(proxy);
			entNames.add(e.getName());
		}
	}

	/**
	 * These one-argument lookups pass throwSecurity true, so a forbidden or unknown name raises an
	 * exception instead of returning null.
	 */
	public RdmViewProxy getView(String name) throws RdmException {
		return this.getView(name, true);
	}

	public RdmTableProxy getTable(String tableName) throws RdmException {
		return this.getTable(tableName, true);
	}

	public RdmEntityProxy getEntity(String entityName) throws RdmException {
		return this.getEntity(entityName, true);
	}

	/**
	 * Tries tables and views quietly first, then datasets. With throwSecurity true, a name that is
	 * none of these surfaces the dataset lookup's own exception (cannot view or unknown dataset);
	 * with false, null is returned.
	 */
	public RdmEntityBaseProxy<?> getEntityBase(String entityName, boolean throwSecurity) throws RdmException {
		RdmEntityBaseProxy<?> entity = this.getEntity(entityName, false);

		if (entity == null) {
			entity = this.getDataSet(entityName, throwSecurity);
		}

		if (entity != null) {
			return entity;
		}

		if (throwSecurity) {
			throw new RdmSecurityException(this.messages.entityUnknown(entityName));
		}

		return null;
	}

	/**
	 * Tables are searched before views, so when a table and a view share a name the table proxy is
	 * returned. Only the final miss throws; the inner lookups never do.
	 */
	public RdmEntityProxy getEntity(String entityName, boolean throwSecurity) throws RdmException {
		RdmEntityProxy e = this.getTable(entityName, false);
		if (e != null) {
			return e;
		}

		e = this.getView(entityName, false);
		if (e != null) {
			return e;
		}

		if (throwSecurity) {
			throw new RdmSecurityException(this.messages.entityUnknown(entityName));
		}

		return null;
	}

	/**
	 * Builds a proxy whose rights are those of the named user, not of this context's security
	 * user, and performs no view check or read event. Used by UserSecurityInfoProvider to evaluate
	 * another user's filters. If the table name is unknown, table is passed as null.
	 */
	public RdmTableProxy getTable(String tableName, CaseCapableString username) {
		RdmTable table = this.getManager().getTable(tableName);
		return new RdmTableProxy(table, RdmSecurityUserInstance.createUserInstance(username, this.startupContext
			.getSecurityManager(), this.startupContext.getEnvironment().getServerMessages(),
			this.startupContext.getEnvironment().getUsernameValuesProvider(), this.startupContext.getProfileManager()),
			this, this.startupContext.getDataManager());
	}

	/**
	 * Permission is checked before existence, so a user without view rights gets the security
	 * error even for a name that does not exist. A successful lookup fires one READ_TABLES event
	 * naming the table.
	 */
	public RdmTableProxy getTable(String tableName, boolean throwSecurity) throws RdmException {
		if (!this.securityUser.canViewEntity(tableName)) {
			if (throwSecurity) {
				throw new RdmSecurityException(this.messages.tableCannotView(tableName));
			}
			return null;
		}

		RdmTable table = this.getManager().getTable(tableName);
		if (table == null) {
			if (throwSecurity) {
				throw new RdmExecException(this.messages.tableUnknown(tableName));
			}
			return null;
		}

		this.fireReadEvent("READ_TABLES", RdmUtil.asMap("EntityName", (Object) table.getName()));

		return new RdmTableProxy(table, this.securityUser, this, this.getManager());
	}

	/**
	 * Same order as the table lookup: view permission, then existence in the manager, then a
	 * READ_DATA_SETS event and the proxy.
	 */
	public RdmDataSetProxy getDataSet(String dataSetName, boolean throwSecurity) throws RdmException {
		if (!this.securityUser.canViewEntity(dataSetName)) {
			if (throwSecurity) {
				throw new RdmSecurityException(this.messages.dataSetCannotView(dataSetName));
			}
			return null;
		}

		RdmSqlDataSet dataSet = this.getManager().getDataSet(dataSetName, false);
		if (dataSet == null) {
			if (throwSecurity) {
				throw new RdmExecException(this.messages.dataSetUnknown(dataSetName));
			}
			return null;
		}

		this.fireReadEvent("READ_DATA_SETS", RdmUtil.asMap("EntityName", (Object) dataSet.getName()));

		return new RdmDataSetProxy(dataSet, this.securityUser, this);
	}

	/**
	 * Same order as the table lookup: view permission, then existence, then a READ_VIEWS event and
	 * the proxy.
	 */
	public RdmViewProxy getView(String viewName, boolean throwSecurity) throws RdmException {
		if (!this.securityUser.canViewEntity(viewName)) {
			if (throwSecurity) {
				throw new RdmSecurityException(this.messages.viewCannotView(viewName));
			}
			return null;
		}

		RdmView view = this.getManager().getView(viewName, false);
		if (view == null) {
			if (throwSecurity) {
				throw new RdmExecException(this.messages.viewUnknown(viewName));
			}
			return null;
		}

		this.fireReadEvent("READ_VIEWS", RdmUtil.asMap("EntityName", (Object) view.getName()));

		return new RdmViewProxy(view, this.securityUser, this, this.getManager());
	}

	/**
	 * Returns null both for a view the user may not see and for an unknown view, and fires no read
	 * event.
	 */
	public RdmViewModel.RdmViewLevel getViewStructure(String viewName) {
		if (!this.securityUser.canViewEntity(viewName)) {
			return null;
		}

		RdmView view = this.getManager().getView(viewName, false);
		if (view != null) {
			return view.getStrucureRoot();
		}
		return null;
	}

	/**
	 * Quiet proxy factory for internal callbacks: null for a null table or one the user cannot
	 * view, with no event fired.
	 */
	private RdmTableProxy createTable(RdmTable table) {
		if (table == null) {
			return null;
		}

		if (!this.securityUser.canViewEntity(table.getName())) {
			return null;
		}

		return new RdmTableProxy(table, this.securityUser, this, this.getManager());
	}

	private IRdmOperationContext createOperationContext(RdmServerRangeType range) {
		return this.createOperationContext(range, null, null);
	}

	/**
	 * runIfExtended and tagToSet are passed through as given and may be null, as in the
	 * one-argument overload.
	 */
	private IRdmOperationContext createOperationContext(RdmServerRangeType range, Boolean runIfExtended, String tagToSet) {
		return new RdmDefaultOperationContext(range, this.securityUser, runIfExtended, tagToSet);
	}

	/**
	 * The manager finds edited tables in the given range using the publish security filters; only
	 * tables the user may confirm are kept. READ_EDITED_TABLES is fired even when the kept list is
	 * empty.
	 */
	public List<RdmManager.RdmEditTableSummary> findEditedTables(RdmServerRangeType rangeType) {
		IRdmOperationContext opContext = this.createOperationContext(rangeType);
		List<RdmManager.RdmEditTableSummary> editedTables =
			this.getManager().findEditedTables(opContext, this.createPublishSecurityFilterProvider(),
				this.getSecurityUser().getSession());
		List<RdmManager.RdmEditTableSummary> editedTablesPermitted = new ArrayList<>();
		List<String> names = new ArrayList<>();

		for (RdmManager.RdmEditTableSummary t : editedTables) {
			if (this.securityUser.canConfirmTable(t.getTableName())) {
				editedTablesPermitted.add(t);
				names.add(t.getTableName());
			}
		}

		this.fireReadEvent("READ_EDITED_TABLES", RdmUtil.asMap("EntityName", (Object) names));

		return editedTablesPermitted;
	}

	public boolean canConfirm() {
		return this.securityUser.canConfirm();
	}

	/**
	 * Requires all three: a writable context, at least one task definition, and the synchronize
	 * right.
	 */
	public boolean canSynchronize() {
		return this.isWritable()
			&& this.getTasksManager().getTaskDefinitionsCount() > 0
			&& this.securityUser.canSynchronize();
	}

	public boolean canConfirm(String tableName) {
		return this.securityUser.canConfirmTable(tableName);
	}

	public String getSystemMail(String systemUser) {
		return this.securityUser.getSystemEmail(systemUser);
	}

	public String getEmail(CaseCapableString username) {
		return this.securityUser.getEmail(username);
	}

	public boolean isSystemUser(CaseCapableString userName) {
		return this.securityUser.isSystemUser(userName);
	}

	/**
	 * Returns change rows for the visible tables among tableNames (null means every table), with
	 * offset and count for paging; the manager writes the total into outCount. Each table gets a
	 * column security filter built by a temporary proxy, keyed by table name. The read event logs
	 * the requested names and the row count, and formats both dates as US dates.
	 */
	public RdmChangeRowsResult findChanges(Date from, Date to, int offset, int count, String username,
			String[] tableNames, long[] outCount, RdmRowEditState editState) throws RdmException {
		RdmTable[] tables = this.getManager().getTables();
		Collection<RdmTable> proxyTables = new ArrayList<RdmTable>();

		Map<String, RdmSecurityFilter> table2allowableColumns = new HashMap<String, RdmSecurityFilter>();
		for (RdmTable table : tables) {
			if (contains(table.getName(), tableNames) && this.securityUser.canViewEntity(table.getName())) {
				proxyTables.add(table);

				RdmTableProxy tp = new RdmTableProxy(table, this.securityUser, this, this.getManager());
				RdmSecurityFilter allowableColumnNames = tp.createSecurityFilter(false);

				table2allowableColumns.put(table.getName(), allowableColumnNames);
			}
		}
		RdmChangeRowsResult out =
			this.getManager().findChanges(from, to, proxyTables.toArray(new RdmTable[0]), offset, count,
				table2allowableColumns, username, outCount, null, editState,
				this.getSecurityUser().getSession());

		Map<String, String> repFilter = new HashMap<String, String>();
		repFilter.put("DateFrom", DateUtil.formatUsDate(from));
		repFilter.put("DateTo", DateUtil.formatUsDate(to));
		repFilter.put("Offset", String.valueOf(offset));
		repFilter.put("Count", String.valueOf(count));
		repFilter.put("Username", username);

		this.fireReadEvent("READ_TABLES_CHANGES",
			RdmUtil
				.asMap("EntityName", tableNames, "RowsCount", out.size(), "Filter", repFilter));

		return out;
	}

	/**
	 * Each getTable call here fires a READ_TABLES event for every visible table, and tables the
	 * user cannot view are dropped from the summary.
	 */
	public List<RdmRequiredStatementsTableSummaryRow> getRequiredStatementsSummary() throws RdmException {
		List<RdmTable> tables = new ArrayList<RdmTable>();

		for (RdmTable t : this.getManager().getTables()) {
			RdmTableProxy table = this.getTable(t.getName(), false);
			if (table != null) {
				tables.add(t);
			}
		}
		return this.getManager().getRequiredStatementsSummary(this.getSecurityUser().getSession(), tables);
	}

	/**
	 * A null filter accepts every name; otherwise the match is exact and case-sensitive, e.g.
	 * "Country" does not match "COUNTRY".
	 */
	private static boolean contains(String name, String[] tableNames) {
		if (tableNames == null) {
			return true;
		}
		for (String tn : tableNames) {
			if (name.equals(tn)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a sorted copy, so the caller can change it without touching the security user's
	 * collection.
	 */
	public Collection<CaseCapableString> getAllUsers() {
		List<CaseCapableString> users = new ArrayList<CaseCapableString>(this.securityUser.getAllUsers());
		Collections.sort(users);
		return users;
	}

	public Collection<CaseCapableString> getUsersInEntityHistory(String entityName) {
		List<CaseCapableString> users =
			new ArrayList<CaseCapableString>(this.securityUser.getUsersInEntityHistory(entityName));
		Collections.sort(users);
		return users;
	}

	/**
	 * Collects names from getTables and getViews, which fire their own READ_TABLES and READ_VIEWS
	 * events, then fires READ_ENTITY_NAMES with the combined list.
	 */
	public String[] getEntityNames() {
		List<String> out = new ArrayList<String>();

		RdmEntityProxy[] tables = this.getTables();
		if (tables != null) {
			for (RdmEntityProxy p : tables) {
				out.add(p.getEntityName());
			}
		}

		RdmEntityProxy[] views = this.getViews();
		if (views != null) {
			for (RdmEntityProxy p : views) {
				out.add(p.getEntityName());
			}
		}

		this.fireReadEvent("READ_ENTITY_NAMES", RdmUtil.asMap("EntityName", (Object) out));

		return out.toArray(new String[0]);
	}

	public RdmSecurityUserInstance getSecurityUser() {
		return securityUser;
	}

	public Collection<String> getRoles() {
		return this.securityUser.getRoles();
	}

	/**
	 * The role-editing methods that follow share one order: check writability and the
	 * edit-permissions right, make the change, then fire the security event, so no event is logged
	 * for a refused or failed change.
	 */
	public void deleteRoles(Set<String> names) throws RdmException {
		this.checkCanEditPermissions();
		this.securityUser.deleteRoles(names);

		this.fireSecurityModificationEvent("SEC_DELETE_ROLES", RdmUtil.asMap("Role", names));
	}

	/**
	 * The writability check runs first, so a read-only context reports read-only even for a user
	 * who may edit permissions.
	 */
	private void checkCanEditPermissions() throws RdmSecurityException {
		this.checkWritable();
		if (!this.canEditPermissions()) {
			throw new RdmSecurityException(this.messages.permissionsCannotEdit());
		}
	}

	public void createRole(String name) throws RdmException {
		this.checkCanEditPermissions();
		this.securityUser.createRole(name);

		this.fireSecurityModificationEvent("SEC_CREATE_ROLE", RdmUtil.asMap("Role", name));
	}

	public Collection<String> getAssignedRoles(CaseCapableString userName) {
		return this.securityUser.getAssignedRoles(userName);
	}

	public Collection<String> getUnassignedRoles(CaseCapableString userName) {
		return this.securityUser.getUnassignedRoles(userName);
	}

	public Collection<CaseCapableString> getAssignedUsers(String roleName) {
		return this.securityUser.getAssignedUsers(roleName);
	}

	public Collection<CaseCapableString> getUnassignedUsers(String roleName) {
		return this.securityUser.getUnassignedUsers(roleName);
	}

	public void assignToUserRoles(CaseCapableString userName, Set<String> roleNames) throws RdmException {
		this.checkCanEditPermissions();
		this.securityUser.assignToUserRoles(userName, roleNames);

		this.fireSecurityModificationEvent("SEC_ASSIGN_ROLES_TO_USER",
			RdmUtil.asMap("UserName", userName, "Role", roleNames));
	}

	public void unassignToUserRoles(CaseCapableString userName, Set<String> roleNames) throws RdmException {
		this.checkCanEditPermissions();
		this.securityUser.unassignFromUserRoles(userName, roleNames);

		this.fireSecurityModificationEvent("SEC_REMOVE_ROLES_FROM_USER",
			RdmUtil.asMap("UserName", userName, "Role", roleNames));
	}

	/**
	 * One security event per user, each naming the single role, e.g. three users give three
	 * SEC_ASSIGN_ROLES_TO_USER events.
	 */
	public void assignUsersToRole(String roleName, Set<CaseCapableString> users) throws RdmException {
		this.checkCanEditPermissions();
		this.securityUser.assignUsersToRole(roleName, users);

		for (CaseCapableString user : users) {
			this.fireSecurityModificationEvent("SEC_ASSIGN_ROLES_TO_USER",
				RdmUtil.asMap("UserName", user, "Role", roleName));
		}
	}

	public void unassignUsersFromRole(String roleName, Set<CaseCapableString> users) throws RdmException {
		this.checkCanEditPermissions();
		this.securityUser.unassignUsersFromRole(roleName, users);

		for (CaseCapableString user : users) {
			this.fireSecurityModificationEvent("SEC_REMOVE_ROLES_FROM_USER",
				RdmUtil.asMap("UserName", user, "Role", roleName));
		}
	}

	public void assignToEntityRoles(String entityName, Set<String> roleNames, RdmRoleType roleType)
			throws RdmSecurityException, RdmExecException {
		this.checkCanEditPermissions();
		this.securityUser.assignToEntityRoles(entityName, roleNames, roleType);

		this.fireSecurityModificationEvent("SEC_ASSIGN_ROLE_TO_ENTITY",
			RdmUtil.asMap("EntityName", entityName, "Role", roleNames, "RoleType", roleType));
	}

	/**
	 * canCreate wins over canDelete: when it is non-null, roles are attached with role type E and
	 * the create flag set, and canDelete and value are ignored. Likewise a non-null canDelete sets
	 * the delete flag. Only when both are null does value choose between assign and unassign with
	 * the given roleType. Each nested call repeats the permission check and fires its own event,
	 * and any RdmException comes out wrapped in a RuntimeException.
	 */
	public void assignEntitiesToRoles(Set<String> roles, Set<String> entities, RdmRoleType roleType, boolean value,
			Boolean canCreate, Boolean canDelete) throws RdmSecurityException {
		this.checkCanEditPermissions();
		try {
			if (canCreate != null) {
				for (String entity : entities) {
					this.assignToEntityRoles(entity, roles, RdmRoleType.E);

					for (String roleName : roles) {
						this.securityUser.setCreatePermission(entity, roleName, canCreate.booleanValue());
					}
				}
			} else if (canDelete != null) {
				for (String entity : entities) {
					this.assignToEntityRoles(entity, roles, RdmRoleType.E);

					for (String roleName : roles) {
						this.securityUser.setDeletePermission(entity, roleName, canDelete.booleanValue());
					}
				}
			} else {
				for (String entity : entities) {
					if (value) {
						this.assignToEntityRoles(entity, roles, roleType);
					} else {
						this.unassignFromEntityRoles(entity, roles, roleType);
					}
				}
			}
		} catch (RdmException e) {
			throw new RuntimeException(e);
		}
	}

	public void unassignFromEntityRoles(String entityName, Set<String> roleNames, RdmRoleType roleType)
			throws RdmException {
		this.checkCanEditPermissions();
		this.securityUser.unassignFromEntityRoles(entityName, roleNames, roleType);

		this.fireSecurityModificationEvent("SEC_REMOVE_ROLE_FROM_ENTITY",
			RdmUtil.asMap("EntityName", entityName, "Role", roleNames, "RoleType", roleType));
	}

	public void assignToEntityToRoleColumns(String entityName, String roleName, Set<String> newColumns,
			RdmRoleType roleType) throws RdmException {
		this.checkCanEditPermissions();
		this.securityUser.assignToEntityToRoleColumns(entityName, roleName, newColumns, roleType);

		this.fireSecurityModificationEvent("SEC_ASSIGN_ROLE_TO_COLUMN",
			RdmUtil.asMap("EntityName", entityName, "Role", roleName, "Columns", newColumns, "RoleType", roleType));
	}

	public void removeColumnsFromRole(String entityName, String roleName, Set<String> columnNames, RdmRoleType roleType)
			throws RdmException {
		this.checkCanEditPermissions();
		this.securityUser.removeColumnsFromRole(entityName, roleName, columnNames, roleType);

		this.fireSecurityModificationEvent("SEC_REMOVE_ROLE_FROM_COLUMN",
			RdmUtil
				.asMap("EntityName", entityName, "Role", roleName, "Columns", columnNames, "RoleType", roleType));
	}

	/**
	 * View rights are checked on the parent table only. Both table lookups are quiet, so a child
	 * table the user cannot see reaches the proxy as null.
	 */
	public Rdm1NRelationshipProxy getRelationship(String relationshipName) throws RdmException {
		Rdm1NRelationship reference = this.getManager().get1NRelationship(relationshipName);
		if (!this.securityUser.canViewEntity(reference.getParentTableName())) {
			throw new RdmSecurityException(this.messages.relationshipCannotViewReference(relationshipName));
		}

		return new Rdm1NRelationshipProxy(this.getTable(reference.getParentTableName(), false), this.getTable(
			reference.getChildTableName(), false), reference, this.getServerMessages());
	}

	/**
	 * A hierarchy is listed only if its root table is viewable; other tables in it are not
	 * checked.
	 */
	public List<RdmHierarchy> getHierarchies() {
		List<RdmHierarchy> hierarchies = new ArrayList<>();
		for (RdmHierarchy h : this.getManager().getHierarchies()) {
			if (this.securityUser.canViewEntity(h.getRootTable().getName())) {
				hierarchies.add(h);
			}
		}
		return hierarchies;
	}

	public RdmHierarchy getHierarchy(String name) {
		RdmHierarchy h = this.getManager().getHierarchy(name);
		if (h != null && this.securityUser.canViewEntity(h.getRootTable().getName())) {
			return h;
		}
		return null;
	}

	/**
	 * Every table the user may confirm, each added with no id set, as the default scope for
	 * confirming or rejecting.
	 */
	private RdmSetOfTablesIds createAllConfirmTables() {
		RdmSetOfTablesIds tableIds = new RdmSetOfTablesIds();

		for (RdmTable t : this.getManager().getTables()) {
			if (this.securityUser.canConfirmTable(t.getName())) {
				tableIds.add(t.getName(), null);
			}
		}

		return tableIds;
	}

	/**
	 * The general confirm right is checked first. An explicit table set is checked table by table
	 * and the first one the user may not confirm aborts the whole call. A null set means all
	 * confirmable tables. The manager runs the confirmation asynchronously, stamped with the
	 * current time and given the tag and runIfExtended.
	 */
	public RdmConfirmResult confirmRows(RdmServerRangeType rangeType, RdmSetOfTablesIds tableIds, String tagName,
			Boolean runIfExtended) throws RdmException {
		if (!this.canConfirm()) {
			throw new RdmSecurityException(this.messages.permissionsCannotConfirmAtAll());
		}

		RdmSetOfTablesIds localTableIds = tableIds;
		if (localTableIds != null) {
			for (String tableName : localTableIds.getTables()) {
				if (!this.securityUser.canConfirmTable(tableName)) {
					throw new RdmSecurityException(this.messages.tableCannotConfirm(tableName));
				}
			}
		} else {
			localTableIds = this.createAllConfirmTables();
		}

		IRdmOperationContext opContext = this.createOperationContext(rangeType, runIfExtended, tagName);

		return this.getManager().confirmRowsAsync(localTableIds, opContext,
			this.createTablesRowHistoryChangesProvider(), new Date(),
			this.createPublishSecurityFilterProvider());
	}

	/**
	 * Callback through which the manager gets per-table change providers while rows move between
	 * states; tables are resolved through this context's security user.
	 */
	private IRdmTablesRowHistoryChangesProvider createTablesRowHistoryChangesProvider() {
		return new IRdmTablesRowHistoryChangesProvider() {

			@Override
			public IRdmTableRowHistoryChangesProvider getChangesProvider(String tableName, Long hcn) {
				// A history lookup that fails with RdmSqlException yields null rather than an
				// exception.
				try {
					RdmTableProxy t =
						RdmOperationContext.this.createTable(RdmOperationContext.this.getManager().getTable(tableName));
					return t.getHistoryChangesProvider(hcn);
				} catch (RdmSqlException e) {
					return null;
				}
			}

			@Override
			public IRdmTableRowChangesProvider getChangesProvider(String tableName, IRdmTransaction tran) {
				RdmTableProxy t =
					RdmOperationContext.this.createTable(RdmOperationContext.this.getManager().getTable(tableName));
				return t.getChangesProvider(tran);
			}
		};
	}

	/**
	 * Same permission and scope rules as confirmRows. The MODIFY_TABLES_REJECT_ROWS event fires
	 * before the manager rejects, and carries the resolved table set.
	 */
	public RdmOperationsScheduler.RdmOperationResult rejectRows(RdmServerRangeType range, RdmSetOfTablesIds tableIds,
			Boolean runIfExtended) throws RdmException {
		if (!this.canConfirm()) {
			throw new RdmSecurityException(this.messages.permissionsCannotRejectAtAll());
		}

		RdmSetOfTablesIds localTableIds = tableIds;
		if (localTableIds != null) {
			for (String tableName : localTableIds.getTables()) {
				if (!this.canConfirm(tableName)) {
					throw new RdmSecurityException(this.messages.tableCannotConfirm(tableName));
				}
			}
		} else {
			localTableIds = this.createAllConfirmTables();
		}

		this.fireModificationEvent("MODIFY_TABLES_REJECT_ROWS",
			RdmUtil.asMap("EntityName", (Object) localTableIds.getTables()));

		IRdmOperationContext context = this.createOperationContext(range, runIfExtended, null);
		return this.getManager().rejectRows(localTableIds, context, this.createUserSecurityInfoProviders());
	}

	/**
	 * Method reference to createUserSecurityInfoProvider; the manager asks it for a provider per
	 * table name.
	 */
	private IRdmUserSecurityInfoProvidersProvider createUserSecurityInfoProviders() {
		return this::createUserSecurityInfoProvider;
	}

	public RdmTable.IRdmUserSecurityInfoProvider createUserSecurityInfoProvider(String tableName) {
		return this.new UserSecurityInfoProvider(tableName, this.usernameValuesProvider,
			this.startupContext.getProfileManager(), this.getServerMessages());
	}

	/**
	 * Per-table provider that works out the security filter and session another user would have on
	 * that table, independent of this context's security user.
	 */
	private class UserSecurityInfoProvider implements RdmTable.IRdmUserSecurityInfoProvider {

		private final String tableName;

		private final UsernameValuesProvider usernameValuesProvider;

		private final IRdmProfileManager profileManager;

		private final IRdmServerMessages<RdmMessageTO> serverMessages;

		UserSecurityInfoProvider(String tableName, UsernameValuesProvider usernameValuesProvider,
				IRdmProfileManager profileManager, IRdmServerMessages<RdmMessageTO> serverMessages) {
			this.tableName = tableName;
			this.usernameValuesProvider = usernameValuesProvider;
			this.profileManager = profileManager;
			this.serverMessages = serverMessages;
		}

		/**
		 * Builds both a table proxy and a fresh security user instance for the given username,
		 * then returns that user's column filter for the table together with the user's session.
		 */
		@Override
		public RdmTable.IRdmUserSecurityInfoProvider.RdmUserSecurityInfoProviderMessenger getInfo(
				CaseCapableString username) throws RdmException {
			RdmTableProxy table = RdmOperationContext.this.getTable(this.tableName, username);
			RdmSecurityUserInstance userInstance =
				RdmSecurityUserInstance.createUserInstance(username, RdmOperationContext.this.startupContext
					.getSecurityManager(), this.serverMessages, this.usernameValuesProvider, this.profileManager);
			return new RdmTable.IRdmUserSecurityInfoProvider.RdmUserSecurityInfoProviderMessenger(
				table.createSecurityFilter(false, userInstance), userInstance.getSession());
		}

	}

	/**
	 * Fires the description read event before asking the proxy, so the event is logged even if
	 * building the description throws.
	 */
	public RdmDataSetDescription getEntityDescription(RdmEntityBaseProxy<?> entityProxy) throws RdmException {
		this.fireReadEvent("READ_ENTITY_DESCRIPTION", RdmUtil.asMap("EntityName", (Object) entityProxy.getEntityName()));
		return entityProxy.getEntityDescription();
	}

	public RdmDataSetDescription getEntityDescription(String entityName) throws RdmException {
		RdmEntityBaseProxy<?> entityProxy = this.getEntityBase(entityName, true);

		return this.getEntityDescription(entityProxy);
	}

	/**
	 * Paging, ordering and filtering are done by RdmEntitiesFilterProcessor; a null filter means
	 * no orders, and the total before paging is written into totalCount.
	 */
	public Collection<RdmDataSetDescription> getEntityDescriptions(RdmEntityType type, int start, int size,
			RdmTableFilter filter, boolean useShowInAllEntitiesFlag, long[] totalCount) {
		RdmEntitiesFilterProcessor processor = new RdmEntitiesFilterProcessor(this, type, useShowInAllEntitiesFlag);
		return new ArrayList<>(processor.process(start, size, filter != null ? filter.getOrders() : null, filter,
			totalCount));
	}

	public Collection<RdmOperationsScheduler.RdmOperationHandler<?>> getLongOperations() {
		return this.getManager().getLongOperations(this.securityUser.getSession());
	}

	/**
	 * Tables of the system that the user cannot view are dropped quietly, without a read event.
	 */
	public List<RdmTableProxy> getTablesForSystem(String systemName) {
		List<RdmTableProxy> tables = new ArrayList<>();

		for (RdmTable t : this.getManager().getTablesForSystem(systemName)) {
			RdmTableProxy tp = this.createTable(t);
			if (tp != null) {
				tables.add(tp);
			}
		}

		return tables;
	}

	public RdmClientSettings.RdmClientSettingsSplit getClientSettings() {
		return this.getManager()
			.getSerializedClientSettings(this.securityUser.getSession());
	}

	/**
	 * In a read-only context the save is skipped without an error, unlike methods that call
	 * checkWritable.
	 */
	public void saveClientSettings(RdmClientSettings.RdmClientSettingsSplit serializedClientSettings) {
		if (this.isWritable()) {
			this.getManager().saveSerializedClientSettings(this.securityUser.getSession(),
				serializedClientSettings);
		}
	}

	/**
	 * Skipped without an error in a read-only context; reading attributes works in either mode.
	 */
	public void setUserAttribute(String key, String value) {
		if (this.isWritable()) {
			this.getManager().setUserAttribute(this.securityUser.getSession(), key, value);
		}
	}

	public String getUserAttribute(String key) {
		return this.getManager().getUserAttribute(this.securityUser.getSession(), key);
	}

	public RdmTableProxy getRelationshipParentTable(String relName) throws RdmException {
		Rdm1NRelationshipProxy relationship = this.getRelationship(relName);
		return relationship.getParentTable();
	}

	public RdmTableProxy getMnParentTable(String domainName) throws RdmException {
		return this.getMNRelationship(domainName).getParentTable();
	}

	/**
	 * As with 1:N relationships, only the parent table's view right is checked; the parent lookup
	 * then throws if that table is unknown.
	 */
	public RdmMNDomainProxy getMNRelationship(String domainName) throws RdmException {
		RdmMNDomain reference = this.getManager().getMNRelationship(domainName);
		if (!this.securityUser.canViewEntity(reference.getParentTableName())) {
			throw new RdmSecurityException(this.messages.relationshipCannotViewMnReferenceInDomain(domainName));
		}

		return new RdmMNDomainProxy(this.getTable(reference.getParentTableName()), reference);
	}

	/**
	 * Only views have affecting entities; tables and datasets give an empty list, and any other
	 * type ends in an RdmException.
	 */
	public List<RdmEntityProxy> getAffectingEntities(String entityName) throws RdmException {
		RdmEntityBaseProxy<?> proxy = this.getEntityBase(entityName, true);

		if (RdmEntityType.TABLE.equals(proxy.getEntityType()) || RdmEntityType.DATASET.equals(proxy.getEntityType())) {
			return new ArrayList<>();
		} else if (RdmEntityType.VIEW.equals(proxy.getEntityType())) {
			RdmViewProxy view = (RdmViewProxy) proxy;
			return view.getAffectingEntities();
		}

		throw new RdmException(this.messages.entityUnsupportedType());
	}

	/**
	 * Refused for read-only contexts; an unknown task name raises RdmExecException from getTask
	 * before anything is created.
	 */
	public RdmTaskInstanceProxy startProcess(String name, RdmTaskRunType type, Date atDate) throws RdmExecException,
			RdmSecurityException {
		this.checkWritable();

		RdmTask task = this.getTask(name);

		RdmTaskInstance taskInstance = task.createTask(name, type, this.securityUser.getSession(), atDate);
		return this.createTaskInstanceProxy(taskInstance);
	}

	/**
	 * Package-visible so other proxies in this package can apply the same read-only rule.
	 */
	void checkWritable() throws RdmSecurityException {
		if (this.securityUser.isReadOnly()) {
			throw new RdmSecurityException(this.messages.permissionsInstanceReadOnly());
		}
	}

	/**
	 * Task instance proxies get a filter provider that covers all visible columns, not only
	 * editable ones.
	 */
	private RdmTaskInstanceProxy createTaskInstanceProxy(RdmTaskInstance taskInstance) {
		return new RdmTaskInstanceProxy(taskInstance, this.createSecurityFilterProvider(false), this);
	}

	/**
	 * Security callbacks the manager uses while publishing. The filter is the table's publish
	 * row-restriction filter, null for tables the user cannot view; the permission methods ask the
	 * security user by table name. A checked RdmException is rethrown wrapped in RdmSqlException.
	 */
	public IRdmSecurityFilterProvider createPublishSecurityFilterProvider() {
		return new IRdmSecurityFilterProvider() {

			@Override
			public RdmSecurityFilter getSecurityFilter(RdmTable t) {
				RdmTableProxy tp = RdmOperationContext.this.createTable(t);
				if (tp == null) {
					return null;
				}

				try {
					return tp.createSecurityPublishRowRestrictionsFilter();
				} catch (RdmException e) {
					throw new RdmSqlException(e);
				}
			}

			@Override
			public boolean canDelete(RdmTable t) {
				return RdmOperationContext.this.securityUser.canDeleteRowTable(t.getName());
			}

			@Override
			public boolean canEdit(RdmTable t) {
				return RdmOperationContext.this.securityUser.canEditTable(t.getName());
			}

			@Override
			public boolean canConfirm(RdmTable t) {
				return RdmOperationContext.this.securityUser.canConfirmTable(t.getName());
			}

			@Override
			public boolean canReturnToEdit(RdmTable t) {
				return RdmOperationContext.this.securityUser.canReturnToEditTable(t.getName());
			}
		};
	}

	/**
	 * Same permission callbacks as the publish provider; only the filter differs, coming from the
	 * table proxy with editOnly choosing between edit-only and full viewing restrictions. Imports
	 * and row state changes pass true, exports and task proxies false.
	 */
	public IRdmSecurityFilterProvider createSecurityFilterProvider(boolean editOnly) {
		return new IRdmSecurityFilterProvider() {
			@Override
			public RdmSecurityFilter getSecurityFilter(RdmTable t) {
				RdmTableProxy tp = RdmOperationContext.this.createTable(t);
				if (tp == null) {
					return null;
				}

				try {
					return tp.createSecurityFilter(editOnly);
				} catch (RdmException e) {
					throw new RdmSqlException(e);
				}
			}

			@Override
			public boolean canDelete(RdmTable t) {
				return RdmOperationContext.this.securityUser.canDeleteRowTable(t.getName());
			}

			@Override
			public boolean canEdit(RdmTable t) {
				return RdmOperationContext.this.securityUser.canEditTable(t.getName());
			}

			@Override
			public boolean canConfirm(RdmTable t) {
				return RdmOperationContext.this.securityUser.canConfirmTable(t.getName());
			}

			@Override
			public boolean canReturnToEdit(RdmTable t) {
				return RdmOperationContext.this.securityUser.canReturnToEditTable(t.getName());
			}
		};
	}

	public RdmTaskInstanceProxy getTaskInstance(Long id) throws RdmExecException {
		RdmTaskInstance taskInstance =
			this.getTasksManager().getTaskInstance(id, this.securityUser.getSession(),
				this.getServerMessages());
		return this.createTaskInstanceProxy(taskInstance);
	}

	public RdmTaskProxy getTaskProxy(String name) throws RdmExecException {
		RdmTask task = this.getTask(name);
		return new RdmTaskProxy(task, this.securityUser, this);
	}

	private RdmTask getTask(String name) throws RdmExecException {
		RdmTask task = this.getTasksManager().getTask(name);
		if (task == null) {
			throw new RdmExecException(this.messages.taskUnknown(name));
		}
		return task;
	}

	/**
	 * Refused for read-only contexts; the task instance is looked up with this user's session
	 * before it is marked finished with the given error text.
	 */
	public void finishTask(Long taskId, String error) throws RdmExecException, RdmSecurityException {
		this.checkWritable();
		RdmTaskInstance taskInstance =
			this.getTasksManager().getTaskInstance(taskId, this.securityUser.getSession(),
				this.getServerMessages());
		taskInstance.finishTask(error);
	}

	public List<RdmTaskRunInfo> getTasksRuns(int offset, int count, long[] outCount, RdmTasksListFilter tasksFilter) {
		return this.getTasksManager().getTasksRuns(offset, count, outCount, tasksFilter);
	}

	public List<RdmTaskInfo> getTasks(int offset, int count, long[] outCount, RdmTasksListFilter taksFilter) {
		return this.getTasksManager().getTasks(offset, count, outCount, taksFilter);
	}

	/**
	 * Unlike the entity lookups, no security check is made here; only a missing system table
	 * raises an exception.
	 */
	public RdmSystemTableProxy getSystemTable(String systemName, String tableName) throws RdmException {

		RdmSystemTable systemTable = this.getManager().getSystemTable(systemName, tableName);
		if (systemTable == null) {
			throw new RdmException(this.messages.systemTableNotFoundInSystem(tableName, systemName));
		}
		return new RdmSystemTableProxy(systemTable, this);
	}

	/**
	 * Without a data manager the call returns before the writability check, so it is a no-op
	 * rather than an error.
	 */
	public void createAllHistoryTables(ISimpleServerMessageReporter messages) throws RdmException, SQLException {
		if (this.getManager() == null) {
			return;
		}

		this.checkWritable();
		this.getManager().createAllHistoryTables(this.securityUser.getSession(),
			this.startupContext.getEnvironment().getBootManager().getRevalidationManager(), messages, true);
	}

	/**
	 * As with createAllHistoryTables, a missing manager ends the call quietly before the
	 * writability check; the event fires only after the rows were moved.
	 */
	public void moveWorkflowExpiredRows() throws RdmException {
		if (this.getManager() == null) {
			return;
		}

		this.checkWritable();
		this.getManager().moveWorkflowExpiredRows(this.securityUser.getSession(),
			this.createTablesRowHistoryChangesProvider());

		this.fireModificationEvent("MODIFY_MOVE_WORKFLOW_EXPIRED_ROWS", null);
	}

	/**
	 * Walks the category tree from the manager's root following path, and collects proxies into a
	 * new list; an empty list means the path was not found or nothing matched.
	 */
	public List<RdmCategoryItemProxy> getCategoryItems(String[] path, String filterName) throws RdmException {
		List<RdmCategoryItemProxy> proxies = new ArrayList<>();
		this.getCategoryItems(this.getManager().getCategoriesRoot(), path, 0, filterName, proxies);
		return proxies;
	}

	/**
	 * With a null path only the root itself is returned. Otherwise each path element picks a named
	 * child that has its own category, and when pathIndex reaches path.length the children of the
	 * current category are filtered by name. Example: path ["A","B"] goes root, then A, then B,
	 * and at pathIndex 2 lists B's items matching filterName. An empty path lists the root
	 * category's items.
	 */
	private void getCategoryItems(RdmCategoryItem root, String[] path, int pathIndex, String filterName,
			List<RdmCategoryItemProxy> collector) throws RdmException {
		if (root == null) {
			return;
		}

		if (path == null) {
			RdmCategoryItemProxy ip = new RdmCategoryItemProxy();
			ip.init(root, this);
			collector.add(ip);
			return;
		}

		RdmCategory cCat = root.getCategory();
		if (cCat == null) {
			return; // path not found
		}

		List<RdmCategoryItem> children = cCat.getItems();
		if (children == null || children.size() == 0) {
			return; // path not found
		}

		if (pathIndex == path.length) { // end of current path
			this.setupCategoryItems(children, filterName, collector);
			return;
		}

		RdmCategoryItem i = this.findChildCategory(children, path[pathIndex]);
		if (i == null) {
			return; // path not found
		}

		// The pre-increment passes the next index down; the local value is not used after the
		// call.
		this.getCategoryItems(i, path, ++pathIndex, filterName, collector);
	}

	private RdmCategoryItem findChildCategory(List<RdmCategoryItem> items, String name) {
		for (RdmCategoryItem item : items) {
			// Only children with their own category can be stepped into, so a leaf item with a
			// matching name ends the walk as not found.
			if (name != null && name.equals(item.getName()) && item.getCategory() != null) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Items are kept when their name matches filterName through RdmUtil.like and the proxy's init
	 * accepts them; init returning false drops the item.
	 */
	private void setupCategoryItems(List<RdmCategoryItem> items, String filterName,
			List<RdmCategoryItemProxy> collector) throws RdmException {
		for (RdmCategoryItem item : items) {
			if (RdmUtil.like(item.getName(), filterName)) {
				RdmCategoryItemProxy proxy = new RdmCategoryItemProxy();
				if (proxy.init(item, this)) {
					collector.add(proxy);
				}
			}
		}
	}

	public boolean workflowUsed() {
		return this.getManager().workflowUsed();
	}

	public String[] getTags() {
		List<String> tags = this.getManager().getTags();
		return tags.toArray(new String[0]);
	}

	/**
	 * A null tags array becomes a null set for the manager. The export uses the full viewing
	 * filter, and the EXPORT_TAGS event fires after the export; the export type is only recorded
	 * in that event.
	 */
	public void exportByTags(String[] tags, String[] tableNames, Date historyPoint,
			RdmTagsExportHeader.RdmTagsExportType type, RdmStepCommunicationWriter os) {
		Set<String> setTags;
		if (tags != null) {
			setTags = new HashSet<>(Arrays.asList(tags));
		} else {
			setTags = null;
		}

		this.getManager().export(os, this.createSecurityFilterProvider(false),
			this.securityUser.getSession(), setTags, tableNames, historyPoint, this.eventBus);
		this.fireExportEvent(
			"EXPORT_TAGS",
			RdmUtil
				.asMap("Tags", tags, "EntityName", tableNames, "HistoryPoint", historyPoint, "TagsExportType", type));
	}

	/**
	 * All permission checks run before any data is read. With CONFIRM every table must be
	 * confirmable. For every table, each edited state requested needs its right: CHANGED needs
	 * edit, DELETED needs delete, NEW needs create, and any edit row restriction blocks the table.
	 * One failing table stops the whole import and returns the collected errors. Empty or null
	 * tableNames return an empty result before any event.
	 */
	public RdmTablesImportResult importDataMerge(Collection<String> tableNames, RdmStepCommunicationReader os,
			RdmEditedState[] mergeEditedStates, RdmMoveToEditActionType moveToEditActionType,
			RdmInfiniteDate businessDate, boolean incremental) throws RdmException {
		this.checkWritable();

		RdmTablesImportResult result = new RdmTablesImportResult();
		if (tableNames == null || tableNames.size() == 0) {
			return result;
		}

		this.fireModificationEvent("MODIFY_IMPORT_TABLES", null);

		boolean permissionError = false;
		if (RdmMoveToEditActionType.CONFIRM.equals(moveToEditActionType)) {
			this.fireModificationEvent("MODIFY_TABLES_CONFIRM_ROWS", null);

			for (String tn : tableNames) {
				if (!this.securityUser.canConfirmTable(tn)) {
					result.addTableImportResult(new RdmTablesImportResult.RdmTableImportResult(
						Collections.singletonList("Can't publish '" + tn + "'."), new ArrayList<String>(), tn));

					permissionError = true;
				}
			}
		}

		if (RdmMoveToEditActionType.MOVE_TO_CONFIRM.equals(moveToEditActionType)) {
			this.fireModificationEvent("MODIFY_MOVE_TO_CONFIRMATION", null);
		}

		for (String tn : tableNames) {
			boolean editPermission =
				RdmUtil.contains(mergeEditedStates, RdmEditedState.CHANGED, RdmEditedState.class)
					&& !this.securityUser.canEditTable(tn);

			boolean deletePermission =
				RdmUtil.contains(mergeEditedStates, RdmEditedState.DELETED, RdmEditedState.class)
					&& !this.securityUser.canDeleteRowTable(tn);

			boolean createPermission =
				RdmUtil.contains(mergeEditedStates, RdmEditedState.NEW, RdmEditedState.class)
					&& !this.securityUser.canCreateRowTable(tn);

			// Any non-empty set of edit row restrictions counts as an error, whatever the edited
			// states requested.
			boolean rowsRestrictions = !this.securityUser.getRowRestrictions(tn, false).isEmpty();

			// Example: states {CHANGED, NEW} on table T where the user can edit but not create
			// gives the errors "Can't import into 'T'." and "Can't create.".
			if (editPermission || deletePermission || createPermission || rowsRestrictions) {
				Collection<String> errors = new ArrayList<String>();
				errors.add("Can't import into '" + tn + "'.");
				if (editPermission) {
					errors.add("Can't edit.");
				}
				if (deletePermission) {
					errors.add("Can't delete.");
				}
				if (createPermission) {
					errors.add("Can't create.");
				}
				if (rowsRestrictions) {
					errors.add("There are edit sql row restrictions.");
				}

				result
					.addTableImportResult(new RdmTablesImportResult.RdmTableImportResult(errors, new ArrayList<String>(), tn));

				permissionError = true;
			}
		}

		if (permissionError) {
			return result;
		}

		// Only reached when every table passed; the manager writes per-table outcomes into the
		// same result object.
		return this.getManager()
			.importSyncData(os, tableNames.toArray(new String[0]),
				this.createSecurityFilterProvider(true), this.securityUser.getSession(), result,
				mergeEditedStates, moveToEditActionType, businessDate,
				this.createTablesRowHistoryChangesProvider(), incremental, this.getServerMessages(), this.eventBus);
	}

	/**
	 * The stream must start with a tags export header, which names the tables. Any exception from
	 * reading or importing replaces the result with a fresh one holding only the exception, so
	 * per-table denials collected earlier are dropped.
	 */
	public RdmTablesImportResult importData(RdmStepCommunicationReader os, Runnable finishHook) throws RdmException {
		this.checkWritable();
		this.fireModificationEvent("MODIFY_IMPORT_TABLES", null);

		RdmTablesImportResult result = new RdmTablesImportResult();
		try {
			RdmTagsExportHeader tagsExport = (RdmTagsExportHeader) os.readBean(new RdmTagsExportHeader());
			this.getManager().importData(os,
				this.getImportTables(tagsExport, result), this.createSecurityFilterProvider(true),
				this.securityUser.getSession(), finishHook, result, this.getServerMessages(), this.eventBus);
		} catch (Exception e) {
			result = new RdmTablesImportResult();
			result.setE(e);
		}

		return result;
	}

	/**
	 * The returned array has the same length and order as the header's table list; a table the
	 * user may not import leaves null at its index and adds an error entry to result.
	 */
	private RdmTagsExportHeader.RdmTagsExportTableDesc[]
			getImportTables(RdmTagsExportHeader tagsHeader, RdmTablesImportResult result) {
		List<RdmTagsExportHeader.RdmTagsExportTableDesc> tablesInImport = tagsHeader.getTables();

		RdmTagsExportHeader.RdmTagsExportTableDesc[] allowedTables =
			new RdmTagsExportHeader.RdmTagsExportTableDesc[tablesInImport.size()];

		for (int i = 0; i < tablesInImport.size(); i++) {
			RdmTagsExportHeader.RdmTagsExportTableDesc tn = tablesInImport.get(i);
			if (this.securityUser.canImportTable(tn.getName())) {
				allowedTables[i] = tn;
			} else {
				result.addTableImportResult(new RdmTablesImportResult.RdmTableImportResult(Collections
					.singletonList("Can't import table '" + tn.getName() + "'."), new ArrayList<String>(),
					tn.getName()));
			}
		}

		return allowedTables;
	}

	/**
	 * With a name, the entity must exist and be visible (it may be a dataset). With null, the
	 * union over visible tables and views is returned, deduplicated and in no set order.
	 */
	public String[] getWorkflowStateNames(String entityName) throws RdmException {
		if (entityName != null) {
			RdmEntityBaseProxy<?> entityBase = this.getEntityBase(entityName, true);
			return entityBase.getWorkflowStateNames();
		} else {
			Set<String> wfStates = new HashSet<>();

			for (RdmEntityProxy ent : this.getTablesAndViews()) {
				wfStates.addAll(Arrays.asList(ent.getWorkflowStateNames()));
			}
			return wfStates.toArray(new String[0]);
		}
	}

	/**
	 * Only table proxies have input names; views and datasets return an empty array. A null name
	 * gathers from all visible tables and views.
	 */
	public String[] getInputNames(String entityName) throws RdmException {
		if (entityName != null) {
			RdmEntityBaseProxy<?> entity = this.getEntityBase(entityName, true);
			if (entity instanceof RdmTableProxy) {
				return ((RdmTableProxy) entity).getInputNames();
			}
			return new String[0];
		} else {
			Set<String> inputNames = new HashSet<>();

			for (RdmEntityProxy ent : this.getTablesAndViews()) {
				inputNames.addAll(Arrays.asList(ent.getInputNames()));
			}
			return inputNames.toArray(new String[0]);
		}
	}

	/**
	 * Same pattern as getInputNames but for tags; the local set holds tag names despite its name.
	 */
	public String[] getTags(String entityName) throws RdmException {
		if (entityName != null) {
			RdmEntityBaseProxy<?> entity = this.getEntityBase(entityName, true);
			if (entity instanceof RdmTableProxy) {
				return ((RdmTableProxy) entity).getTags();
			}
			return new String[0];
		} else {
			Set<String> inputNames = new HashSet<>();

			for (RdmEntityProxy ent : this.getTablesAndViews()) {
				inputNames.addAll(Arrays.asList(ent.getTags()));
			}
			return inputNames.toArray(new String[0]);
		}
	}

	/**
	 * System names are deduplicated through a set, so an entity linked twice to one system lists
	 * it once.
	 */
	public String[] getSystems(String entityName) throws RdmException {
		if (entityName != null) {
			RdmEntityBaseProxy<?> entity = this.getEntityBase(entityName, true);
			Set<String> systems = new HashSet<>();
			for (RdmSystem s : entity.getSystems()) {
				systems.add(s.getName());
			}
			return systems.toArray(new String[0]);
		} else {
			Set<String> systems = new HashSet<>();
			for (RdmEntityProxy ent : this.getTablesAndViews()) {
				for (RdmSystem s : ent.getSystems()) {
					systems.add(s.getName());
				}
			}
			return systems.toArray(new String[0]);
		}
	}

	/**
	 * Each event carries the operation and a session description that reads the session at the
	 * time it is asked. Attributes are copied into the event data before it is posted.
	 */
	private void fireReadEvent(String operation, Map<String, Object> attributes) {
		RdmDataReadEvent event =
			new RdmDataReadEvent(this.username, operation, this.getSessionDescription(operation));

		event.getData().addAll(attributes);
		this.eventBus.fireEvent(event);
	}

	private void fireModificationEvent(String operation, Map<String, Object> attributes) {
		RdmDataModifiedEvent event =
			new RdmDataModifiedEvent(this.username, operation, this.getSessionDescription(operation));
		event.getData().addAll(attributes);
		this.eventBus.fireEvent(event);
	}

	/**
	 * Unlike the other event kinds, security events get no username argument; the user comes only
	 * from the session description.
	 */
	private void fireSecurityModificationEvent(String operation, Map<String, Object> attributes) {
		RdmSecurityEvent event = new RdmSecurityEvent(operation, this.getSessionDescription(operation));
		event.getData().addAll(attributes);
		this.eventBus.fireEvent(event);
	}

	private void fireExportEvent(String operation, Map<String, Object> attributes) {
		RdmDataExportedEvent event =
			new RdmDataExportedEvent(this.username, operation, this.getSessionDescription(operation));
		event.getData().addAll(attributes);
		this.eventBus.fireEvent(event);
	}

	public boolean hasAnyTableBusinessDates() {
		return this.getManager().hasAnyTableBusinessDates();
	}

	/**
	 * Cart access follows the general confirm right.
	 */
	public boolean hasCartAccess() {
		return this.securityUser.canConfirm();
	}

	/**
	 * EDIT, CONFIRMED, HISTORY and ALL_HISTORY are always offered; CART is added for users who may
	 * confirm, INPUTS for users who may work with inputs.
	 */
	public RdmRowSelectionInfo.RdmViewMode[] getAllowedModes() {
		List<RdmRowSelectionInfo.RdmViewMode> allowed =
			new ArrayList<RdmRowSelectionInfo.RdmViewMode>(Arrays.asList(new RdmRowSelectionInfo.RdmViewMode[] {
					RdmRowSelectionInfo.RdmViewMode.EDIT, RdmRowSelectionInfo.RdmViewMode.CONFIRMED,
					RdmRowSelectionInfo.RdmViewMode.HISTORY, RdmRowSelectionInfo.RdmViewMode.ALL_HISTORY }));

		if (this.hasCartAccess()) {
			allowed.add(RdmRowSelectionInfo.RdmViewMode.CART);
		}

		if (this.securityUser.canWorkWithInputs()) {
			allowed.add(RdmRowSelectionInfo.RdmViewMode.INPUTS);
		}

		return allowed.toArray(new RdmRowSelectionInfo.RdmViewMode[0]);
	}

	/**
	 * The modify event is fired through the entity proxy before the manager undoes the rows; ids,
	 * filter and selection define which rows the provider yields.
	 */
	public RdmOperationChangingTablesResult undo(RdmEntityProxy t, Collection<Long> ids, RdmTableFilter filter,
			Boolean runIfExtended, RdmRowSelectionInfo rsi) throws RdmException {
		this.checkWritable();
		RdmMultipleTablesOperation.IRdmMultipleTablesOperationIdsProvider idsProvider =
			t.createIdsProvider(ids, filter, rsi);
		t.fireModifyEvent("MODIFY_UNDO", RdmUtil.asMap("Filter", RdmTableFilter.asFilterInfo(filter)));
		return this.getManager().undo(idsProvider, this.securityUser.getSession(),
			runIfExtended);
	}

	public RdmOperationsScheduler.RdmOperationResult moveToConfirmation(RdmEntityProxy t, Collection<Long> ids,
			RdmTableFilter filter, Boolean runIfExtended, RdmRowSelectionInfo rsi) throws RdmException {
		this.checkWritable();
		RdmMultipleTablesOperation.IRdmMultipleTablesOperationIdsProvider idsProvider =
			t.createIdsProvider(ids, filter, rsi);
		t.fireModifyEvent("MODIFY_MOVE_TO_CONFIRMATION",
			RdmUtil.asMap("Filter", RdmTableFilter.asFilterInfo(filter)));

		return this.getManager().moveToWaitingForConfirm(idsProvider,
			this.securityUser.getSession(), this.createTablesRowHistoryChangesProvider(), runIfExtended);
	}

	/**
	 * Besides writability, the entity's return-to-edit right is required. The ids provider comes
	 * from the return-to-edit variant, and the manager receives the per-user providers and the
	 * edit-only filter provider.
	 */
	public RdmOperationsScheduler.RdmOperationResult returnToEdit(RdmEntityProxy t, Collection<Long> ids,
			RdmTableFilter filter, Boolean runIfExtended, RdmRowSelectionInfo rsi) throws RdmException {
		this.checkWritable();
		if (!this.securityUser.canReturnToEditTable(t.getEntityName())) {
			throw new RdmSecurityException(this.messages.entityCannotReturnToEditIn(t.getEntityName()));
		}

		RdmMultipleTablesOperation.IRdmMultipleTablesOperationIdsProvider idsProvider =
			t.createReturnToEditIdsProvider(ids, filter, rsi);
		t.fireModifyEvent("MODIFY_RETURN_TO_EDIT", RdmUtil.asMap("Filter", RdmTableFilter.asFilterInfo(filter)));

		return this.getManager().returnToEdit(idsProvider, this.securityUser.getSession(),
			runIfExtended, this.createUserSecurityInfoProviders(), this.createSecurityFilterProvider(true),
			this.eventBus);
	}

	public Collection<RdmHierarchyViewLink> getHierarchyViewLinks(String sourceTable, String hierarchy) {
		return this.getManager().getHierarchyViewLinks(sourceTable, hierarchy);
	}

	public RdmHierarchyViewLink getHierarchyViewLink(String linkId) {
		return this.getManager().getHierarchyViewLink(linkId);
	}

	public RdmHierarchyStructureNode getHierarchyStructureNode(String id) {
		return this.getManager().getHierarchyStructureNode(id);
	}

	public boolean isRowPermissionEditable() {
		if (this.getManager() == null) {
			// here we run inside test scenario only, so no db and RdmManager
			// exists
			// in such case we want permissions to be set to false to explicitly
			System.out.println("Test scenario only, RdmManager doesn't exist and permissions are set to false to explicitly");
			return false;
		}
		return this.getManager().isRowPermissionEditable();
	}

	public boolean canEditPermissions() {
		return this.securityUser.canEditPermissions();
	}

	public String getSystemForInputTable(String inputName) {
		RdmSystem system = this.getManager().getSystemForInputTable(inputName);
		return system != null ? system.getName() : null;
	}

	public RdmEntityProxy[] getInputsTables(Boolean importInput, Collection<String> inputs, Collection<String> systems) {
		Collection<RdmTable> tables =
			this.getManager().getInputsTables(importInput, inputs, systems,
				this.securityUser.getSession());
		return this.getTables(tables);
	}

	/**
	 * Keeps only viewable tables and fires READ_TABLES with their names, even when none remain.
	 */
	private RdmEntityProxy[] getTables(Collection<RdmTable> tables) {
		List<String> names = new ArrayList<String>();
		Collection<RdmEntityProxy> proxyTables = new ArrayList<RdmEntityProxy>();

		for (RdmTable t : tables) {
			if (this.securityUser.canViewEntity(t.getName())) {
				proxyTables.add(new RdmTableProxy(t, this.securityUser, this, this.getManager()));
				names.add(t.getName());
			}
		}

		this.fireReadEvent("READ_TABLES", RdmUtil.asMap("EntityName", (Object) names));

		return proxyTables.toArray(new RdmEntityProxy[0]);
	}

	public RdmCustomizationsModel getCustomizations() {
		return this.getManager().getCustomizations();
	}

	/**
	 * Looked up on every call rather than stored, so it reflects the startup context's current
	 * manager, which may be null.
	 */
	public RdmManager getManager() {
		return this.startupContext.getDataManager();
	}

	private RdmTasksManager getTasksManager() {
		return this.startupContext.getTasksManager();
	}

	public RdmRowSelectionInfo.RdmViewMode getDefaultViewMode() {
		return this.getManager().getDefaultViewMode();
	}

	public IRdmDataServiceConfig[] getCartDataServices() {
		return this.getManager().getDataServicesConfiguration().getServices();
	}

	/**
	 * Returns the first service whose name equals serviceName exactly; a null config or service
	 * list gives null.
	 */
	private IRdmDataServiceConfig findService(RdmDataServicesConfigBean config, String serviceName) {
		if (config == null) {
			return null;
		}

		IRdmDataServiceConfig[] services = config.getServices();
		if (services == null) {
			return null;
		}

		for (IRdmDataServiceConfig svc : services) {
			if (svc.getServiceName().equals(serviceName)) {
				return svc;
			}
		}

		return null;
	}

	/**
	 * Only SOAP services can run; an unknown name or other service type ends in
	 * IllegalStateException. The call covers the visible tables, uses the full viewing filter and
	 * the user's session.
	 */
	public RdmSoapOperationResult executeDataService(String serviceName, RdmServerRangeType range) {
		RdmDataServicesConfigBean bean = this.getManager().getDataServicesConfiguration();
		IRdmDataServiceConfig service = this.findService(bean, serviceName);
		if (service == null) {
			throw new IllegalStateException("Service '" + serviceName + "' was not found");
		}

		if (service instanceof RdmSoapServiceConfig) {
			List<String> ents = new ArrayList<>();
			for (RdmEntityProxy proxy : this.getTables()) {
				ents.add(proxy.getEntityName());
			}

			SoapConfig soapConfig = service.adapt(SoapConfig.class);
			AssertUtil.assertNotNull(soapConfig, "Unable to adapt configuration to SOAP config type");
			return this.getManager().executeSoapService(service.getServiceName(), range,
				soapConfig,
				this.createSecurityFilterProvider(false), ents, this.securityUser.getSession());
		}

		throw new IllegalStateException("Unknows service type, no applicable sender found");
	}

	/**
	 * Returns the label unchanged; the other arguments are not used.
	 */
	public String templateLoadLabel(@SuppressWarnings("unused") String label, @SuppressWarnings("unused") String entity,
			@SuppressWarnings("unused") Long id, @SuppressWarnings("unused") Long gid) {
		return label;
	}

	public Map<String, String> getTemplateReplacements() {
		return this.startupContext.getExpressionReplacements();
	}

	/**
	 * Only the map keys are used: each is preprocessed as a CSS reference through a shared
	 * context. That context reads referenced resources through the manager and starts from a copy
	 * of the template replacements. Results that come back null are skipped, so the output list
	 * can be shorter than the map.
	 */
	private List<String> preprocessCss(Map<String, String> cssFiles) {
		List<String> cssValues = new ArrayList<String>();
		if (cssFiles == null || cssFiles.isEmpty()) {
			return cssValues;
		}

		IReferencedDataReader reader = new IReferencedDataReader() {

			public long readReferenceLM(String reference) {
				return 0;
			}

			public StringBuilder readReference(String reference) throws IOException {
				StringBuilder sb = new StringBuilder();
				// An RdmSqlException caused by IOException is unwrapped and thrown as that
				// IOException; any other cause is wrapped in WrappingRuntimeException.
				try {
					sb.append(RdmOperationContext.this.getManager().readResource(reference));
				} catch (RdmSqlException e) {
					Throwable c = e.getCause();
					if (c instanceof IOException) {
						throw (IOException) c;
					}
					throw new WrappingRuntimeException(c);
				}
				return sb;
			}
		};

		Map<String, String> predefined = new HashMap<String, String>(this.getTemplateReplacements());

		try {
			DefaultCssPreprocessingContext context = new DefaultCssPreprocessingContext(reader, predefined);

			for (Map.Entry<String, String> entry : cssFiles.entrySet()) {
				CssPreprocessResult res = CssPreprocessor.process(entry.getKey(), context);
				if (res.getResult() != null) {
					cssValues.add(res.getResult().toString());
				}
			}
		} catch (PreprocessingException e) {
			throw new WrappingRuntimeException(e);
		}

		return cssValues;
	}

	public String[] loadConfigurationCss() {
		Map<String, String> css = this.getManager().getConfigurationCss();

		List<String> preprocessed = this.preprocessCss(css);

		return preprocessed.toArray(new String[0]);
	}

	/**
	 * Three tests in order: a set entity mapping must equal entity ignoring case; non-empty modes
	 * must include mode; roles must be empty or share a role ignoring case. Example: entity
	 * "Country", no modes, roles {"Editor"} applies for roles ["editor"] but not for ["viewer"].
	 */
	@SuppressWarnings("unused")
	private boolean templateApplies(TemplateModel model, String entity, String mode, Collection<String> roles) {
		TemplateModel.TemplateMappingsModel mappings = model.getMappings();

		String mEntity;
		mEntity = StringUtil.trimToNull(mappings.getEntity());
		if (mEntity != null && !mEntity.equalsIgnoreCase(entity)) {
			return false;
		}

		Set<String> tModes = mappings.getModes();
		if (!tModes.isEmpty()
			&& (mode == null || !this.hasCaseInsensitiveIntersection(tModes, Collections.singletonList(mode)))) {
			return false;
		}

		Set<String> tRoles = mappings.getRoles();
		if (tRoles.isEmpty() || this.hasCaseInsensitiveIntersection(tRoles, roles)) {
			return true;
		}

		return false;
	}

	/**
	 * A null on either side gives false. Only the right side goes into a case-insensitive set, so
	 * left entries are matched ignoring case.
	 */
	private boolean hasCaseInsensitiveIntersection(Set<String> left, Collection<String> right) {
		if (left == null || right == null) {
			return false;
		}

		CaseInsensitiveSet rightSet = new CaseInsensitiveSet();
		rightSet.addAll(right);

		for (String l : left) {
			if (rightSet.contains(l)) {
				return true;
			}
		}

		return false;
	}

	public boolean canUseImportMode() {
		return true;
	}

	/**
	 * The returned object reads sessionDescription each time it is asked, not once at creation.
	 * Before setIdentity it reports the provider's "internal" username and "internal" as remote
	 * address.
	 */
	public IEventSessionDescription getSessionDescription(final String operation) {
		return new IEventSessionDescription() {

			@Override
			@SuppressWarnings("synthetic-access")
			public String getUsername() {
				return RdmOperationContext.this.sessionDescription == null ?
					RdmOperationContext.this.usernameValuesProvider.createUsername("internal").toString() :
					RdmOperationContext.this.sessionDescription.getUsername().toString();
			}

			@Override
			@SuppressWarnings("synthetic-access")
			public String getRemoteAddress() {
				return RdmOperationContext.this.sessionDescription == null ? "internal" : RdmOperationContext.this.sessionDescription
					.getRemoteAddress();
			}

			public String getOperation() {
				return operation;
			}
		};
	}

	/**
	 * Null stays null, both for the array and for each element.
	 */
	public static String[] convertUsernames(CaseCapableString[] userNames) {
		if (userNames == null) {
			return null;
		}

		String[] userNamesTO = new String[userNames.length];
		for (int i = 0; i < userNames.length; i++) {
			userNamesTO[i] = convertUsername(userNames[i]);
		}
		return userNamesTO;
	}

	public static String convertUsername(CaseCapableString caseCapableString) {
		return caseCapableString == null ? null : caseCapableString.toString();
	}

	public IRdmCartProxy createCartProxy() {
		return new RdmCartProxy(this, this.getManager().getCart(), this.getSecurityUser());
	}

	/**
	 * True when every visible table omits the move to publish, and also when no table is visible.
	 */
	public boolean omitMoveToPublishAllTables() {
		for (RdmEntityProxy t : this.getTables()) {
			if (!t.omitMoveToPublish()) {
				return false;
			}
		}
		return true;
	}

	public RdmFilterSearchesProxy getConfiguredFilters(String tableName) {
		return new RdmFilterSearchesProxy(this.getManager().getConfiguredFilters(tableName), this);
	}

	public RdmDiagramsProxy getDiagrams() {
		return new RdmDiagramsProxy(this.getManager().getDiagrams(), this);
	}

	/**
	 * Skipped without an error for read-only contexts.
	 */
	public void saveDiagram(RdmDiagrams.RdmSavedDiagramBean diagramBean) {
		if (this.isWritable()) {
			this.getDiagrams().save(diagramBean);
		}
	}

	public Collection<MenuContributionModel> getSystemMenuContributions() {
		return this.getManager().getSystemMenuContributions(
			this.securityUser.isSystemUser(),
			this.securityUser.getUsername());
	}

	/**
	 * Chooses which refusal message addAllTables raises for a table that cannot be used.
	 */
	private enum ImportAction {
		CREATE_REPRESENTANTS,
		MERGE_REPRESENTANTS,
		DELETE_REPRESENTANTS,
		GROUP_INPUTS;
	}

	/**
	 * With explicit names, each table must exist, be viewable (getTable throws otherwise) and
	 * accept import for the selection's input mode, or the call fails with the message for the
	 * action. With null names, all visible tables are tried and those refusing import are skipped
	 * quietly. The default branch cannot pass control to the add, since every enum value throws.
	 */
	private Collection<RdmTable> addAllTables(Collection<String> tableNames, RdmRowSelectionInfo si,
			ImportAction action) throws RdmException {
		Collection<RdmTable> tables = new ArrayList<RdmTable>();
		if (tableNames != null) {
			for (String tableName : tableNames) {
				RdmTable table = this.getTable(tableName).canImport(si.isInputImport());
				if (table == null) {
					switch (action) {
						case CREATE_REPRESENTANTS:
							throw new RdmSecurityException(this.messages.tableCannotCreateRepresentantsFor(tableName));
						case MERGE_REPRESENTANTS:
							throw new RdmSecurityException(this.messages.tableCannotMergeRepresentantsFor(tableName));
						case DELETE_REPRESENTANTS:
							throw new RdmSecurityException(this.messages.tableCannotDeleteRepresentantsFor(tableName));
						case GROUP_INPUTS:
							throw new RdmSecurityException(this.messages.tableCannotGroupInputsFor(tableName));
						default:// do nothing
							break;
					}
				}
				tables.add(table);
			}
		} else {
			for (RdmEntityProxy tableProxy : this.getTables()) {
				RdmTable table = this.getTable(tableProxy.getEntityName()).canImport(si.isInputImport());
				if (table != null) {
					tables.add(table);
				}
			}
		}
		return tables;
	}

	/**
	 * The representant and input actions below resolve their tables through addAllTables and pass
	 * the edit-only filter provider and the user's session to the manager.
	 */
	public RdmOperationsScheduler.RdmOperationResult groupInputs(Collection<String> tableNames, RdmRowSelectionInfo si)
			throws RdmException {
		Collection<RdmTable> tables = this.addAllTables(tableNames, si, ImportAction.GROUP_INPUTS);
		return this.getManager()
			.groupInputs(tables, this.getSecurityUser().getSession(),
				this.createSecurityFilterProvider(true), si, false);
	}

	public RdmOperationChangingTablesResult createRepresentants(Collection<String> tableNames, RdmRowSelectionInfo si)
			throws RdmException {
		Collection<RdmTable> tables = this.addAllTables(tableNames, si, ImportAction.CREATE_REPRESENTANTS);
		return this.getManager().createRepresentants(tables,
			this.getSecurityUser().getSession(), this.createSecurityFilterProvider(true), si);
	}

	public RdmOperationsScheduler.RdmOperationResult deleteRepresentants(Collection<String> tableNames,
			RdmRowSelectionInfo si) throws RdmException {
		Collection<RdmTable> tables = this.addAllTables(tableNames, si, ImportAction.DELETE_REPRESENTANTS);

		return this.getManager().deleteRepresentants(tables,
			this.getSecurityUser().getSession(), this.createSecurityFilterProvider(true), si, true);
	}

	public RdmOperationsScheduler.RdmOperationResult mergeRepresentants(Collection<String> tableNames,
			RdmRowSelectionInfo si) throws RdmException {
		Collection<RdmTable> tables = this.addAllTables(tableNames, si, ImportAction.MERGE_REPRESENTANTS);

		return this.getManager().mergeRepresentants(tables,
			this.getSecurityUser().getSession(), this.createSecurityFilterProvider(true), si, true);
	}

	public IEventBus getEventBus() {
		return eventBus;
	}

	public IRdmServerMessages<RdmMessageTO> getServerMessages() {
		return this.messages;
	}

	public ServerMessageStorage getMessageStorage() {
		return this.startupContext.getMessageStorage();
	}

	public UsernameValuesProvider getUsernameValuesProvider() {
		return this.startupContext.getEnvironment().getUsernameValuesProvider();
	}

	public IRdmProfileManager getProfileManager() {
		return this.startupContext.getProfileManager();
	}

	public RdmSecurityManager getSecurityManager() {
		return this.startupContext.getSecurityManager();
	}

	public RdmBootManager getBootManager() {
		return this.startupContext.getEnvironment().getBootManager();
	}

	/**
	 * Returns a copy, so callers cannot change the startup context's message list.
	 */
	public Collection<IServerMessage> listMessages() {
		return new ArrayList<IServerMessage>(this.startupContext.getMessages());
	}
}
