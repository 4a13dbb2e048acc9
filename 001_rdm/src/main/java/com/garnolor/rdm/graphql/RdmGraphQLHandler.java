/*
 * Runs GraphQL requests against a schema that RdmGraphQLSchemaBuilder builds once and all handlers
 * share. Each request gets a new executor and an RdmDataFetchingContext carrying the caller's
 * environment and operation context. Results and errors come back as a specification-shaped map.
 */
package com.garnolor.rdm.graphql;

import com.garnolor.rdm.manager.IRdmDataSourceProvider;
import com.garnolor.rdm.manager.RdmEnvironment;
import com.garnolor.rdm.proxy.RdmOperationContext;

import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.ExecutionResultImpl;
import graphql.GraphQL;
import graphql.schema.GraphQLSchema;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Handle rdm graphql request using graphql-java.
 */
public class RdmGraphQLHandler {

    private final GraphQLSchema graphQLSchema;

    public RdmGraphQLHandler(IRdmDataSourceProvider dsp, RdmEnvironment environment) {
        // The schema may be null if building failed; the failure is logged there and reported on
        // each request, not here.
        graphQLSchema = RdmGraphQLSchemaBuilder.getGraphQLSchema(dsp, environment);
    }

    /**
     * Builds an errors-only response that classifies the exception as ExecutionAborted, for
     * failures that happen outside query execution.
     */
    public Map<String, Object> handleException(Exception e) {
        return ExecutionResultImpl.newExecutionResult()
                .addError(new RdmGraphQLException(e))
                .build()
                .toSpecification();
    }

    public Map<String, Object> handleRequest(RdmEnvironment rdmEnvironment, RdmOperationContext operationContext, RdmGraphQLRequest req){
        // Throws NullPointerException with a message naming the logged build-failure event, so the
        // two can be matched.
        Objects.requireNonNull(graphQLSchema, "Schema initialization failed. See log for details. " +
                "EventId=" + RdmGraphQLSchemaBuilder.BUILD_FAILED_EVENT_ID);

        return executeRequest(graphQLSchema, rdmEnvironment, operationContext, req);
    }

    private Map<String, Object> executeRequest(GraphQLSchema graphQLSchema, RdmEnvironment rdmEnvironment, RdmOperationContext operationContext, RdmGraphQLRequest req) {
        RdmDataFetchingContext fetchingContext = RdmDataFetchingContext.builder()
                .environment(rdmEnvironment)
                .operationContext(operationContext)
                .build();

        GraphQL graphQL = GraphQL.newGraphQL(graphQLSchema)
                .build();

        // Null variables become an empty map, so execution never receives null.
        Map<String, Object> variables = req.getVariables() != null ?
                req.getVariables() : new HashMap<>();

        // The fetching context becomes the execution context, which lets data fetchers read the
        // environment and operation context from their DataFetchingEnvironment.
        ExecutionInput executionInput = ExecutionInput.newExecutionInput()
                .operationName(req.getOperationName())
                .query(req.getQuery())
                .variables(variables)
                .context(fetchingContext)
                .build();

        ExecutionResult executionResult = graphQL.execute(executionInput);

        // Query and validation errors come back inside this map rather than being thrown.
        return executionResult.toSpecification();
    }


}
