/*
 * Runs the row-editing jobs of an operation context against a test server deployed from the
 * config, model and validators resources under /edit, with a loopback HTTP server answering the
 * enrichment SOAP calls and the token requests. Each test inserts rows through insert, publishes
 * some of them through publish, then edits, deletes, splits, undoes or enriches them and checks
 * the edit view as text built by rows. The server, the context and the HTTP server are static and
 * shared by every test, so rows inserted by one test stay in the tables the others read. The tests
 * use distinct codes so that their rows do not meet in those checks.
 */
package com.garnolor.rdm.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;
import com.garnolor.rdm.RdmTestServer;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.utils.RdmMessageTOFormatter;
import com.garnolor.rdm.manager.data.RdmConfirmResult;
import com.garnolor.rdm.manager.data.RdmField;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSaveField;
import com.garnolor.rdm.manager.data.RdmServerRangeType;
import com.garnolor.rdm.manager.data.RdmTableValidator;
import com.garnolor.rdm.manager.data.validations.RdmValidationColumnMessageBean;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultContainer;
import com.garnolor.rdm.manager.startup.RdmStartupState;
import com.garnolor.rdm.manager.validations.IRdmEnrichedResult;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The edit jobs of an operation context: rows are inserted, edited, deleted and undone in the
 * edit copy, and each validation rule refuses a bad row with its message.
 */
class RdmEditRowsTest {

    /**
     * Started once in start, after the HTTP server, and closed in stop before that server stops.
     */
    static RdmTestServer server;
    /** Plays the SOAP service of the enricher and the token end point of the sign-in server. */
    static HttpServer service;
    /**
     * Opened as the admin user after a successful deploy; every test and every helper reads and
     * writes through this one context.
     */
    static RdmOperationContext ctx;

    @BeforeAll
    static void start() throws Exception {
        service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Reads the whole request body as UTF-8 before answering, so the text of the code element
        // can be taken from it.
        service.createContext("/enrich", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // names the country by its code, and knows no code XX
            String code = request.replaceAll("(?s).*<ns1:code>([^<]*)</ns1:code>.*", "$1");
            // XX gets a SOAP fault, which rowsAreEnriched expects as an error text; any other code
            // gets name "Land " plus the code and area 100.
            String body = code.equals("XX") ? "<soap:Fault><faultstring>unknown code</faultstring></soap:Fault>"
                    : "<ns1:enriched xmlns:ns1=\"urn:test:enrich\"><ns1:name>Land " + code + "</ns1:name><ns1:area>100</ns1:area></ns1:enriched>";
            // The SOAP 1.1 envelope namespace wraps either body, so the fault and the data go out
            // in the same envelope.
            respond(exchange, "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body
                    + "</soap:Body></soap:Envelope>");
        });
        // Any token request gets the same access token, so the server's sign-in to the configured
        // realm succeeds without other checks.
        service.createContext("/realms/rdm/protocol/openid-connect/token", exchange -> respond(exchange, "{\"access_token\": \"t\"}"));
        service.start();
        // The server URL and the sign-in URL both point at this one HTTP server, so enrichment and
        // tokens are served by the same handlers.
        String url = "http://localhost:" + service.getAddress().getPort();
        server = new RdmTestServer(Map.of("garnolor.one.rdm.server.url", url, "garnolor.authentication.keycloak.server-url", url,
                "garnolor.authentication.keycloak.realm", "rdm", "garnolor.authentication.keycloak.admin.client-id", "rdm",
                "garnolor.authentication.keycloak.admin.secret", "secret"));
        // The three resources are deployed together; the context is opened only if startup reports
        // SUCCESS.
        assertEquals(RdmStartupState.SUCCESS, server.deployFiles(Map.of("config.xml", read("config.xml"), "model.xml", read("model.xml"),
                "validators.xml", read("validators.xml"))));
        ctx = server.open(RdmTestServer.ADMIN);
    }

    @AfterAll
    static void stop() throws Exception {
        // The test server closes first, while the HTTP server can still answer it; stop(0) then
        // returns without waiting for open exchanges.
        server.close();
        service.stop(0);
    }

    @Test
    void rowsAreEditedDeletedAndUndone() throws Exception {
        RdmTableProxy country = ctx.getTable("country");
        long cz = insert(country, Map.of("code", "CZ", "name", "Czechia"));
        long sk = insert(country, Map.of("code", "SK", "name", "Slovakia"));
        // Publishing CZ and SK gives them confirmed versions, so the later edit, delete and undo
        // act on published rows, while HU stays only in the edit copy.
        publish(country, List.of(cz, sk));

        // validateEditRow only checks the new values and saves nothing: the name is longer than
        // its column allows, so one column message comes back.
        assertEquals("name: The size is greater than allowed.",
                messages(country.validateEditRow(cz, row(country, Map.of("name", "Czech Republic of Bohemia")))));
        // The last argument false makes the edit non-recursive; a null error means the new name is
        // in the edit copy.
        assertNull(country.editRow(cz, row(country, Map.of("name", "Czech Republic")), false).getError());
        // The delete runs as a long operation, and await blocks until it ends so that the
        // following reads see its result.
        RdmWorkflowTest.await(country.deleteRows(List.of(sk), country.createFilter(), false, RdmWorkflowTest.edit()));
        long hu = insert(country, Map.of("code", "HU", "name", "Hungary"));
        // Each value reads "code name area status": "CZ Czech Republic null CHANGED" has no area
        // and a changed name.
        Map<String, String> rows = rows(country, RdmRowSelectionInfo.EDIT);
        assertEquals(List.of("CZ Czech Republic null CHANGED", "SK Slovakia null DELETED", "HU Hungary null NEW"),
                List.of(rows.get("CZ"), rows.get("SK"), rows.get("HU")));
        // The confirmed view still shows the published name, since edits stay in the edit copy
        // until they are confirmed.
        assertEquals("CZ Czechia null UNCHANGED", rows(country, RdmRowSelectionInfo.CONFIRMED).get("CZ"));

        // Undo restores CZ's published name, brings SK back from DELETED, and drops HU, which was
        // never published, so the key HU is absent below.
        RdmWorkflowTest.await(ctx.undo(country, List.of(cz, sk, hu), country.createFilter(), false, RdmWorkflowTest.edit()));
        rows = rows(country, RdmRowSelectionInfo.EDIT);
        assertEquals(Arrays.asList("CZ Czechia null UNCHANGED", "SK Slovakia null UNCHANGED", null),
                Arrays.asList(rows.get("CZ"), rows.get("SK"), rows.get("HU")));
        // The undo is listed among the context's long operations under the description "Undo
        // rows.".
        assertTrue(ctx.getLongOperations().stream().anyMatch(o -> o.getDescription().getDescription().equals("Undo rows.")));
    }

    @Test
    void validationRulesRefuseBadRows() throws Exception {
        RdmTableProxy country = ctx.getTable("country");
        // The row lacks the required code, so the code column gets the required-value message.
        assertEquals("code: A value is required.", validate(country, Map.of("name", "Nowhere")));
        assertEquals("code: The size is greater than allowed.", validate(country, Map.of("code", "POLE")));
        // A lower-case code fits the size but not the column's domain.
        assertEquals("code: The value does not satisfy the domain.", validate(country, Map.of("code", "pl")));
        assertEquals("area: The value is greater than the maximum.", validate(country, Map.of("code", "PL", "area", 5000)));
        // Area -1 fails both the model minimum and the validators.xml rule for areas under 10;
        // messages lists a column's messages in the order the container returns them.
        assertEquals("area: The value is less than the minimum.\narea: An area under 10.", validate(country, Map.of("code", "PL", "area", -1)));
        // A row with no problems gives an empty string, since messages trims the text and has
        // nothing else to return.
        assertEquals("", validate(country, Map.of("code", "PL", "area", 50)));
        // the DQC expressions of validators.xml, with a message of its own or the code's
        assertEquals("area: An area under 10.", validate(country, Map.of("code", "PL", "area", 5)));
        assertEquals("The row does not satisfy expression name is null or code is null or name <> code.",
                validate(country, Map.of("code", "PL", "name", "PL")));
        // With a PL row in the edit copy, a second PL breaks the unique key and is reported both
        // as a global message and as a code column message; messages writes global messages first.
        insert(country, Map.of("code", "PL"));
        assertEquals("Unique key country_code violated.\ncode: Unique key country_code violated.", validate(country, Map.of("code", "PL")));
        RdmTableProxy city = ctx.getTable("city");
        // XX matches no country row, so the city's parent column cannot be joined.
        assertEquals("country_code: No parent row is joined.", validate(city, Map.of("name", "Nowhere", "country_code", "XX")));

        // a bad row is still saved into the edit copy, with its problems
        long bad = insert(country, Map.of("code", "ROMA"));
        // insert checks that saving returned no error, yet the row's size problem is kept and
        // listed by getValidationProblems; the filter keeps only the problems of this row's gpk.
        assertEquals(List.of("code: The size is greater than allowed."), country.getValidationProblems(0, 10, new long[1]).stream()
                .filter(p -> p.getGpk() == bad).map(RdmEditRowsTest::messages).collect(Collectors.toList()));
    }

    @Test
    void rowsAreBulkEditedAndDeletedWithChildren() throws Exception {
        RdmTableProxy country = ctx.getTable("country");
        RdmTableProxy city = ctx.getTable("city");
        // newRow is called directly rather than through insert so that the returned messenger
        // keeps the new row's gid for the city rows.
        RdmNewEditRowMessengerProxy austria = country.newRow(row(country, Map.of("code", "AT")));
        long at = austria.getGpk();
        long de = insert(country, Map.of("code", "DE"));
        // the parent is picked by its gid, as a lookup does
        long vienna = insert(city, Map.of("name", "Vienna", "country_code", new RdmSaveField("AT", austria.getGgid(), null)));
        long graz = insert(city, Map.of("name", "Graz", "country_code", new RdmSaveField("AT", austria.getGgid(), null)));
        // Countries are published before the cities that point at them.
        publish(country, List.of(at, de));
        publish(city, List.of(vienna, graz));

        // The bulk validation checks the new area for both rows without saving; the summary holds
        // a single area message for the two rows.
        RdmTableValidator.RdmSummaryValidationsResultContainer summary = country.validateBulkEditRows(List.of(at, de),
                country.createFilter(), row(country, Map.of("area", 5000)), RdmWorkflowTest.edit());
        assertEquals(List.of("The value is greater than the maximum."), summary.getColumnMessages("area").stream()
                .map(m -> RdmMessageTOFormatter.format(m.getMessage())).collect(Collectors.toList()));
        // A valid area of 100 is written to both selected rows; the name column of each stays
        // null.
        country.bulkEditRows(List.of(at, de), country.createFilter(), row(country, Map.of("area", 100)), RdmWorkflowTest.edit());
        Map<String, String> rows = rows(country, RdmRowSelectionInfo.EDIT);
        assertEquals(List.of("AT null 100 CHANGED", "DE null 100 CHANGED"), List.of(rows.get("AT"), rows.get("DE")));

        // a recursive edit of the parent key carries it to the children
        assertNull(country.editRow(at, row(country, Map.of("code", "OE")), true).getError());
        // The cities are keyed by name, and each shows "name country_code status" with the new
        // parent code OE.
        assertEquals(Map.of("Graz", "Graz OE CHANGED", "Vienna", "Vienna OE CHANGED"), rows(city, RdmRowSelectionInfo.EDIT));

        // a recursive delete drops the edits and marks the published rows deleted
        RdmWorkflowTest.await(country.deleteRows(List.of(at), country.createFilter(), true, RdmWorkflowTest.edit()));
        // After the recursive delete the AT row shows its published values again, code AT with no
        // area, so the area edit and the code edit are gone.
        assertEquals("AT null null DELETED", rows(country, RdmRowSelectionInfo.EDIT).get("AT"));
        // Both cities also lose the carried code OE and are marked DELETED.
        assertEquals(Map.of("Graz", "Graz AT DELETED", "Vienna", "Vienna AT DELETED"), rows(city, RdmRowSelectionInfo.EDIT));
    }

    @Test
    void versionedRowsAreSplit() throws Exception {
        RdmTableProxy rate = ctx.getTable("rate");
        // A from date later than the to date puts the same message on both columns; messages sorts
        // the columns, so valid_from comes first.
        assertEquals("valid_from: From column valid_from is greater than to column valid_to.\n"
                + "valid_to: From column valid_from is greater than to column valid_to.",
                validate(rate, Map.of("code", "EUR", "valid_from", date("2024-01-01"), "valid_to", date("2020-01-01"))));
        long eur = insert(rate, Map.of("code", "EUR", "value", 25, "valid_from", date("2020-01-01")));
        long usd = insert(rate, Map.of("code", "USD", "value", 20, "valid_from", date("2020-01-01")));
        publish(rate, List.of(eur, usd));

        // Splitting at 2024-01-01 ends EUR's published version at that date and adds a NEW version
        // from it onward.
        RdmWorkflowTest.await(rate.splitRows(List.of(eur), rate.createFilter(), new RdmInfiniteDate(date("2024-01-01")), RdmWorkflowTest.edit()));
        assertNull(rate.editRow(usd, row(rate, Map.of("value", 22)), false).getError());
        // The USD edit to 22 is turned into a new version from 2025-01-01, and the published
        // version with 20 is closed at that date.
        RdmWorkflowTest.await(rate.turnEditedToVersioned(List.of(usd), rate.createFilter(), new RdmInfiniteDate(date("2025-01-01")),
                RdmWorkflowTest.edit()));
        // The versions of one code share a key, so rows stores the second as "EUR'"; the values
        // are sorted through a TreeSet to give a fixed order.
        assertEquals(List.of("EUR 25 2020-01-01 2024-01-01 CHANGED", "EUR 25 2024-01-01 null NEW",
                "USD 20 2020-01-01 2025-01-01 CHANGED", "USD 22 2025-01-01 null NEW"),
                new ArrayList<>(new TreeSet<>(rows(rate, RdmRowSelectionInfo.EDIT).values())));
    }

    @Test
    void rowsAreEnriched() throws Exception {
        RdmTableProxy country = ctx.getTable("country");
        // The enrich call reaches the /enrich handler, which answers NL with name "Land NL" and
        // area 100.
        IRdmEnrichedResult enriched = country.enrich(Map.of("code", "NL"));
        assertNull(enriched.getError());
        Map<String, Object> values = new TreeMap<>();
        // Results are keyed by column name in a TreeMap so they can be compared with a plain map.
        enriched.getEnrichedData().forEach((c, f) -> values.put(c.getName(), f.getValue()));
        assertEquals(Map.of("area", 100, "name", "Land NL"), values);
        // The fault element comes back in the error text with the SOAP namespace declared on it.
        assertEquals("Error when calling service:'Call finished by fault '<soap:Fault xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<faultstring>unknown code</faultstring></soap:Fault>''.", country.enrich(Map.of("code", "XX")).getError());
    }

    /**
     * An M:N value names its parent rows by their key text, and a dated parent resolves only for a
     * child row whose business dates lie within the parent's: a later child row gets no gid and
     * fails validation. A child table without business dates resolves it whatever its dates.
     */
    @Test
    void mnValuesResolveWithinTheParentsBusinessDates() throws Exception {
        RdmTableProxy tariff = ctx.getTable("tariff");
        RdmNewEditRowMessengerProxy old = tariff.newRow(row(tariff, Map.of("code", "OLD", "valid_from", date("2020-01-01"),
                "valid_to", date("2022-01-01"))));
        assertNull(old.getError());
        // Tariff OLD is published with business dates from 2020-01-01 to 2022-01-01, which the
        // offer rows below fall inside or outside.
        publish(tariff, List.of(old.getGpk()));

        RdmTableProxy offer = ctx.getTable("offer");
        // A HashMap is used because the loop below replaces the tariffs text with the enriched
        // field, and a Map.of map cannot be changed.
        Map<String, Object> inside = new HashMap<>(Map.of("name", "Inside", "tariffs", "OLD", "valid_from", date("2020-06-01"),
                "valid_to", date("2021-01-01")));
        Map<String, Object> later = new HashMap<>(Map.of("name", "Later", "tariffs", "OLD", "valid_from", date("2023-01-01"),
                "valid_to", date("2024-01-01")));
        // enrich resolves the text to parent gids, and the row is validated with the result
        Map<String, Object> undated = new HashMap<>(Map.of("name", "Undated", "tariffs", "OLD"));
        // The identity check sends the undated values to the deal table and the other two to
        // offer.
        for (Map<String, Object> values : List.of(inside, later, undated)) {
            ctx.getTable(values == undated ? "deal" : "offer").enrich(values).getEnrichedData().forEach((c, f) -> {
                if (c.getName().equals("tariffs")) {
                    // The enriched field replaces the text; row passes an RdmSaveField through as
                    // it is, so its M:N gids reach validation.
                    values.put("tariffs", f);
                }
            });
        }
        assertEquals(Set.of(old.getGgid()), ((RdmSaveField) inside.get("tariffs")).getMnGgids().getIds());
        assertEquals("", validate(offer, inside));
        // The Later row starts after OLD ends, so enrich resolves no gid and the set is empty.
        assertEquals(Set.of(), ((RdmSaveField) later.get("tariffs")).getMnGgids().getIds());
        assertEquals("tariffs: Inconsistent M:N value.", validate(offer, later));
        assertEquals(Set.of(old.getGgid()), ((RdmSaveField) undated.get("tariffs")).getMnGgids().getIds());
    }

    /**
     * Midnight in local time; Timestamp extends Date, so rows prints these values as days.
     */
    static Date date(String day) {
        return java.sql.Timestamp.valueOf(day + " 00:00:00");
    }

    static void respond(HttpExchange exchange, String text) throws IOException {
        byte[] response = text.getBytes(StandardCharsets.UTF_8);
        // The length is given in the headers, so the body is sent with that fixed length; close
        // ends the exchange.
        exchange.sendResponseHeaders(200, response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }

    static long insert(RdmEntityProxy table, Map<String, Object> values) throws Exception {
        RdmNewEditRowMessengerProxy saved = table.newRow(row(table, values));
        // A save error fails the test here, so callers always get the gpk of a saved row.
        assertNull(saved.getError());
        return saved.getGpk();
    }

    static void publish(RdmEntityProxy table, List<Long> ids) throws Exception {
        // Selected rows are moved to confirmation first, then confirmRows publishes the ALL range
        // of just this entity; both steps are awaited before the result is checked.
        RdmWorkflowTest.await(ctx.moveToConfirmation(table, ids, table.createFilter(), false, RdmWorkflowTest.edit()));
        RdmConfirmResult result = RdmWorkflowTest.await(ctx.confirmRows(RdmServerRangeType.ALL, RdmWorkflowTest.tables(table.getEntityName()), null, false));
        assertFalse(result.isError(), result.toString());
    }

    /**
     * The rows that findRows shows in the given mode: their fields and state, by first field (a
     * quote added for its second row).
     */
    static Map<String, String> rows(RdmEntityProxy table, RdmRowSelectionInfo.RdmViewMode mode) throws Exception {
        // The view mode decides which copy is read, for example EDIT for the edit copy or
        // CONFIRMED for the published rows.
        RdmRowSelectionInfo rsi = new RdmRowSelectionInfo();
        rsi.setState(mode);
        Map<String, String> out = new TreeMap<>();
        // Only the first 100 rows are read; the one-element array receives the total, which is not
        // used.
        for (IRdmRowProxy row : table.findRows(0, 100, table.createFilter(), rsi, new long[1], null).getRows()) {
            StringBuilder b = new StringBuilder();
            for (RdmField f : row.getFields()) {
                // Dates print as yyyy-MM-dd and other values through their string form, a null
                // value as "null"; every value is followed by one space, and the status comes
                // last.
                b.append(f.getValue() instanceof Date ? String.format("%tF", f.getValue()) : f.getValue()).append(' ');
            }
            String key = String.valueOf(row.getFields().get(0).getValue());
            // A key seen before gets a trailing quote, so two versions "EUR" give keys "EUR" and
            // "EUR'"; the TreeMap keeps the keys sorted.
            out.put(out.containsKey(key) ? key + "'" : key, b + "" + row.getStatus());
        }
        return out;
    }

    /** The messages of validating a new row, as column: text lines. */
    static String validate(RdmEntityProxy table, Map<String, Object> values) throws Exception {
        // validateNewRow checks the values as a new row without saving it.
        return messages(table.validateNewRow(row(table, values)));
    }

    static String messages(RdmValidationResultContainer result) {
        StringBuilder out = new StringBuilder();
        // Global messages come first, one per line, with no column prefix.
        for (RdmMessageTO m : result.getGlobalMessages()) {
            out.append(RdmMessageTOFormatter.format(m)).append('\n');
        }
        // The TreeSet sorts the error columns so the text has a fixed order, e.g. valid_from
        // before valid_to.
        for (String column : new TreeSet<>(result.getErrorColumns())) {
            for (RdmValidationColumnMessageBean m : result.getColumnMessages(column)) {
                out.append(column).append(": ").append(RdmMessageTOFormatter.format(m.getMessage())).append('\n');
            }
        }
        // trim drops the last line break, and an empty result is "", which tests use to mean no
        // problems.
        return out.toString().trim();
    }

    static RdmRowToSaveDataProxy row(RdmEntityProxy table, Map<String, Object> values) throws Exception {
        RdmRowToSaveDataProxy row = table.createToSaveData();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            // Plain values are wrapped in a new RdmSaveField, while a given RdmSaveField is kept
            // so that its gid or M:N gids are not lost.
            row.add(e.getKey(), e.getValue() instanceof RdmSaveField ? (RdmSaveField) e.getValue() : new RdmSaveField(e.getValue()));
        }
        return row;
    }

    static String read(String name) throws Exception {
        // Resources are read from the /edit folder of the test class path as UTF-8 text.
        try (InputStream in = RdmEditRowsTest.class.getResourceAsStream("/edit/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
