package com.garnolor.rdm.graphql.dto;

import com.garnolor.one.graphql.annotations.GraphQLDescription;
import com.garnolor.one.graphql.annotations.GraphQLField;
import com.garnolor.one.graphql.annotations.GraphQLNonNull;
import com.garnolor.one.graphql.annotations.GraphQLTypeName;
import com.garnolor.rdm.proxy.RdmEntityBaseProxy;

/**
 * DTO object containing the data about dataset.
 */
@GraphQLTypeName("Dataset")
public class RdmGraphQLDatasetDTO extends RdmGraphQLEntityDTO {

    /**
     * @param entityProxy
     *            Dataset proxy for which DTO object will be created.
     */
    public RdmGraphQLDatasetDTO(RdmEntityBaseProxy<?> entityProxy) {
        // Name, label, columns and type are inherited from the entity DTO.
        super(entityProxy);
    }

    /**
     * @return SQL query of this dataset; always an empty string.
     */
    @GraphQLField("sqlQuery")
    @GraphQLNonNull
    @GraphQLDescription("")
    public String getSQLQuery() {
        // This value is always empty. Because the field is non-null in the schema, an empty string
        // is returned rather than null.
        return "";
    }
}
