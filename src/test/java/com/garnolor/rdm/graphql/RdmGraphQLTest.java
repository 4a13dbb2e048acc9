/*
 * Deploys a small model of two entities, country and city, on one test server started for the
 * whole class, and checks what the GraphQL queries run as the admin user return for it. MODEL is
 * package visible, and RdmDerbyStartTest deploys the same model on Derby. The data helper fails
 * the test when a response has errors, and returns only its data part.
 */
package com.garnolor.rdm.graphql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.rdm.RdmTestServer;
import com.garnolor.rdm.manager.startup.RdmStartupState;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RdmGraphQLTest {

    /**
     * Three domains and two entities. Country's code uses the domain limited to 10 characters and
     * is required.
     */
    static final String MODEL = "<model>"
            + "<domains><domain name=\"code\" type=\"STRING\" size=\"10\"/><domain name=\"text\" type=\"STRING\" size=\"200\"/>"
            + "<domain name=\"amount\" type=\"INTEGER\"/></domains>"
            + "<entities>"
            + "<entity name=\"country\" label=\"Country\"><columns><column name=\"code\" domain=\"code\" required=\"true\"/>"
            + "<column name=\"name\" domain=\"text\"/></columns></entity>"
            + "<entity name=\"city\" label=\"City\"><columns><column name=\"name\" domain=\"text\"/>"
            + "<column name=\"population\" domain=\"amount\"/></columns></entity>"
            + "</entities></model>";

    static RdmTestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new RdmTestServer();
        assertEquals(RdmStartupState.SUCCESS, server.deploy(MODEL));
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void servesTheDeployedModel() throws Exception {
        assertEquals("SUCCESS", data("{ getState }").getString("getState"));

        JSONArray tables = data("{ getEntities { tables { name columns { name datatype } } } }")
                .getJSONObject("getEntities").getJSONArray("tables");
        assertEquals(2, tables.length(), tables.toString());
        // Picks country from either index, so the test does not depend on the order of the tables.
        JSONObject country = tables.getJSONObject(0).getString("name").equals("country") ? tables.getJSONObject(0) : tables.getJSONObject(1);
        assertTrue(country.getJSONArray("columns").toString().contains("\"code\""), country.toString());

        // The entity has just been deployed and has no rows, so the count is 0 and the list is
        // empty.
        assertEquals(0, data("{ getRowCount(name: \"city\") }").getLong("getRowCount"));
        assertEquals(0, data("{ listEntityData(name: \"city\", size: 10) { fields { name value } } }")
                .getJSONArray("listEntityData").length());
    }

    @Test
    void answersNullForAnUnknownEntity() throws Exception {
        // The query extension answers null, not an error, for a name that no entity has.
        JSONObject data = data("{ a: getRowCount(name: \"nowhere\") b: listEntityData(name: \"nowhere\", entitytype: VIEW) { fields { name } } }");
        assertTrue(data.isNull("a") && data.isNull("b"), data.toString());
    }

    private static JSONObject data(String query) throws Exception {
        JSONObject result = server.graphql(RdmTestServer.ADMIN, query, Map.of());
        assertTrue(!result.has("errors"), result.toString());
        return result.getJSONObject("data");
    }
}
