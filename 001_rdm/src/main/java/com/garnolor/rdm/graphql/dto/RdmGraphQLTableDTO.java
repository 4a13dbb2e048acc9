/*
 * Exposes a table entity to GraphQL, adding lists of relationships and unique keys to the fields
 * inherited from the entity DTO. Both methods fetch the entity's description from the proxy's own
 * operation context and cast it to a table description. They therefore require the wrapped proxy
 * to describe a table, or the cast throws ClassCastException. Relationships are gathered by one
 * runner that is applied to the parent relationships and then to the child relationships, filling
 * one shared list.
 */
package com.garnolor.rdm.graphql.dto;

import com.garnolor.one.graphql.annotations.GraphQLDescription;
import com.garnolor.one.graphql.annotations.GraphQLField;
import com.garnolor.one.graphql.annotations.GraphQLNonNull;
import com.garnolor.one.graphql.annotations.GraphQLTypeName;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.data.relationships.Rdm1NRelationships;
import com.garnolor.rdm.proxy.Rdm1NRelationshipProxy;
import com.garnolor.rdm.proxy.RdmDataSetDescription;
import com.garnolor.rdm.proxy.RdmEntityBaseProxy;
import com.garnolor.rdm.proxy.RdmOperationContext;
import com.garnolor.rdm.proxy.RdmTableDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * DTO object containing the data about table.
 */
@GraphQLTypeName("Table")
public class RdmGraphQLTableDTO extends RdmGraphQLEntityDTO {

    /**
     * @param entityProxy Table proxy for which DTO object will be created.
     */
    public RdmGraphQLTableDTO(RdmEntityBaseProxy<?> entityProxy) {
        super(entityProxy);
    }

    /**
     * @return All relationships of the table.
     * @throws RdmException If something goes wrong.
     */
    @GraphQLField("relationships")
    @GraphQLNonNull
    @GraphQLDescription("")
    public List<RdmGraphQLRelationshipDTO> getRelationships() throws RdmException {
        RdmOperationContext context = this.entityProxy.getContext();
        List<RdmGraphQLRelationshipDTO> relationshipDTOs = new ArrayList<>();
        RdmDataSetDescription entityDescription = context.getEntityDescription(this.entityProxy);
        RdmTableDescription tableDescription = (RdmTableDescription) entityDescription;

        // The runner looks up each relationship's proxy by name and appends it to the shared list,
        // so the list's order follows the order in which the runs visit relationships.
        Rdm1NRelationships.IRdm1NRelationshipsRunner relationshipsRunner = (rel) -> {
            try {
                Rdm1NRelationshipProxy rel1nProxy = context.getRelationship(rel.getName());
                // A relationship is listed only when both its parent and child tables are
                // viewable; hiding either end drops it without an error.
                if (rel1nProxy.canViewParentTable() && rel1nProxy.canViewChildTable()) {
                    RdmGraphQLRelationshipDTO rel1n = new RdmGraphQLRelationshipDTO(rel1nProxy);
                    relationshipDTOs.add(rel1n);
                }
            } catch (RdmException ignored) {
                // relationships that cannot be loaded are skipped
            }
            return null;
        };

        // Parent relationships run first, then child ones, and both append to the same list that
        // is returned.
        tableDescription.getParentRelationships().runForAll(relationshipsRunner);
        tableDescription.getChildRelationships().runForAll(relationshipsRunner);
        return relationshipDTOs;
    }

    /**
     * @return All unique keys of the table.
     * @throws RdmException If something goes wrong.
     */
    @GraphQLField("uniqueKeys")
    @GraphQLNonNull
    @GraphQLDescription("")
    public List<RdmGraphQLUniqueKeyDTO> getUniqueKeys() throws RdmException {
        RdmOperationContext context = this.entityProxy.getContext();
        RdmDataSetDescription entityDescription = context.getEntityDescription(this.entityProxy);
        RdmTableDescription tableDescription = (RdmTableDescription) entityDescription;
        // Each key in the table description becomes one DTO, kept in the order getKeys returns.
        return tableDescription.getKeys().stream().map(RdmGraphQLUniqueKeyDTO::new).collect(Collectors.toList());
    }
}
