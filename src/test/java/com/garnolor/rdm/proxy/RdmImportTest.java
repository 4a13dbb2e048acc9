/*
 * Tests imports through an RdmTestServer deployed with a model, profiles and an inputs
 * configuration. The cases cover tag-format files, merges into the edit copy, each table's import
 * input and the grouping of inputs into representants. The server, the admin context and a
 * loopback HTTP server are started once and shared by every case, so rows one case writes stay
 * visible to the others. The HTTP server plays the SOAP grouping service named in inputs.xml: its
 * handler builds each reply with answer and records each call's local name in soapCalls. The rows,
 * inputRows and describe helpers turn views into sorted strings so the assertions do not depend on
 * the server's row order.
 */
package com.garnolor.rdm.proxy;

import static com.garnolor.rdm.proxy.RdmEntityExportTest.reader;
import static com.garnolor.rdm.proxy.RdmEntityExportTest.resource;
import static com.garnolor.rdm.proxy.RdmEntityExportTest.selection;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.rdm.RdmTestServer;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.types.RdmEditedState;
import com.garnolor.rdm.commons.types.RdmMoveToEditActionType;
import com.garnolor.rdm.manager.data.IRdmEntity;
import com.garnolor.rdm.manager.data.RdmInputMainColumn;
import com.garnolor.rdm.manager.data.RdmInputMainRow;
import com.garnolor.rdm.manager.data.RdmSecurityException;
import com.garnolor.rdm.manager.data.RdmServerRangeType;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.results.RdmTablesImportResult;
import com.garnolor.rdm.manager.persistence.RdmRoleType;
import com.garnolor.rdm.manager.startup.RdmStartupState;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.be.shared.sql.date.RdmInfiniteDate;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Imports into tables (the tags-export format, the merge with its move-to-edit actions, the
 * entity's own import) and the inputs of an inputs configuration: merged data, grouping by unique
 * key, without a key and by a SOAP service the test plays, representants, joins and merges.
 */
class RdmImportTest {

    /**
     * The namespace in which answer looks up the request's input elements, and which it binds to
     * the g prefix in every reply.
     */
    private static final String SOAP_NS = "urn:grouper";

    /**
     * Static so that the single deployment made in start serves every case; stop closes it.
     */
    private static RdmTestServer server;
    private static HttpServer soap;
    /**
     * The admin session used by all cases except the one that opens an importer session.
     */
    private static RdmOperationContext context;
    /**
     * The local name of each SOAP call, in arrival order; it is never cleared, so it holds every
     * call made while the class runs.
     */
    private static final List<String> soapCalls = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below when inputs.xml is
        // written; binding to loopback keeps the service local.
        soap = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The whole reply is built before any header is sent, because sendResponseHeaders needs
        // its exact length; parsing errors are rewrapped because a handler may throw only
        // IOException.
        soap.createContext("/grouper", exchange -> {
            byte[] answer;
            try {
                answer = answer(exchange.getRequestBody().readAllBytes()).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
            // The second argument is the byte length of the UTF-8 reply, not its character count.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        // The SOAP server must be running, and its port known, before deployFiles, because the
        // deployed inputs configuration receives that URL.
        soap.start();
        // importer, whom the other cases don't use, has the profile of one imported row per table
        server = new RdmTestServer(Map.of("users", "admin,importer", "user.importer.roles", "rdm,rdm_importer"));
        // SOAP_URL in the inputs resource is replaced by this server's URL on the picked port; the
        // assertion makes every case fail early if the deployment does not start.
        assertEquals(RdmStartupState.SUCCESS, server.deployFiles(Map.of(
                "config.xml", "<rdm-config><model unattended=\"true\" modelConfigFile=\"one-model.xml\" pkColumnName=\"generatedPk\""
                        + " useInputs=\"true\" inputsConfigFile=\"inputs.xml\" profileConfigFile=\"profiles.xml\"/></rdm-config>",
                "one-model.xml", resource("/import/model.xml"),
                "profiles.xml", resource("/import/profiles.xml"),
                "inputs.xml", resource("/import/inputs.xml").replace("SOAP_URL",
                        "http://localhost:" + soap.getAddress().getPort() + "/grouper"))));
        context = server.open(RdmTestServer.ADMIN);
        // an import into a table needs a role with the edit, create and delete rights on it
        Set<String> tables = Set.of("country", "region", "city", "person", "shop");
        // This call and the next differ only in the last two flags: here the first is true and the
        // second null, there the reverse.
        context.assignEntitiesToRoles(Set.of("rdm"), tables, RdmRoleType.E, true, true, null);
        context.assignEntitiesToRoles(Set.of("rdm"), tables, RdmRoleType.E, true, null, true);
    }

    @AfterAll
    static void stop() throws Exception {
        // The RDM server is closed first, while the SOAP service is still running; stop(0) then
        // ends the HTTP server without waiting for open exchanges.
        server.close();
        soap.stop(0);
    }

    @Test
    void importsTheTagsExportFormatAndRefusesAColumnOfAnotherType() throws Exception {
        String tags = resource("/import/tags.txt");
        // A valid tags file must import with neither an error nor an exception; the result's text
        // is the failure message.
        RdmTablesImportResult imported = context.importData(tagsReader(tags), () -> { });
        assertFalse(imported.isError() || imported.threwException(), imported.toString());
        // The inputs view restricted to the import input; the same selection drives the creation,
        // merge and deletion of region's representants.
        RdmRowSelectionInfo importInput = selection(RdmRowSelectionInfo.INPUTS);
        importInput.setInputImport(true);
        context.createRepresentants(List.of("region"), importInput);
        context.mergeRepresentants(List.of("region"), importInput);
        // After the merge, the edit copy of region holds AT and HU as NEW rows.
        assertEquals(List.of("AT:NEW", "HU:NEW"), rows("region", RdmRowSelectionInfo.EDIT));
        context.deleteRepresentants(List.of("region"), importInput);
        // Once the representants are deleted, the view shows the import input's own rows; the
        // empty brackets mean no row sits under them.
        importInput.setShowInputImport(true);
        importInput.setInputShowRepresentants(true);
        assertEquals(List.of("regioni:NEW:AT[]", "regioni:NEW:HU[]"), inputRows("region", importInput));

        // replaceFirst changes only the first STRING type in the file, which the expected message
        // places on column code of table Region.
        RdmTablesImportResult refused = context.importData(tagsReader(tags.replaceFirst("type=\"STRING\"", "type=\"INTEGER\"")), () -> { });
        assertTrue(refused.getExceptionMessage().contains("Type mismatch in column code of table Region: INTEGER does not match STRING."),
                refused.getExceptionMessage());
        // A header whose only column, label, matches none of region's columns yields an error in
        // the table result, not an exception.
        RdmTablesImportResult noColumn = context.getTable("region").importIntoImportInput(reader(new String[][] {{"label"}, {"x"}}).readTable(),
                () -> { });
        assertEquals(List.of("No column in the header matches any column in the imported table."),
                new ArrayList<>(noColumn.getTableResult("region").getErrors()));
    }

    /**
     * Each table whose import input the user imported into is listed among the user's import
     * inputs tables, not only the first one recorded.
     */
    @Test
    void listsEveryTableWhoseImportInputTheUserImportedInto() throws Exception {
        for (String entity : List.of("city", "country")) {
            // Each table gets its own one-row import into its import input, and each import must
            // succeed before the listing is checked.
            RdmTablesImportResult imported = context.getTable(entity).importIntoImportInput(
                    reader(new String[][] {{"code", "name"}, {"I1", "Imported"}}).readTable(), () -> { });
            assertFalse(imported.isError() || imported.threwException(), imported.toString());
        }
        List<String> tables = Arrays.stream(context.getInputsTables(true, null, null)).map(RdmEntityProxy::getEntityName)
                .collect(Collectors.toList());
        // containsAll rather than equality, because other cases may also have imported into import
        // inputs on this shared server.
        assertTrue(tables.containsAll(List.of("city", "country")), tables.toString());
    }

    /**
     * The import-row limit of the user's profile holds for the user's own session: two rows are
     * refused for a user whose profile allows one row per table.
     */
    @Test
    void refusesMoreImportedRowsThanTheUsersProfileAllows() throws Exception {
        // The importer role gets the same rights on city that start gave rdm, plus the code and
        // name columns, so the only thing left to refuse the import is the profile's row limit.
        context.assignEntitiesToRoles(Set.of("rdm_importer"), Set.of("city"), RdmRoleType.E, true, true, null);
        context.assignEntitiesToRoles(Set.of("rdm_importer"), Set.of("city"), RdmRoleType.E, true, null, true);
        context.assignToEntityToRoleColumns("city", "rdm_importer", Set.of("code", "name"), RdmRoleType.E);
        RdmTableProxy city = server.open("importer").getTable("city");
        // Two rows against a limit of one: the session opened for importer must throw, and the
        // message names the limit.
        Exception e = assertThrows(RdmSqlException.class, () -> city.importIntoImportInput(
                reader(new String[][] {{"code", "name"}, {"L1", "One"}, {"L2", "Two"}}).readTable(), () -> { }));
        assertTrue(e.getMessage().contains("The number of imported rows is greater than 1."), e.getMessage());
    }

    @Test
    void importsIntoTheEditCopyWithEachMoveToEditAction() throws Exception {
        RdmTableProxy city = context.getTable("city");
        // A plain import writes into the edit copy only: both rows are NEW there and the confirmed
        // view stays empty.
        assertEquals(2, city.importData(reader(new String[][] {{"code", "name"}, {"C1", "One"}, {"C2", "Two"}}).readTable(), () -> { })
                .getCountImported());
        assertEquals(List.of("C1:NEW", "C2:NEW"), rows("city", RdmRowSelectionInfo.EDIT));
        assertEquals(List.of(), rows("city", RdmRowSelectionInfo.CONFIRMED));

        // Merging with NEW and CHANGED states and the CONFIRM action confirms the rows in the
        // file. C1, which was NEW, and C3 appear as UNCHANGED in both views, while C2, absent from
        // the file, stays NEW in the edit copy only.
        assertFalse(context.importDataMerge(List.of("city"), reader(new String[][] {{"code", "name"}, {"C1", "Uno"}, {"C3", "Three"}}),
                new RdmEditedState[] {RdmEditedState.NEW, RdmEditedState.CHANGED}, RdmMoveToEditActionType.CONFIRM, null, false).isError());
        assertEquals(List.of("C1:UNCHANGED", "C3:UNCHANGED"), rows("city", RdmRowSelectionInfo.CONFIRMED));
        assertEquals(List.of("C1:UNCHANGED", "C2:NEW", "C3:UNCHANGED"), rows("city", RdmRowSelectionInfo.EDIT));

        // With MOVE_TO_CONFIRM, a date and true, C4 is added as NEW to the edit copy and is the
        // only row waiting for confirmation.
        assertFalse(context.importDataMerge(List.of("city"), reader(new String[][] {{"code", "name"}, {"C4", "Four"}}),
                new RdmEditedState[] {RdmEditedState.NEW}, RdmMoveToEditActionType.MOVE_TO_CONFIRM, new RdmInfiniteDate(new Date()), true).isError());
        assertEquals(List.of("C1:UNCHANGED", "C2:NEW", "C3:UNCHANGED", "C4:NEW"), rows("city", RdmRowSelectionInfo.EDIT));
        assertEquals(List.of("C4"), city.findRowsWaitingForConfirm(0, 10, RdmServerRangeType.ALL, new long[1], city.createFilter()).getRows()
                .stream().map(r -> r.getField("code").getValue()).collect(Collectors.toList()));
    }

    @Test
    void groupsAnInputByTheUniqueKeyAndMergesItsRepresentants() throws Exception {
        // Seeds the confirmed country rows CZ and SK, which the grouped input is compared against
        // below.
        context.importDataMerge(List.of("country"), reader(new String[][] {{"code", "name"}, {"CZ", "Czechia"}, {"SK", "Slovakia"}}),
                new RdmEditedState[] {RdmEditedState.NEW}, RdmMoveToEditActionType.CONFIRM, null, false);
        RdmTableProxy country = context.getTable("country");
        assertEquals(List.of("countryIn"), Arrays.asList(context.getInputNames("country")));
        assertEquals(List.of("country"), Arrays.stream(context.getInputsTables(false, List.of("countryIn"), null))
                .map(RdmEntityProxy::getEntityName).collect(Collectors.toList()));
        // The input brings a renamed CZ and a new DE with an extra source column; SK is absent
        // from it.
        country.getInput("countryIn").mergeData(reader(new String[][] {{"code", "name", "source"}, {"CZ", "Czech Republic", "crm"},
                {"DE", "Germany", "crm"}}).readTable());
        RdmRowSelectionInfo si = selection(RdmRowSelectionInfo.INPUTS);
        si.setInputs(Set.of("countryIn"));
        si.setInputShowRepresentants(true);
        // Grouping by the unique key places the input's CZ under the published CZ, and creating
        // representants then yields one for each published or new key.
        context.groupInputs(List.of("country"), si);
        context.createRepresentants(List.of("country"), si);
        assertEquals(List.of("code", "name", "source"), country.getInputMainColumns(si).stream().map(RdmInputMainColumn::getName)
                .collect(Collectors.toList()));
        // the published rows, each with its input row and representant; the new one is a representant
        assertEquals(List.of("countryr:NEW:DE[countryIn]", "null:CHANGED:CZ[countryIn, countryr]", "null:DELETED:SK[countryr]"),
                inputRows("country", si));
        // Input rows can be listed only with an inputs selection; asking for them with an edit
        // selection is refused.
        Exception e = assertThrows(RdmSecurityException.class, () -> country.findInputsMainRows(0, 10, country.createFilter(),
                selection(RdmRowSelectionInfo.EDIT), new long[1]));
        assertTrue(e.getMessage().startsWith("You cannot view input rows."), e.getMessage());

        // Merging the representants writes them into the edit copy: CZ changed, DE new and SK
        // deleted, matching the states shown in the input view.
        country.merge(new String[0], null, false);
        assertEquals(List.of("CZ:CHANGED", "DE:NEW", "SK:DELETED"), rows("country", RdmRowSelectionInfo.EDIT));
    }

    @Test
    void groupsWithoutAKeyJoinsAndDeletesRepresentants() throws Exception {
        // Seeds a confirmed Carl; person has no unique key, so grouping cannot match the input's
        // Carl to it.
        context.importDataMerge(List.of("person"), reader(new String[][] {{"name"}, {"Carl"}}),
                new RdmEditedState[] {RdmEditedState.NEW}, RdmMoveToEditActionType.CONFIRM, null, false);
        RdmTableProxy person = context.getTable("person");
        person.getInput("personIn").mergeData(reader(new String[][] {{"name"}, {"Carl"}, {"Dora"}}).readTable());
        RdmRowSelectionInfo si = selection(RdmRowSelectionInfo.INPUTS);
        si.setInputs(Set.of("personIn"));
        si.setInputShowRepresentants(true);
        // Without a key each input row stays on its own: the published Carl is shown as DELETED
        // and both input rows as NEW, with nothing under them.
        person.groupInputs(si, true);
        List<RdmInputMainRow> grouped = person.findInputsMainRows(0, 10, person.createFilter(), si, new long[1]);
        assertEquals(List.of("null:DELETED:Carl[]", "personIn:NEW:Carl[]", "personIn:NEW:Dora[]"), describe(grouped));

        // get(0) relies on the single confirmed person row, the Carl seeded above.
        long carl = person.findRows(0, 10, person.createFilter(), selection(RdmRowSelectionInfo.CONFIRMED), new long[1], null).getRows()
                .get(0).getId();
        // The input id of the personIn row whose first field is Carl, used to join it by hand.
        Long carlInput = grouped.stream().filter(r -> "personIn".equals(r.getInputName()) && "Carl".equals(r.getFields().get(0).getValue()))
                .findFirst().get().getInputId();
        // After the join, Carl's representant covers the joined input row, while Dora gets a new
        // representant of her own.
        person.joinInputRows(carl, Set.of(new IRdmEntity.RdmInputId(carlInput, "personIn")));
        context.createRepresentants(List.of("person"), si);
        assertEquals(List.of("null:UNCHANGED:Carl[personIn, personr]", "personr:NEW:Dora[personIn]"), inputRows("person", si));

        // Deleting the representants keeps the manual join: Carl still has personIn under it, and
        // Dora goes back to an unmatched input row.
        person.deleteRepresentants(null, false);
        assertEquals(List.of("null:UNCHANGED:Carl[personIn]", "personIn:NEW:Dora[]"), inputRows("person", si));
    }

    @Test
    void groupsBySoapService() throws Exception {
        RdmTableProxy shop = context.getTable("shop");
        // S7 appears twice with different names, so the service must put both rows into one group;
        // S8 forms a second one.
        shop.getInput("shopIn").mergeData(reader(new String[][] {{"code", "name"}, {"S7", "Seven"}, {"S7", "Seven again"}, {"S8", "Eight"}})
                .readTable());
        RdmRowSelectionInfo si = selection(RdmRowSelectionInfo.INPUTS);
        si.setInputs(Set.of("shopIn"));
        si.setInputShowRepresentants(true);
        context.groupInputs(List.of("shop"), si);
        context.createRepresentants(List.of("shop"), si);
        // One representant per group: S7's carries both input rows and S8's carries one.
        assertEquals(List.of("shopr:NEW:S7[shopIn, shopIn]", "shopr:NEW:S8[shopIn]"), inputRows("shop", si));
        shop.merge(new String[0], null, false);
        assertEquals(List.of("S7:NEW", "S8:NEW"), rows("shop", RdmRowSelectionInfo.EDIT));
        // Exactly one group call and one represent call, so no other case reaches the SOAP
        // service.
        assertEquals(List.of("group", "represent"), soapCalls);
    }

    /**
     * The input view's rows as source:state:first value[sources of the rows under it], sorted.
     */
    private static List<String> inputRows(String entity, RdmRowSelectionInfo si) throws Exception {
        RdmTableProxy table = context.getTable(entity);
        return describe(table.findInputsMainRows(0, 10, table.createFilter(), si, new long[1]));
    }

    /**
     * Formats each row as input name, edit state, first field value and the sorted input names of
     * its dependent rows, and then sorts the lines. A row without an input name prints null, and a
     * List prints as [a, b]; for example, DE under its representant becomes
     * countryr:NEW:DE[countryIn].
     */
    private static List<String> describe(List<RdmInputMainRow> rows) {
        return rows.stream().map(r -> r.getInputName() + ":" + r.getEditState() + ":" + r.getFields().get(0).getValue()
                + r.getDependentRows().stream().map(RdmInputMainRow::getInputName).sorted().collect(Collectors.toList()))
                .sorted().collect(Collectors.toList());
    }

    private static RdmStepCommunicationReader tagsReader(String text) throws Exception {
        // Reads the text as UTF-8 bytes.
        return new RdmStepCommunicationReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "rdmimport");
    }

    private static List<String> rows(String entity, RdmRowSelectionInfo.RdmViewMode mode) throws Exception {
        // Lists the view's rows as code:status, sorted, for example C1:NEW.
        return rows(entity, mode, "code");
    }

    private static List<String> rows(String entity, RdmRowSelectionInfo.RdmViewMode mode, String column) throws Exception {
        RdmTableProxy table = context.getTable(entity);
        return table.findRows(0, 10, table.createFilter(), selection(mode), new long[1], null).getRows().stream()
                .map(r -> r.getField(column).getValue() + ":" + r.getStatus()).sorted().collect(Collectors.toList());
    }

    /**
     * The grouping service: one group per code (negative pks ask for new rows); representants
     * carry the values of the group's first record.
     */
    private static String answer(byte[] request) throws Exception {
        // Namespace awareness is needed for getElementsByTagNameNS and getLocalName to return the
        // names used below.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // The first Body element in any namespace; its first element child is the call, and its
        // local name selects the kind of reply.
        Element body = (Element) factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement()
                .getElementsByTagNameNS("*", "Body").item(0);
        Element call = firstElement(body);
        soapCalls.add(call.getLocalName());
        StringBuilder out = new StringBuilder();
        Map<String, Integer> groups = new LinkedHashMap<>();
        Map<String, Map<String, String>> representants = new LinkedHashMap<>();
        // Every input element in SOAP_NS at any depth under the call, in document order.
        NodeList inputs = call.getElementsByTagNameNS(SOAP_NS, "input");
        for (int i = 0; i < inputs.getLength(); i++) {
            Map<String, String> values = new LinkedHashMap<>();
            // Each child element becomes a local name to text entry; a repeated name keeps its
            // last value.
            for (Node n = inputs.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    values.put(n.getLocalName(), n.getTextContent());
                }
            }
            String inputName = values.get("inputName");
            // Input elements without an inputName are skipped and contribute neither a mapping nor
            // a representant.
            if (inputName == null || inputName.isEmpty()) {
                continue;
            }
            if ("group".equals(call.getLocalName())) {
                // Groups are numbered by the first appearance of their code, starting at 1, and
                // sent as negative pks. For S7, S7, S8 the mappings carry -1, -1 and -2.
                int group = groups.computeIfAbsent(values.get("code"), c -> groups.size() + 1);
                out.append("<g:mapping><g:inputName>").append(inputName).append("</g:inputName><g:spk>").append(values.get("ac_order"))
                        .append("</g:spk><g:pk>").append(-group).append("</g:pk></g:mapping>");
            } else {
                // A represent call keeps the first input for each generatedPk, so a representant
                // takes that record's values.
                representants.putIfAbsent(values.get("generatedPk"), values);
            }
        }
        // Empty for a group call, whose reply holds only mappings; a represent call's reply holds
        // only representants.
        for (Map<String, String> values : representants.values()) {
            out.append("<g:representant>");
            for (String name : List.of("generatedPk", "code", "name")) {
                out.append("<g:").append(name).append(">").append(values.get(name)).append("</g:").append(name).append(">");
            }
            // generatedgPk repeats the generatedPk value of the same record.
            out.append("<g:generatedgPk>").append(values.get("generatedPk")).append("</g:generatedgPk></g:representant>");
        }
        // The reply element is the call's local name plus Response in the g namespace, for example
        // groupResponse.
        return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:g=\"" + SOAP_NS + "\"><soap:Body><g:"
                + call.getLocalName() + "Response>" + out + "</g:" + call.getLocalName() + "Response></soap:Body></soap:Envelope>";
    }

    /**
     * Skips text and other non-element nodes and returns null when the parent has no element
     * child.
     */
    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }
}
