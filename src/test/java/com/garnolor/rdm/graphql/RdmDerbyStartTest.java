package com.garnolor.rdm.graphql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.rdm.RdmTestServer;
import com.garnolor.rdm.manager.startup.RdmStartupState;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * One start of the program on embedded Derby (in memory) instead of PostgreSQL: the data source
 * dialect comes from the JDBC metadata, the configuration of RdmGraphQLTest is deployed and its
 * entities are listed.
 */
class RdmDerbyStartTest {

    static {
        // Derby's log goes to the temporary directory, not the working directory
        System.setProperty("derby.stream.error.file", new File(System.getProperty("java.io.tmpdir"), "derby.log").getPath());
    }

    @Test
    void startsOnDerbyAndListsTheEntitiesOfTheDeployedModel() throws Exception {
        String url = "jdbc:derby:memory:rdm_derby_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        Map<String, String> overrides = new HashMap<>();
        for (String name : new String[] {"data", "repository"}) {
            overrides.put("garnolor.one.rdm.datasource." + name + ".url", url + ";create=true");
        }
        try (RdmTestServer server = new RdmTestServer(overrides)) {
            assertEquals("Apache Derby", server.getEnvironment().getDbInfo().getProductName());
            assertEquals(RdmStartupState.SUCCESS, server.deploy(RdmGraphQLTest.MODEL));
            JSONObject result = server.graphql(RdmTestServer.ADMIN, "{ getEntities { tables { name } } }", Map.of());
            assertTrue(!result.has("errors"), result.toString());
            JSONArray tables = result.getJSONObject("data").getJSONObject("getEntities").getJSONArray("tables");
            assertEquals(2, tables.length(), tables.toString());
            assertTrue(tables.toString().contains("\"country\"") && tables.toString().contains("\"city\""), tables.toString());
        } finally {
            try {
                DriverManager.getConnection(url + ";drop=true");
            } catch (SQLException dropped) {
                // Derby reports a dropped database with an exception
            }
        }
    }
}
