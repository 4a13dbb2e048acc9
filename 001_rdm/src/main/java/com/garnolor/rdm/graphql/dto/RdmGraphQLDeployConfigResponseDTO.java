package com.garnolor.rdm.graphql.dto;

import com.garnolor.one.graphql.annotations.GraphQLDescription;
import com.garnolor.one.graphql.annotations.GraphQLField;
import com.garnolor.one.graphql.annotations.GraphQLNonNull;
import com.garnolor.one.graphql.annotations.GraphQLTypeName;

/**
 * DTO object containing the result of artifact deployment.
 */
@GraphQLTypeName("ConfigResponse")
public class RdmGraphQLDeployConfigResponseDTO {

	/**
	 * Result of deployment.
	 */
	private boolean success;

	/**
	 * @param success
	 *            Result of deployment.
	 */
	public RdmGraphQLDeployConfigResponseDTO(boolean success) {
		// Only the outcome flag is carried, with no message or detail about the deployment.
		this.success = success;
	}

	/**
	 * @return {@code true} if deployment was successful, {@code false} otherwise.
	 */
	@GraphQLField("success")
	@GraphQLNonNull
	@GraphQLDescription("")
	public boolean isSuccess() {
		// The field is non-null, so false is the only way to signal a failed deployment.
		return this.success;
	}
}
