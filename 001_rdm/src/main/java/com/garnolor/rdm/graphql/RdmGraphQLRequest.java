package com.garnolor.rdm.graphql;

import org.json.JSONObject;

import java.beans.ConstructorProperties;
import java.util.Map;

/**
 * One GraphQL request as posted to the /graphql endpoint: the JSON body
 * {@code {"query": ..., "operationName": ..., "variables": {...}}}. Only query is required.
 */
public class RdmGraphQLRequest {
    private final String query;
    /**
     * Null when the query holds a single operation.
     */
    private final String operationName;
    /**
     * Null when the request has no variables; handleRequest then uses an empty map.
     */
    private final Map<String, Object> variables;

    @ConstructorProperties({"query", "operationName", "variables"})
    public RdmGraphQLRequest(String query, String operationName, Map<String, Object> variables) {
        this.query = query;
        this.operationName = operationName;
        this.variables = variables;
    }

    public String getQuery() {
        return query;
    }

    public String getOperationName() {
        return operationName;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    /**
     * Reads a request body. A missing or JSON null operationName or variables gives null.
     *
     * @throws org.json.JSONException when the body is not a JSON object or has no query
     */
    public static RdmGraphQLRequest fromJson(String json) {
        JSONObject body = new JSONObject(json);
        JSONObject variables = body.optJSONObject("variables");
        return new RdmGraphQLRequest(body.getString("query"),
                body.isNull("operationName") ? null : body.getString("operationName"),
                variables == null ? null : variables.toMap());
    }
}
