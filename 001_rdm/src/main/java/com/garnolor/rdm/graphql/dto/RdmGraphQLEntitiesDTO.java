package com.garnolor.rdm.graphql.dto;

import com.garnolor.one.graphql.annotations.Argument;
import com.garnolor.one.graphql.annotations.GraphQLDescription;
import com.garnolor.one.graphql.annotations.GraphQLField;
import com.garnolor.one.graphql.annotations.GraphQLTypeName;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.data.RdmEntityType;
import com.garnolor.rdm.proxy.RdmDataSetProxy;
import com.garnolor.rdm.proxy.RdmEntityProxy;
import com.garnolor.rdm.proxy.RdmOperationContext;
import com.garnolor.rdm.proxy.RdmTableProxy;
import com.garnolor.rdm.proxy.RdmViewProxy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * DTO object containing the data about entities of this running RDM.
 */
@GraphQLTypeName("Entities")
public class RdmGraphQLEntitiesDTO {

	/**
	 * Operation context.
	 */
	private final RdmOperationContext context;

	/**
	 * @param operationContext
	 *            Operation context. Used to get actual entities declared in this running RDM.
	 */
	public RdmGraphQLEntitiesDTO(RdmOperationContext operationContext) {
		// The context may be null, and then every list field below resolves to an empty list.
		this.context = operationContext;
	}

	/**
	 * @param name
	 *            Name of the table or null.
	 * @return All tables that are declared in this running RDM or specific table if name is not null.
	 * @throws RdmException
	 *             If something goes wrong.
	 */
	@GraphQLField(value = "tables")
	@GraphQLDescription("")
	public List<RdmGraphQLTableDTO> getTables(@Argument("name") String name) throws RdmException {
		if (context == null) {
			return Collections.emptyList();
		}

		// With a name, the list holds at most one element. An unknown name gives an empty list
		// rather than null or an error.
		if (name != null) {
			RdmTableProxy table = context.getTable(name, false);
			return table == null ? Collections.emptyList() : Collections.singletonList(new RdmGraphQLTableDTO(table));
		}

		// Without a name, all tables are returned in the order the context returns them.
		RdmEntityProxy[] tables = context.getTables();
		return Arrays.stream(tables).map(RdmGraphQLTableDTO::new).collect(Collectors.toList());
	}

	/**
	 * @param name
	 *            Name of the view or null.
	 * @return All views that are declared in this running RDM or specific view if name is not null.
	 * @throws RdmException
	 *             If something goes wrong.
	 */
	@GraphQLField("views")
	@GraphQLDescription("")
	public List<RdmGraphQLViewDTO> getViews(@Argument("name") String name) throws RdmException {
		if (context == null) {
			return Collections.emptyList();
		}

		if (name != null) {
			// The view is looked up the same way as a table, and a missing view gives an empty
			// list.
			RdmViewProxy view = context.getView(name, false);
			return view == null ? Collections.emptyList() : Collections.singletonList(new RdmGraphQLViewDTO(view));
		}

		RdmEntityProxy[] views = context.getViews();
		return Arrays.stream(views).map(RdmGraphQLViewDTO::new).collect(Collectors.toList());
	}

	/**
	 * @param name
	 *            Name of the dataset or null.
	 * @return All datasets that are declared in this running RDM or specific dataset if name is not null.
	 * @throws RdmException
	 *             If something goes wrong.
	 */
	@GraphQLField("datasets")
	@GraphQLDescription("")
	public List<RdmGraphQLDatasetDTO> getDatasets(@Argument("name") String name) throws RdmException {
		if (context == null) {
			return Collections.emptyList();
		}

		if (name != null) {
			RdmDataSetProxy dataset = context.getDataSet(name, false);
			return dataset == null ? Collections.emptyList() : Collections.singletonList(new RdmGraphQLDatasetDTO(dataset));
		}

		// Unlike tables and views, the full dataset list is requested with an explicit DATASET
		// type filter.
		RdmDataSetProxy[] datasets = context.getDataSets(RdmEntityType.DATASET, false);
		return Arrays.stream(datasets).map(RdmGraphQLDatasetDTO::new).collect(Collectors.toList());
	}
}
