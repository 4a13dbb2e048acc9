package com.garnolor.rdm.graphql.dto;

import com.garnolor.mdm.shared.sql.RdmSerializerType;
import com.garnolor.one.graphql.annotations.GraphQLDescription;
import com.garnolor.one.graphql.annotations.GraphQLField;
import com.garnolor.one.graphql.annotations.GraphQLNonNull;
import com.garnolor.one.graphql.annotations.GraphQLTypeName;
import com.garnolor.rdm.manager.data.RdmField;

/**
 * DTO object containing the data about field.
 */
@GraphQLTypeName("Field")
public class RdmGraphQLFieldDTO {
	/**
	 * Field wrapped by this DTO object.
	 */
	private final RdmField field;

	/**
	 * @param field
	 *            Field for which DTO was created for.
	 */
	RdmGraphQLFieldDTO(RdmField field) {
		// The constructor is package-private, so field DTOs are created only inside this package,
		// by the row DTO.
		this.field = field;
	}

	/**
	 * @return Name of the field.
	 */
	@GraphQLField("name")
	@GraphQLNonNull
	@GraphQLDescription("")
	public String getName() {
		return this.field.getName();
	}

	/**
	 * @return Value of the field.
	 */
	@GraphQLField("value")
	@GraphQLDescription("")
	public String getValue() {
		// The value is serialized as text. The field is nullable in the schema, so a null result
		// is allowed.
		return this.field.serializeValue(RdmSerializerType.TXT, null);
	}
}
