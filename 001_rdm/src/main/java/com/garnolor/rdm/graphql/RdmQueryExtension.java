package com.garnolor.rdm.graphql;

import com.garnolor.one.graphql.annotations.Argument;
import com.garnolor.one.graphql.annotations.GraphQLDescription;
import com.garnolor.one.graphql.annotations.GraphQLField;
import com.garnolor.one.graphql.annotations.GraphQLNonNull;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmRuntimeException;
import com.garnolor.rdm.graphql.dto.RdmGraphQLEntitiesDTO;
import com.garnolor.rdm.graphql.dto.RdmGraphQLRowDTO;
import com.garnolor.rdm.manager.RdmEnvironment;
import com.garnolor.rdm.manager.data.RdmEntityType;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.startup.RdmStartupState;
import com.garnolor.rdm.proxy.RdmEntityBaseProxy;
import com.garnolor.rdm.proxy.RdmOperationContext;
import com.garnolor.rdm.proxy.RdmResultSetProxy;

import graphql.schema.DataFetchingEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Extension for GraphQL QueryResolver.
 */
public class RdmQueryExtension {

	// queries:
	/**
	 * Query for startup state.
	 */
	private static final String GET_STATE = "getState";
	/**
	 * Query for entities metadata.
	 */
	private static final String GET_ENTITIES = "getEntities";
	/**
	 * Query for entity data.
	 */
	private static final String GET_ENTITY_DATA = "listEntityData";
	/**
	 * Query for entity row count.
	 */
	private static final String GET_ROW_COUNT = "getRowCount";

	/**
	 * Default count of returned records for getEntityData query.
	 */
	private static final Integer defaultPreviewSize = 50;
	/**
	 * Max count of returned records for getEntityData query.
	 */
	private static final Integer maxPreviewSize = 1000;
	/**
	 * Environment of a running RDM.
	 */
	private final RdmEnvironment rdmEnvironment;

	/**
	 * @param environment
	 *            - Environment of a running RDM.
	 */
    public RdmQueryExtension(RdmEnvironment environment) {
		this.rdmEnvironment = environment;
	}

	/**
	 * @param environment
	 *            Data fetching env of a GraphQL API.
	 * @return State of a running RDM.
	 */
	@GraphQLField(GET_STATE)
	@GraphQLNonNull
	@GraphQLDescription("")
	public RdmStartupState getState(DataFetchingEnvironment environment) {
		// Without a boot manager the state is reported as FAILURE instead of failing the query.
		if (this.rdmEnvironment.getBootManager() == null) {
			return RdmStartupState.FAILURE;
		}

		final RdmStartupState systemState = this.rdmEnvironment.getBootManager().getSystemState();
		// Application state is read only once the system state is SUCCESS. Any other system state
		// is returned unchanged, so a system-level failure outranks the application state.
		return RdmStartupState.SUCCESS == systemState ? this.rdmEnvironment.getBootManager().getApplicationState() : systemState;
	}

	/**
	 * @param environment
	 *            Data fetching env of a GraphQL API.
	 * @return Entities of a running RDM.
	 */
	@GraphQLField(GET_ENTITIES)
	@GraphQLNonNull
	@GraphQLDescription("")
	public RdmGraphQLEntitiesDTO getEntities(DataFetchingEnvironment environment) {
		// The DTO resolves tables, views and datasets lazily through this context. If the context
		// is null, each of those fields resolves to an empty list.
		RdmDataFetchingContext context = environment.getContext();
		RdmOperationContext opContext = context.getOperationContext();
		return new RdmGraphQLEntitiesDTO(opContext);
	}

	/**
	 * @param tableName
	 *            Name of the entity for which data should be fetched.
	 * @param previewSize
	 *            Count of returned records.
	 * @param entityType
	 *            Type of returned entity. Optional.
	 * @param environment
	 *            Data fetching env of a GraphQL API.
	 * @return List of data of the given entity.
	 */
	@GraphQLField(GET_ENTITY_DATA)
	@GraphQLDescription("")
	public List<RdmGraphQLRowDTO> getEntityData(@Argument("name") @GraphQLNonNull String tableName, @Argument("size") Integer previewSize,
			@Argument("entitytype") RdmEntityType entityType, DataFetchingEnvironment environment) {
		try {
			RdmDataFetchingContext context = environment.getContext();

			RdmOperationContext operationContext = context.getOperationContext();
			// With no operation context the query returns an empty list, not null.
			if (operationContext != null) {
				RdmEntityBaseProxy<?> entity = getEntityInternal(tableName, entityType, operationContext);
				return getEntityData(previewSize, entity);
			}
		}
		catch (RdmException e) {
			// The checked RdmException is rethrown unchecked and carries only its i18n message.
			throw new RdmRuntimeException(e.getI18nMessage());
		}
		return Collections.emptyList();
	}

	/**
	 * @param tableName
	 *            Name of the entity for which row count should be fetched.
	 * @param entityType
	 *            Type of returned entity. Optional.
	 * @param environment
	 *            Data fetching env of a GraphQL API.
	 * @return Row count for the given entity.
	 */
	@GraphQLField(GET_ROW_COUNT)
	@GraphQLDescription("")
	public Long getRowCount(@Argument("name") @GraphQLNonNull String tableName, @Argument("entitytype") RdmEntityType entityType, DataFetchingEnvironment environment) {
		try {
			RdmDataFetchingContext context = environment.getContext();

			RdmOperationContext operationContext = context.getOperationContext();
			if (operationContext != null) {
				RdmEntityBaseProxy<?> entity = getEntityInternal(tableName, entityType, operationContext);
				return getRowCount(entity);
			}
		}
		catch (RdmException e) {
			throw new RdmRuntimeException(e.getI18nMessage());
		}

		// Null is returned when there is no operation context or no entity with that name exists.
		return null;
	}

	/**
	 * @param entityName
	 *            Name of the entity.
	 * @param entityType
	 *            Type of the entity.
	 * @param context
	 *            Operation context.
	 * @return Entity proxy from operation context.
	 * @throws RdmException
	 *             If something went wrong.
	 */
	private RdmEntityBaseProxy<?> getEntityInternal(String entityName, RdmEntityType entityType, RdmOperationContext context) throws RdmException {
		RdmEntityBaseProxy<?> entity = null;
		// A given type narrows the lookup to that kind of entity, and an enum value not handled
		// below leaves the result null. Without a type, any entity base with the name may match.
		if (entityType != null) {
			switch (entityType) {
				case TABLE: {
					entity = context.getTable(entityName, false);
					break;
				}
				case VIEW: {
					entity = context.getView(entityName, false);
					break;
				}
				case DATASET: {
					entity = context.getDataSet(entityName, false);
					break;
				}
				default:
					break;
			}
		}
		else {
			entity = context.getEntityBase(entityName, false);
		}

		return entity;
	}

	/**
	 * @param entity
	 *            Entity for row count.
	 * @return Row count for the given entity.
	 * @throws RdmException
	 *             If something went wrong.
	 */
	private Long getRowCount(RdmEntityBaseProxy<?> entity) throws RdmException {
		if (entity == null) {
			return null;
		}

		RdmTableFilter filter = entity.createFilter();
		// Only confirmed rows are counted, read-only, using a new filter created by the entity
		// itself.
		return entity.countRows(RdmRowSelectionInfo.readOnlyConfirmedSI(), filter, null);
	}

	/**
	 * @param previewSize
	 *            Count of returned records.
	 * @param entity
	 *            Entity for which records will be fetched.
	 * @return Fetched records.
	 * @throws RdmException
	 *             If something goes wrong.
	 */
	private List<RdmGraphQLRowDTO> getEntityData(Integer previewSize, RdmEntityBaseProxy<?> entity) throws RdmException {
		if (entity == null) {
			// A missing entity yields null here, not an empty list, and the public query passes
			// that null on.
			return null;
		}

		RdmTableFilter filter = entity.createFilter();
		// Reads at most getPreviewSize(previewSize) rows from the start of the result.
		RdmResultSetProxy rows = entity.findRows(0, getPreviewSize(previewSize), filter, RdmRowSelectionInfo.readOnlyConfirmedSI(), null, null);
		return rows.getRows().stream().map(RdmGraphQLRowDTO::new).collect(Collectors.toList());
	}

	/**
	 * @param previewSize
	 *            Preview size to check.
	 * @return Valid preview size.
	 */
	private Integer getPreviewSize(Integer previewSize) {
		// Null gives 50. A value from 0 to 999 is used as is, and 1000 or more gives 1000. A
		// negative value also gives 1000, not the default, so for example -5 becomes 1000.
		return previewSize == null ? defaultPreviewSize : (previewSize >= 0 && maxPreviewSize > previewSize ? previewSize : maxPreviewSize);
	}
}
