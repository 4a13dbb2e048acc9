package com.garnolor.rdm.graphql.dto;

import com.garnolor.one.graphql.annotations.GraphQLDescription;
import com.garnolor.one.graphql.annotations.GraphQLField;
import com.garnolor.one.graphql.annotations.GraphQLNonNull;
import com.garnolor.one.graphql.annotations.GraphQLTypeName;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.proxy.IRdmColumnProxy;

/**
 * DTO object containing the data about column.
 */
@GraphQLTypeName("Column")
public class RdmGraphQLColumnDTO {

	/**
	 * Column proxy.
	 */
	private final IRdmColumnProxy column;

	/**
	 * @param column
	 *            Column proxy for which DTO object will be created.
	 */
	public RdmGraphQLColumnDTO(IRdmColumnProxy column) {
		// The proxy is held by reference, and every getter reads from it when the field is
		// resolved.
		this.column = column;
	}

	/**
	 * @return Column name.
	 */
	@GraphQLField("name")
	@GraphQLNonNull
	@GraphQLDescription("")
	public String getName() {
		return this.column.getName();
	}

	/**
	 * @return Column label.
	 */
	@GraphQLField("label")
	@GraphQLNonNull
	@GraphQLDescription("")
	public String getLabel() {
		// The schema declares the label non-null, and the value comes straight from the proxy.
		return this.column.getLabel();
	}

	/**
	 * @return Data type.
	 */
	@GraphQLField("datatype")
	@GraphQLNonNull
	@GraphQLDescription("")
	public RdmColumnType getType() {
		return this.column.getType();
	}

}
