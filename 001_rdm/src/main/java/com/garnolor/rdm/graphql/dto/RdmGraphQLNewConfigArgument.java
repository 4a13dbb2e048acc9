package com.garnolor.rdm.graphql.dto;

import com.garnolor.one.graphql.annotations.GraphQLDescription;
import com.garnolor.one.graphql.annotations.GraphQLField;
import com.garnolor.one.graphql.annotations.GraphQLNonNull;
import com.garnolor.one.graphql.annotations.GraphQLTypeName;

/**
 * DTO object containing the data about uploading artifact for deployment.
 */
@GraphQLTypeName("ConfigArgument")
public interface RdmGraphQLNewConfigArgument {

	/**
	 * @return name of outcome.
	 */
	@GraphQLField("name")
	@GraphQLNonNull
	@GraphQLDescription("")
	String getName();

	/**
	 * @return expected version of outcome.
	 */
	@GraphQLField("version")
	@GraphQLNonNull
	@GraphQLDescription("")
	Long getVersion();

	/**
	 * @return URL of artifact.
	 */
	@GraphQLField("url")
	@GraphQLNonNull
	@GraphQLDescription("")
	String getUrl();

	/**
	 * @return identification model of artifact.
	 */
	@GraphQLField("model")
	@GraphQLNonNull
	@GraphQLDescription("")
	String getModel();
}
