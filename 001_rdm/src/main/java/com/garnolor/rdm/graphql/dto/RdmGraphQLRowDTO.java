package com.garnolor.rdm.graphql.dto;

import com.garnolor.one.graphql.annotations.Argument;
import com.garnolor.one.graphql.annotations.GraphQLDescription;
import com.garnolor.one.graphql.annotations.GraphQLField;
import com.garnolor.one.graphql.annotations.GraphQLNonNull;
import com.garnolor.one.graphql.annotations.GraphQLTypeName;
import com.garnolor.rdm.manager.data.RdmField;
import com.garnolor.rdm.proxy.IRdmRowProxy;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * DTO object containing the data about row.
 */
@GraphQLTypeName("Row")
public class RdmGraphQLRowDTO {
	/**
	 * Row wrapped by this DTO object.
	 */
	private final IRdmRowProxy rowProxy;

	/**
	 * @param rowProxy
	 *            Row for which DTO was created for.
	 */
	public RdmGraphQLRowDTO(IRdmRowProxy rowProxy) {
		this.rowProxy = rowProxy;
	}

	/**
	 * @return All fields of the row.
	 */
	@GraphQLField("fields")
	@GraphQLNonNull
	@GraphQLDescription("")
	public List<RdmGraphQLFieldDTO> getFields() {
		// getAllFields() is used only when getFields() returns null. If both are null, the result
		// is an empty list.
		List<RdmField> fields = this.rowProxy.getFields() != null ? this.rowProxy.getFields() : this.rowProxy.getAllFields();
		return fields == null ? Collections.emptyList() : fields.stream().map(RdmGraphQLFieldDTO::new).collect(Collectors.toList());
	}

	/**
	 * @param fieldName
	 *            Name of the field
	 * @return DTO object of the field.
	 */
	@GraphQLField("field")
	@GraphQLDescription("")
	public RdmGraphQLFieldDTO getField(@Argument("name") @GraphQLNonNull String fieldName) {
		// A missing field resolves to null, which the nullable field allows.
		RdmField field = this.rowProxy.getField(fieldName);
		return field == null ? null : new RdmGraphQLFieldDTO(field);
	}
}
