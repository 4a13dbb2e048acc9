package com.garnolor.rdm.graphql.dto;

import com.garnolor.one.graphql.annotations.GraphQLDescription;
import com.garnolor.one.graphql.annotations.GraphQLField;
import com.garnolor.one.graphql.annotations.GraphQLNonNull;
import com.garnolor.one.graphql.annotations.GraphQLTypeName;
import com.garnolor.rdm.manager.data.RdmSecurityException;
import com.garnolor.rdm.proxy.Rdm1NRelationshipProxy;

import java.util.Arrays;
import java.util.List;

/**
 * DTO object containing the data about relationship.
 */
@GraphQLTypeName("Relationship")
public class RdmGraphQLRelationshipDTO {

	/**
	 * Relationship proxy.
	 */
	private final Rdm1NRelationshipProxy relationship;

	/**
	 * @param relationship
	 *            Relationship proxy for which DTO will be created.
	 */
	public RdmGraphQLRelationshipDTO(Rdm1NRelationshipProxy relationship) {
		this.relationship = relationship;
	}

	/**
	 * @return name of relationship.
	 */
	@GraphQLField("name")
	@GraphQLNonNull
	@GraphQLDescription("")
	public String getName() {
		return this.relationship.getName();
	}

	/**
	 * @return label of relationship.
	 */
	@GraphQLField("label")
	@GraphQLNonNull
	@GraphQLDescription("")
	public String getLabel() {
		return this.relationship.getLabel();
	}

	/**
	 * @return name of parent's relationship table.
	 */
	@GraphQLField("parentTable")
	@GraphQLDescription("")
	public String getParentTableName() {
		// The parent table name is read directly, without the security check applied to the child
		// below.
		return this.relationship.getParentTableName();
	}

	/**
	 * @return names of parent's relationship columns.
	 */
	@GraphQLField("parentColumns")
	@GraphQLNonNull
	@GraphQLDescription("")
	public List<String> getParentColumnNames() {
		// Arrays.asList gives a fixed-size list view backed by the proxy's array.
		return Arrays.asList(this.relationship.getParentColumnNames());
	}

	/**
	 * @return name of child's relationship table.
	 */
	@GraphQLField("childTable")
	@GraphQLDescription("")
	public String getChildTableName() {
		// If access to the child table is denied, the nullable field resolves to null instead of
		// failing the whole query.
		try {
			return this.relationship.getChildTable().getEntityName();
		}
		catch (final RdmSecurityException e) {
			return null;
		}
	}

	/**
	 * @return names of child's relationship columns.
	 */
	@GraphQLField("childColumns")
	@GraphQLNonNull
	@GraphQLDescription("")
	public List<String> getChildColumnNames() {
		// Like the parent columns, this is a fixed-size view over the returned array.
		return Arrays.asList(this.relationship.getChildColumnNames());
	}
}
