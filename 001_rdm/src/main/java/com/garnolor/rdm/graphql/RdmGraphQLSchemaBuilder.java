/*
 * Builds the single GraphQL schema for the RDM API and caches it in a static field. On the first
 * call, RdmQueryExtension extends the generator's query root and RdmMutationExtension extends its
 * mutation root. The DTO object types, the config input type and three enums are then registered
 * before the schema is generated. A failed build is logged under BUILD_FAILED_EVENT_ID and yields
 * null, which RdmGraphQLHandler checks before each request.
 */
package com.garnolor.rdm.graphql;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.one.graphql.SchemaGenerator;
import com.garnolor.one.graphql.TypeReference;
import com.garnolor.one.graphql.TypeRegistry;
import com.garnolor.one.graphql.processor.SchemaGeneratorImpl;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.graphql.dto.RdmGraphQLColumnDTO;
import com.garnolor.rdm.graphql.dto.RdmGraphQLDatasetDTO;
import com.garnolor.rdm.graphql.dto.RdmGraphQLDeployConfigResponseDTO;
import com.garnolor.rdm.graphql.dto.RdmGraphQLEntitiesDTO;
import com.garnolor.rdm.graphql.dto.RdmGraphQLEntityDTO;
import com.garnolor.rdm.graphql.dto.RdmGraphQLFieldDTO;
import com.garnolor.rdm.graphql.dto.RdmGraphQLNewConfigArgument;
import com.garnolor.rdm.graphql.dto.RdmGraphQLRelationshipDTO;
import com.garnolor.rdm.graphql.dto.RdmGraphQLRowDTO;
import com.garnolor.rdm.graphql.dto.RdmGraphQLTableDTO;
import com.garnolor.rdm.graphql.dto.RdmGraphQLUniqueKeyDTO;
import com.garnolor.rdm.graphql.dto.RdmGraphQLViewDTO;
import com.garnolor.rdm.manager.IRdmDataSourceProvider;
import com.garnolor.rdm.manager.RdmEnvironment;
import com.garnolor.rdm.manager.data.RdmEntityType;
import com.garnolor.rdm.manager.startup.RdmStartupState;

import graphql.schema.GraphQLSchema;

class RdmGraphQLSchemaBuilder {
    /**
     * RdmGraphQLHandler quotes this id in its null-schema message, which ties the request error to
     * the logged failure.
     */
    static final String BUILD_FAILED_EVENT_ID = "RdmGraphQLSchemaBuildFailed";

    /**
     * Shared by all callers. Only the arguments of the call that builds the schema are used; later
     * calls ignore theirs.
     */
    private static GraphQLSchema schema;
    static GraphQLSchema getGraphQLSchema(IRdmDataSourceProvider dsp, RdmEnvironment environment){
        // Failure leaves the field null, so the next call attempts the build again instead of
        // keeping the failure.
        if (schema == null) {
            schema = tryBuildSchema(dsp, environment);
        }
        return schema;
    }

    private static GraphQLSchema tryBuildSchema(IRdmDataSourceProvider dsp, RdmEnvironment environment) {
        try {
            return new RdmGraphQLSchemaBuilder().build(dsp, environment);
        } catch (Exception e) {
            SemanticLoggerFactory.getLogger(RdmGraphQLSchemaBuilder.class)
                    .eventId(BUILD_FAILED_EVENT_ID)
                    .throwable(e)
                    .error();
            return null;
        }
    }

    private GraphQLSchema build(IRdmDataSourceProvider dsp, RdmEnvironment environment) {
        SchemaGenerator schemaGenerator = SchemaGeneratorImpl.builder().build();
        TypeReference query = schemaGenerator.getQuery();
        // The query extension receives only the environment, while the mutation extension also
        // needs the data-source provider to open deploy transactions.
        query.extendByObject(new RdmQueryExtension(environment));
        TypeReference mutation = schemaGenerator.getMutation();
        mutation.extendByObject(new RdmMutationExtension(dsp, environment));

        TypeRegistry typeRegistry = schemaGenerator.getTypeRegistry();

        // register root object types
        typeRegistry.registerObjectType(RdmGraphQLEntityDTO.class);

        // register object types
        typeRegistry.registerObjectType(RdmGraphQLTableDTO.class);
        typeRegistry.registerObjectType(RdmGraphQLViewDTO.class);
        typeRegistry.registerObjectType(RdmGraphQLDatasetDTO.class);
        typeRegistry.registerObjectType(RdmGraphQLColumnDTO.class);
        typeRegistry.registerObjectType(RdmGraphQLDeployConfigResponseDTO.class);
        typeRegistry.registerObjectType(RdmGraphQLRowDTO.class);
        typeRegistry.registerObjectType(RdmGraphQLFieldDTO.class);
        typeRegistry.registerObjectType(RdmGraphQLRelationshipDTO.class);
        typeRegistry.registerObjectType(RdmGraphQLUniqueKeyDTO.class);
        typeRegistry.registerObjectType(RdmGraphQLEntitiesDTO.class);

        // register inputs
        typeRegistry.registerInputObjectType(RdmGraphQLNewConfigArgument.class);

        // register enums
        typeRegistry.registerEnum(RdmGraphQLTypes.STATE, RdmStartupState.class);
        // Like the state enum, each Java enum is exposed under the name given in RdmGraphQLTypes.
        typeRegistry.registerEnum(RdmGraphQLTypes.ENTITY_TYPE, RdmEntityType.class);
        typeRegistry.registerEnum(RdmGraphQLTypes.COLUMN_TYPE, RdmColumnType.class);

        // Generates the schema from everything registered above; its exceptions reach the catch in
        // tryBuildSchema.
        return schemaGenerator.buildSchema();
    }


}
