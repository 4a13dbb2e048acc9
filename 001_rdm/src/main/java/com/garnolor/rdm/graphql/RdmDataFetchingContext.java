/*
 * Immutable per-request holder for the RDM environment and operation context, passed by the
 * handler as the GraphQL execution context so resolvers can reach both.
 */
package com.garnolor.rdm.graphql;

import com.garnolor.rdm.manager.RdmEnvironment;
import com.garnolor.rdm.proxy.RdmOperationContext;

import java.beans.ConstructorProperties;

@lombok.Getter
public class RdmDataFetchingContext {
    private final RdmEnvironment environment;
    private final RdmOperationContext operationContext;

    @lombok.Builder
    @ConstructorProperties({"environment", "operationContext"})
    public RdmDataFetchingContext(RdmEnvironment environment, RdmOperationContext operationContext) {
        this.environment = environment;
        this.operationContext = operationContext;
    }
}
