package com.garnolor.rdm.graphql.dto;

import com.garnolor.one.graphql.annotations.Argument;
import com.garnolor.one.graphql.annotations.GraphQLDescription;
import com.garnolor.one.graphql.annotations.GraphQLField;
import com.garnolor.one.graphql.annotations.GraphQLNonNull;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.data.RdmEntityType;
import com.garnolor.rdm.proxy.IRdmColumnProxy;
import com.garnolor.rdm.proxy.RdmEntityBaseProxy;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * DTO object containing the data about table, view or dataset.
 */
public class RdmGraphQLEntityDTO {

	/**
	 * Entity proxy for which DTO was created for.
	 */
	protected final RdmEntityBaseProxy<?> entityProxy;

	/**
	 * @param entityProxy
	 *            Entity proxy for which DTO object will be created.
	 */
	public RdmGraphQLEntityDTO(RdmEntityBaseProxy<?> entityProxy) {
		// Subclasses read this proxy directly to reach the context and entity description.
		this.entityProxy = entityProxy;
	}

	/**
	 * @return Name of the entity.
	 */
	@GraphQLField("name")
	@GraphQLNonNull
	@GraphQLDescription("")
	public String getName() {
		return this.entityProxy.getEntityName();
	}

	/**
	 * @return Label of the entity.
	 */
	@GraphQLField("label")
	@GraphQLNonNull
	@GraphQLDescription("")
	public String getLabel() {
		return this.entityProxy.getEntityLabel();
	}

	/**
	 * @return Description of the entity.
	 */
	@GraphQLField("descr")
	@GraphQLDescription("")
	public String getDescr() {
		return this.entityProxy.getDescription();
	}

	/**
	 * @return Entity type.
	 */
	@GraphQLField("entitytype")
	@GraphQLDescription("")
	public RdmEntityType getType() {
		return this.entityProxy.getEntityType();
	}

	/**
	 * @param columnName
	 *            Name of the column or null.
	 * @return All columns that are declared in entity proxy or specific column if name is not null.
	 * @throws RdmException
	 *             If something goes wrong.
	 */
	@GraphQLField("columns")
	@GraphQLNonNull
	@GraphQLDescription("")
	public List<RdmGraphQLColumnDTO> getColumns(@Argument("name") String columnName) throws RdmException {
		if (columnName != null) {
			// An unknown column name gives an empty list rather than null, which keeps the
			// non-null field valid.
			IRdmColumnProxy column = entityProxy.getColumn(columnName);
			return column == null ? Collections.emptyList() : Collections.singletonList(new RdmGraphQLColumnDTO(column));
		}

		List<IRdmColumnProxy> sortedColumns = entityProxy.getProxyColumns();
		// The sort runs in place on the list from getProxyColumns, so that list must support
		// modification.
		sortedColumns.sort(getColumnsComparator());
		return sortedColumns.stream().map(RdmGraphQLColumnDTO::new).collect(Collectors.toList());
	}

	/**
	 * @return Comparator by which all columns of entity will be sorted.
	 */
	public Comparator<IRdmColumnProxy> getColumnsComparator() {
		return (IRdmColumnProxy item1, IRdmColumnProxy item2) -> {
			// Each column is compared by its label, or by its name when it has no label, ignoring
			// case. For example, labels "alpha" and "Beta" sort alpha first. A column without a
			// label must have a non-null name.
			String key1 = item1.getLabel() != null ? item1.getLabel() : item1.getName();
			String key2 = item2.getLabel() != null ? item2.getLabel() : item2.getName();

			return key1.compareToIgnoreCase(key2);
		};
	}
}
