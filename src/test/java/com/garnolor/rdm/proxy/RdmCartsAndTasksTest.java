/*
 * Starts one test server from the carts resources, with three confirmed countries and a loopback
 * HTTP server that answers as the SOAP data service and its token end point. It then checks carts,
 * data services, diagrams, tasks and systems through the admin operation context. start fills the
 * static fields once, and every test but one reads and changes that same context, so one test's
 * state can be seen by the others. cartAndDataService empties the cart it fills. The task-listing
 * test runs on a second server, so its runs never reach the run history that tasksAndSystems
 * counts.
 */
package com.garnolor.rdm.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.io.line.IDataTableProvider;
import com.garnolor.mdm.shared.sql.SerializerFormat;
import com.garnolor.rdm.RdmTestServer;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.commons.types.RdmTaskRunType;
import com.garnolor.rdm.manager.cart.IRdmCartProxy;
import com.garnolor.rdm.manager.cart.IRdmEntityCartProxy;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSaveField;
import com.garnolor.rdm.manager.data.RdmServerRangeType;
import com.garnolor.rdm.manager.diagrams.RdmDiagrams;
import com.garnolor.rdm.manager.startup.RdmStartupState;
import com.garnolor.rdm.manager.tasks.IRdmTablesDataWriter;
import com.garnolor.rdm.manager.tasks.RdmTaskRunInfo;
import com.garnolor.rdm.proxy.diagrams.RdmDiagramObjectProxy;
import com.garnolor.rdm.proxy.diagrams.RdmDiagramTypeProxy;
import com.garnolor.rdm.proxy.diagrams.RdmDiagramsProxy;
import com.garnolor.rdm.soap.RdmSoapDownloader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Carts, data services, diagrams, tasks and systems of src/test/resources/carts, driven through
 * the operation context of the admin user over published rows.
 */
class RdmCartsAndTasksTest {

    /**
     * Loopback HTTP server for the token and SOAP calls; stop halts it only after the RDM server
     * is closed.
     */
    private static HttpServer soap;
    /**
     * Each entry holds the Authorization header, a space and the raw body of one /soap call, in
     * arrival order; the data service test reads the last entry.
     */
    private static final List<String> soapRequests = new ArrayList<>();
    private static RdmTestServer server;
    /**
     * Admin context shared by all tests, so carts, saved diagrams and task runs made by one test
     * stay in place for the others.
     */
    private static RdmOperationContext ctx;
    /**
     * Generated keys of CZ, AT and DE, in that order; tests index into it, so get(1) is AT and
     * get(2) is DE.
     */
    private static final List<Long> countries = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // The data service and its token end point, played on loopback.
        soap = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every token request gets access token t1, which the data service test later expects as
        // "Bearer t1" on the SOAP call.
        soap.createContext("/realms/test/protocol/openid-connect/token", x -> answer(x, "{\"access_token\":\"t1\"}"));
        soap.createContext("/soap", x -> {
            // The reply is fixed: count="2" comes back whatever the request holds, so the count
            // check tests how the response is parsed, not what was sent.
            soapRequests.add(x.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(x, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><checked count=\"2\"/></s:Body></s:Envelope>");
        });
        soap.start();
        // Binding to port 0 lets the system pick a free port, read back here; the RDM server URL
        // and the Keycloak URL both point at this one server, so token and SOAP requests reach the
        // two contexts above.
        String url = "http://localhost:" + soap.getAddress().getPort();
        server = new RdmTestServer(Map.of("garnolor.one.rdm.server.url", url, "garnolor.authentication.keycloak.server-url", url,
                "garnolor.authentication.keycloak.realm", "test", "garnolor.authentication.keycloak.admin.client-id", "rdm",
                "garnolor.authentication.keycloak.admin.secret", "s"));
        Map<String, String> files = new LinkedHashMap<>();
        // Each file is read from /carts/ on the classpath; a missing resource gives a null stream,
        // and readAllBytes then throws NullPointerException.
        for (String name : new String[] {"config.xml", "model.xml", "systems.xml", "tasks.xml", "services.xml", "diagrams.xml"}) {
            try (InputStream in = RdmCartsAndTasksTest.class.getResourceAsStream("/carts/" + name)) {
                files.put(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Deployment must report SUCCESS before a context is opened.
        assertEquals(RdmStartupState.SUCCESS, server.deployFiles(files));
        ctx = server.open(RdmTestServer.ADMIN);
        RdmTableProxy country = ctx.getTable("country");
        // Each row is saved as new with only code and name, and its generated key is kept in
        // countries.
        for (String[] row : new String[][] {{"CZ", "Czechia"}, {"AT", "Austria"}, {"DE", "Germany"}}) {
            RdmRowToSaveDataProxy data = country.createToSaveData();
            data.add("code", new RdmSaveField(row[0]));
            data.add("name", new RdmSaveField(row[1]));
            countries.add(country.newRow(data).getGpk());
        }
        // The three EDIT-mode rows go to confirmation and then every pending row is confirmed, so
        // the tests find them in CONFIRMED mode.
        ctx.moveToConfirmation(country, countries, country.createFilter(), true, si(RdmRowSelectionInfo.EDIT));
        ctx.confirmRows(RdmServerRangeType.ALL, null, null, true);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        soap.stop(0);
    }

    private static void answer(HttpExchange x, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Headers with the exact byte length must be sent before the body is written; close then
        // ends the exchange.
        x.sendResponseHeaders(200, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    /**
     * Builds selection info with only the view mode set.
     */
    private static RdmRowSelectionInfo si(RdmRowSelectionInfo.RdmViewMode mode) {
        RdmRowSelectionInfo si = new RdmRowSelectionInfo();
        si.setState(mode);
        return si;
    }

    @Test
    void cartAndDataService() throws Exception {
        RdmTableProxy country = ctx.getTable("country");
        IRdmEntityCartProxy cart = country.createCartProxy();
        cart.addToCart(countries, country.createFilter(), si(RdmRowSelectionInfo.CONFIRMED));
        // subList(2, 3) holds only DE, so CZ and AT stay in the cart and the count below is 2.
        cart.removeFromCart(countries.subList(2, 3), country.createFilter(), si(RdmRowSelectionInfo.CONFIRMED));

        assertTrue(ctx.hasCartAccess());
        assertEquals(2L, cart.getCartElementsCount());
        // Of the keys asked for, CZ and DE, only CZ is reported as present.
        assertEquals(Set.of(countries.get(0)), cart.checkInCartPresence(List.of(countries.get(0), countries.get(2))));
        // countRows counts in the CONFIRMED and EDIT modes only; the cart restricts it as it does findRows in CART mode
        assertEquals(2L, cart.countRows(si(RdmRowSelectionInfo.CONFIRMED), country.createFilter()));
        assertEquals(Set.of("CZ", "AT"), cart.findRows(0, 10, country.createFilter(), si(RdmRowSelectionInfo.CART), new long[1])
                .getRows().stream().map(r -> (String) r.getField("code").getValue()).collect(Collectors.toSet()));

        // Exactly one cart data service is expected, with the name check and the label Check.
        assertEquals(List.of("check:Check"), Arrays.stream(ctx.getCartDataServices())
                .map(d -> d.getServiceName() + ":" + d.getServiceLabel()).collect(Collectors.toList()));
        // With the CART range, the request sent to the server must carry only the rows in the
        // cart.
        RdmSoapDownloader.RdmSoapResponse response = (RdmSoapDownloader.RdmSoapResponse) ctx
                .executeDataService("check", RdmServerRangeType.CART).getResponse();
        assertTrue(response.isOk(), response.getErrorDescription());
        assertEquals("2", response.getDataEl().getAttribute("count"));
        String request = soapRequests.get(soapRequests.size() - 1);
        // The request must carry the t1 token and CZ and AT, but not the removed DE.
        assertTrue(request.startsWith("Bearer t1 ") && request.contains("CZ") && request.contains("AT") && !request.contains("DE"), request);
        // An unknown service name raises IllegalStateException instead of returning null.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> ctx.executeDataService("nope", RdmServerRangeType.CART));
        assertEquals("Service 'nope' was not found", e.getMessage());

        // The context-wide cart sees the same two rows as the country cart; clearing it leaves the
        // cart empty for the other tests.
        IRdmCartProxy all = ctx.createCartProxy();
        assertEquals(2L, all.getCartElementsCount());
        all.clearCart();
        assertEquals(0L, all.getCartElementsCount());
    }

    @Test
    void diagrams() throws Exception {
        RdmDiagramsProxy diagrams = ctx.getDiagrams();
        // Type names come back in declaration order, not sorted.
        assertEquals(List.of("borders", "unknown", "ERD"), new ArrayList<>(diagrams.getDiagramTypeNames()));
        RdmDiagramTypeProxy borders = diagrams.getDiagramType("borders");
        // For each border object, the id is the country code, the type is state, the first
        // endpoint is named border and the label is the country name.
        assertEquals(Set.of("CZ:state:border:Czechia", "AT:state:border:Austria", "DE:state:border:Germany"), borders
                .getAvailableObjects(RdmRowSelectionInfo.CONFIRMED).stream().map(o -> o.getId() + ":" + o.getTypeName() + ":"
                        + o.getEndpoints().iterator().next().getName() + ":" + o.getValues().get("label")).collect(Collectors.toSet()));
        // Only two relations exist, both starting at CZ.
        assertEquals(Set.of("border: CZ -> AT", "border: CZ -> DE"), borders.getRelations(RdmRowSelectionInfo.CONFIRMED).stream()
                .map(r -> r.getName() + ": " + r.getSourceObjectId() + " -> " + r.getTargetObjectId()).collect(Collectors.toSet()));
        // The data for AT carries a detail whose key equals AT's generated key, countries.get(1).
        assertEquals(List.of("AT:" + countries.get(1)), borders.getObjectsData(List.of("AT"), RdmRowSelectionInfo.CONFIRMED).stream()
                .map(o -> o.getId() + ":" + o.getDetail().getGpk()).collect(Collectors.toList()));
        RdmDiagramTypeProxy erd = diagrams.getDiagramType("ERD");
        assertEquals(Set.of("country", "city"), erd.getAvailableObjects(RdmRowSelectionInfo.CONFIRMED).stream()
                .map(RdmDiagramObjectProxy::getId).collect(Collectors.toSet()));
        assertEquals(List.of("city_country: country -> city"), erd.getRelations(RdmRowSelectionInfo.CONFIRMED).stream()
                .map(r -> r.getName() + ": " + r.getSourceObjectId() + " -> " + r.getTargetObjectId()).collect(Collectors.toList()));
        // An undeclared type name gives null, but the declared type "unknown" throws, with a
        // message naming table 'nope'.
        assertNull(diagrams.getDiagramType("nope"));
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> diagrams.getDiagramType("unknown"));
        assertEquals("Table 'nope' not found.", e.getMessage());

        // Diagrams saved through the context and through the proxy go to one store, since both ids
        // are listed together; saving "two" again replaces its content, so only {c} is left.
        ctx.saveDiagram(new RdmDiagrams.RdmSavedDiagramBean("admin", "ERD", "one", "{a}"));
        diagrams.save(new RdmDiagrams.RdmSavedDiagramBean("admin", "ERD", "two", "{b}"));
        diagrams.save(new RdmDiagrams.RdmSavedDiagramBean("admin", "ERD", "two", "{c}"));
        // The TreeSet makes the check ignore the order of the ids.
        assertEquals(Set.of("one", "two"), new TreeSet<>(diagrams.getSavedDiagramIds("admin", "ERD")));
        RdmDiagrams.RdmSavedDiagramBean two = diagrams.getSavedDiagram("admin", "ERD", "two");
        assertEquals("admin ERD two {c}", two.getOwner() + " " + two.getType() + " " + two.getName() + " " + two.getContent());
        // Deleting "one" leaves "two" untouched.
        diagrams.delete("admin", "ERD", "one");
        assertEquals(List.of("two"), new ArrayList<>(diagrams.getSavedDiagramIds("admin", "ERD")));
    }

    @Test
    void listingTasksShowsEachTasksOwnLastRun() throws Exception {
        // a second server whose configuration has two tasks
        try (RdmTestServer second = new RdmTestServer()) {
            Map<String, String> files = new LinkedHashMap<>();
            // This config names no services or diagrams file; tasks.xml is written inline, and
            // model.xml and systems.xml come from the carts resources.
            files.put("config.xml", "<rdm-config><model unattended=\"true\" modelConfigFile=\"model.xml\" pkColumnName=\"generatedPk\""
                    + " systemsConfigFile=\"systems.xml\" tasksConfigFile=\"tasks.xml\"/></rdm-config>");
            files.put("tasks.xml", "<tasks><tasks><task name=\"citiesToCrm\"><tables><table system=\"crm\" table=\"cities\"/></tables></task>"
                    + "<task name=\"toCrm\"><tables><table system=\"crm\" table=\"countries\"/></tables></task></tasks></tasks>");
            for (String name : new String[] {"model.xml", "systems.xml"}) {
                try (InputStream in = RdmCartsAndTasksTest.class.getResourceAsStream("/carts/" + name)) {
                    files.put(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            assertEquals(RdmStartupState.SUCCESS, second.deployFiles(files));
            RdmOperationContext context = second.open(RdmTestServer.ADMIN);
            // toCrm runs first and ends with no error; citiesToCrm runs second and ends with
            // "refused". Each task must then list its own last run id and error, not those of the
            // latest run overall.
            long toCrm = context.startProcess("toCrm", RdmTaskRunType.FULL, null).getId();
            context.finishTask(toCrm, null);
            long cities = context.startProcess("citiesToCrm", RdmTaskRunType.FULL, null).getId();
            context.finishTask(cities, "refused");
            assertEquals(Set.of("citiesToCrm:" + cities + ":refused", "toCrm:" + toCrm + ":null"), context.getTasks(0, 10, new long[1], null)
                    .stream().map(t -> t.getName() + ":" + t.getLastId() + ":" + t.getLastError()).collect(Collectors.toSet()));
        }
    }

    @Test
    void tasksAndSystems() throws Exception {
        assertTrue(ctx.canSynchronize());
        // System crm maps to exactly the country and city tables.
        assertEquals(Set.of("country", "city"), ctx.getTablesForSystem("crm").stream().map(RdmTableProxy::getEntityName)
                .collect(Collectors.toSet()));
        // Before any run on this context, toCrm has no last run id.
        assertEquals(List.of("toCrm:null"), ctx.getTasks(0, 10, new long[1], null).stream()
                .map(t -> t.getName() + ":" + t.getLastId()).collect(Collectors.toList()));
        RdmTaskProxy task = ctx.getTaskProxy("toCrm");
        assertEquals(List.of("crm"), List.of(task.getSystemNames()));
        assertFalse(task.isSynchronized());
        long[] changes = new long[1];
        // changes is an out parameter that receives the total; 3 matches the three countries added
        // in start that have not yet been synchronised.
        ctx.getSystemTable("crm", "countries").getNewChanges(0, 10, changes, "country");
        assertEquals(3, changes[0]);

        // This run ends with the error "refused" and is still kept in the run history counted
        // below.
        ctx.finishTask(ctx.startProcess("toCrm", RdmTaskRunType.FULL, null).getId(), "refused");
        RdmTaskInstanceProxy run = ctx.startProcess("toCrm", RdmTaskRunType.FULL, null);
        List<String> written = new ArrayList<>();
        // The writer gets markTable for each table and writeTable for its rows; the test collects
        // table names and code values.
        run.getData(new IRdmTablesDataWriter() {
            public void markTable(String tableName) {
                written.add(tableName);
            }

            public void writeTable(IDataTableProvider table) {
                // The code column is found by its full header, code[NORMAL].
                int code = Arrays.asList(table.getColumnNames()).indexOf("code[NORMAL]");
                while (table.nextRow()) {
                    written.add(table.getColumnValue(code));
                }
            }

            public SerializerFormat getFormat() {
                return new SerializerFormat();
            }
        });
        ctx.finishTask(run.getId(), null);
        // Set.copyOf drops order and duplicates, so the check only asks that table country and all
        // three codes were written.
        assertEquals(Set.of("country", "CZ", "AT", "DE"), Set.copyOf(written));

        long[] count = new long[1];
        // count receives the total number of runs: the refused run and the successful one make 2.
        List<RdmTaskRunInfo> runs = ctx.getTasksRuns(0, 10, count, null);
        assertEquals(2, count[0]);
        assertEquals(Set.of("toCrm:refused", "toCrm:null"), runs.stream().map(r -> r.getName() + ":" + r.getError()).collect(Collectors.toSet()));
        // The task's last run is the successful one, not the refused one started before it.
        assertEquals(List.of("toCrm:" + run.getId()), ctx.getTasks(0, 10, new long[1], null).stream()
                .map(t -> t.getName() + ":" + t.getLastId()).collect(Collectors.toList()));
        // the successful run synchronised every change so far
        assertTrue(task.isSynchronized());
        ctx.getSystemTable("crm", "countries").getNewChanges(0, 10, changes, "country");
        assertEquals(0, changes[0]);

        // Both lookup errors end with the server's version text.
        RdmExecException e = assertThrows(RdmExecException.class, () -> ctx.getTaskProxy("nope"));
        assertEquals("Unknown task nope. Version '1.0.0|RDM Steps: 1.0.0'", e.getMessage());
        RdmException s = assertThrows(RdmException.class, () -> ctx.getSystemTable("crm", "nope"));
        assertEquals("Table nope not found in system crm. Version '1.0.0|RDM Steps: 1.0.0'", s.getMessage());
    }
}
