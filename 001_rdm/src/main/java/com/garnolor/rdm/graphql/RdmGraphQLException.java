package com.garnolor.rdm.graphql;

import graphql.ErrorClassification;
import graphql.ErrorType;
import graphql.GraphQLError;
import graphql.language.SourceLocation;

import java.util.Collections;
import java.util.List;

/**
 * Reports any wrapped failure as a GraphQL error with no source locations, so it fits the standard
 * errors list.
 */
public class RdmGraphQLException extends RuntimeException implements GraphQLError {
    /**
     * Create an exception with cause. The error type is {@link ErrorType#ExecutionAborted}
     * @param e cause
     */
    RdmGraphQLException(Exception e) {
        super(e);
    }

    @Override
    public List<SourceLocation> getLocations() {
        return Collections.emptyList();
    }

    @Override
    public ErrorClassification getErrorType() {
        return ErrorType.ExecutionAborted;
    }
}
