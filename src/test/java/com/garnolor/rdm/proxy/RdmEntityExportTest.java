/*
 * Exports the published rows of one model through an operation context and checks the bytes: text
 * and CSV with chosen or system columns, a filter with a parent relation, an .xls workbook read
 * back with Apache POI, and an export by tags. start imports three tables in one communication
 * stream and confirms them, grants region edit rights and tags every region version v1; the tests
 * only read that data. The tag export is written to bytes and imported into a second server with
 * the same model, where the imported inputs are merged into the edit copy.
 */
package com.garnolor.rdm.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.io.line.IDataTableProvider;
import com.garnolor.rdm.RdmTestServer;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.types.RdmEditedState;
import com.garnolor.rdm.commons.types.RdmMoveToEditActionType;
import com.garnolor.rdm.manager.RdmTagsExportHeader;
import com.garnolor.rdm.manager.data.IRdmEntity;
import com.garnolor.rdm.manager.data.RdmExportHeadersType;
import com.garnolor.rdm.manager.data.RdmExportType;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.data.export.RdmExportColumnType;
import com.garnolor.rdm.manager.data.export.RdmExportIdColumn;
import com.garnolor.rdm.manager.data.results.RdmTablesImportResult;
import com.garnolor.rdm.manager.persistence.RdmRoleType;
import com.garnolor.rdm.manager.startup.RdmStartupState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Exports of an entity's published rows (TXT, CSV, Excel; chosen and system columns, a filter,
 * a parent relation) and the export by tags that an empty instance imports back.
 */
class RdmEntityExportTest {

    /**
     * The writer and every reader of a stream must use the same boundary, or the reader cannot
     * find the parts the writer wrote.
     */
    private static final String BOUNDARY = "rdmexport";
    /**
     * Text exports begin with this byte order mark, so expected texts start with it and
     * exportsSystemColumnsWithoutHeaders cuts it off with substring(1).
     */
    private static final String BOM = "\uFEFF";

    private static RdmTestServer server;
    private static RdmOperationContext context;

    @BeforeAll
    static void start() throws Exception {
        // This server has default settings and serves every test but the tag import, which needs
        // an empty second server.
        server = new RdmTestServer();
        assertEquals(RdmStartupState.SUCCESS, server.deploy(resource("/export/model.xml")));
        context = server.open(RdmTestServer.ADMIN);
        // The three tables go into one stream in this order; the NEW state with CONFIRM publishes
        // the rows at once. "=Slovakia" feeds the formula guard test and "1;2" feeds the refs
        // column the workbook export refuses.
        RdmTablesImportResult published = context.importDataMerge(List.of("country", "city", "region"), reader(
                new String[][] {{"code", "name", "refs"}, {"CZ", "Czechia", "1;2"}, {"SK", "=Slovakia", ""}},
                new String[][] {{"name", "country_code", "population"}, {"Brno", "CZ", "380000"}, {"Ostrava", "CZ", "280000"},
                        {"Bratislava", "SK", "475000"}},
                new String[][] {{"code", "name"}, {"BO", "Bohemia"}, {"MO", "Moravia"}}),
                new RdmEditedState[] {RdmEditedState.NEW}, RdmMoveToEditActionType.CONFIRM, null, false);
        assertFalse(published.isError(), published.toString());
        // an import into a table needs a role with the edit, create and delete rights on it
        context.assignEntitiesToRoles(Set.of("rdm"), Set.of("region"), RdmRoleType.E, true, true, null);
        // The first call passes true in the create position and the second in the delete position,
        // each with null in the other.
        context.assignEntitiesToRoles(Set.of("rdm"), Set.of("region"), RdmRoleType.E, true, null, true);
        RdmTableProxy region = context.getTable("region");
        // Every history version of region is tagged v1 by its id and hcn, so the tag export holds
        // exactly these rows.
        region.addTags("v1", region.findRows(0, 10, region.createFilter(), selection(RdmRowSelectionInfo.ALL_HISTORY), new long[1], null)
                .getRows().stream().map(r -> new IRdmEntity.RdmHistoryId(r.getId(), r.getHcn())).collect(Collectors.toSet()));
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void exportsChosenColumnsAsTxtAndCsvWithTheFormulaGuard() throws Exception {
        List<RdmExportIdColumn> columns = List.of(column("code"), column("name"));
        // The text export with column names writes every value quoted and keeps "=Slovakia" as it
        // is.
        assertEquals(BOM + "\"code\",\"name\"\n\"CZ\",\"Czechia\"\n\"SK\",\"=Slovakia\"\n",
                export("country", RdmExportType.TXT, RdmExportHeadersType.NAMES, columns, false, null, null, null));
        // The CSV export writes the model's labels, and puts a quote before a value starting with
        // "=", so that a spreadsheet reads it as text.
        assertEquals(BOM + "\"Code\",\"Name\"\n\"CZ\",\"Czechia\"\n\"SK\",\"'=Slovakia\"\n",
                export("country", RdmExportType.CSV, RdmExportHeadersType.LABELS, columns, false, null, null, null));
    }

    @Test
    void exportsSystemColumnsWithoutHeaders() throws Exception {
        // With no headers each line is one city, so three cities give three lines; system true
        // adds columns in front.
        List<String> lines = List.of(export("city", RdmExportType.CSV, RdmExportHeadersType.NO_HEADERS, null, true, null, null, null)
                .substring(1).split("\n"));
        assertEquals(3, lines.size(), lines.toString());
        // Two numeric system columns come first; population is a number and is written unquoted.
        assertTrue(lines.get(0).matches("\\d+,\\d+,\"Brno\",\"CZ\",380000"), lines.toString());
    }

    @Test
    void exportsTheFilteredChildrenOfAParent() throws Exception {
        RdmTableProxy country = context.getTable("country");
        // CZ's row id is looked up among the confirmed rows, since the relation export needs the
        // parent's id.
        long cz = country.findRows(0, 10, country.createFilter(), selection(RdmRowSelectionInfo.CONFIRMED), new long[1], null).getRows()
                .stream().filter(r -> "CZ".equals(r.getField("code").getValue())).findFirst().get().getId();
        RdmTableFilter filter = context.getTable("city").createFilter();
        // The SQL condition keeps Brno (380000) and drops Ostrava (280000); the city_country
        // relation with CZ's id drops Bratislava, so one row remains.
        filter.addNativeSqlAndCondition("population > 300000");
        assertEquals(BOM + "\"name\",\"country_code\",\"population\"\n\"Brno\",\"CZ\",380000\n",
                export("city", RdmExportType.TXT, RdmExportHeadersType.NAMES, null, false, filter, "city_country", cz));
        // An unknown relation name ends in a NullPointerException whose message is "No such
        // relation.".
        Exception e = assertThrows(NullPointerException.class,
                () -> export("city", RdmExportType.TXT, RdmExportHeadersType.NAMES, null, false, null, "city_region", cz));
        assertEquals("No such relation.", e.getMessage());
    }

    @Test
    void exportsExcelThatPoiOpens() throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        RdmTableProxy city = context.getTable("city");
        // The workbook export takes null in the last argument, where the text helper passes the
        // line break "\n".
        city.export(os, selection(RdmRowSelectionInfo.CONFIRMED), city.createFilter(), null, null, RdmExportType.EXCEL,
                RdmExportHeadersType.LABELS, List.of(column("name"), column("population")), false, null, null);
        List<String> rows = new ArrayList<>();
        // HSSFWorkbook reads the .xls format from the bytes; each row of the first sheet becomes
        // "cell0|cell1".
        try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(os.toByteArray()))) {
            for (Row row : workbook.getSheetAt(0)) {
                rows.add(row.getCell(0) + "|" + row.getCell(1));
            }
        }
        // Numeric cells come back as doubles, so 380000 reads as "380000.0", while the header row
        // holds the labels.
        assertEquals(List.of("Name|Population", "Brno|380000.0", "Ostrava|280000.0", "Bratislava|475000.0"), rows);
    }

    @Test
    void excelRefusesAColumnTypeItHasNoCellFor() throws Exception {
        RdmTableProxy country = context.getTable("country");
        // The refs column is of a type the workbook writer has no cell for, so the export stops
        // with an IllegalStateException.
        Exception e = assertThrows(IllegalStateException.class, () -> country.export(new ByteArrayOutputStream(),
                selection(RdmRowSelectionInfo.CONFIRMED), country.createFilter(), null, null, RdmExportType.EXCEL,
                RdmExportHeadersType.NAMES, List.of(column("refs")), false, null, null));
        assertEquals("Internal error.", e.getMessage());
    }

    @Test
    void exportByTagsImportsBackIntoAnEmptyInstance() throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The writer is closed by the try before the bytes are read, so the stream is complete.
        try (RdmStepCommunicationWriter writer = new RdmStepCommunicationWriter(os, BOUNDARY, (n, v) -> { }, true, null)) {
            context.exportByTags(new String[] {"v1"}, null, null, RdmTagsExportHeader.RdmTagsExportType.TXT, writer);
        }
        // The stream starts with a header bean, read here to list the tables it holds: region
        // alone, as only region rows carry v1.
        RdmTagsExportHeader header = new RdmStepCommunicationReader(new ByteArrayInputStream(os.toByteArray()), BOUNDARY)
                .readBean(new RdmTagsExportHeader());
        assertEquals(List.of("region"), header.getTables().stream().map(RdmTagsExportHeader.RdmTagsExportTableDesc::getName)
                .collect(Collectors.toList()));

        // a second server with the same model and no rows (deployed without GraphQL, whose schema
        // is bound to the first server of this JVM)
        try (RdmTestServer empty = new RdmTestServer()) {
            // Only config and model are deployed, without validators, so the new server starts
            // with the same tables and no rows.
            assertEquals(RdmStartupState.SUCCESS, empty.deployFiles(Map.of("config.xml", resource("/config/config.xml"),
                    "model.xml", resource("/export/model.xml"))));
            RdmOperationContext target = empty.open(RdmTestServer.ADMIN);
            // The empty server needs the same region rights as the first one before it can import.
            target.assignEntitiesToRoles(Set.of("rdm"), Set.of("region"), RdmRoleType.E, true, true, null);
            target.assignEntitiesToRoles(Set.of("rdm"), Set.of("region"), RdmRoleType.E, true, null, true);
            // The region table is checked empty before the import so that the rows found
            // afterwards come only from the stream.
            assertEquals(List.of(), rows(target, "region", RdmRowSelectionInfo.CONFIRMED));

            // The same bytes are read again through a new reader; the second argument is a
            // callback that does nothing here.
            RdmTablesImportResult imported = target.importData(new RdmStepCommunicationReader(new ByteArrayInputStream(os.toByteArray()),
                    BOUNDARY), () -> { });
            assertFalse(imported.isError() || imported.threwException(), imported.toString());
            RdmTableProxy region = target.getTable("region");
            RdmRowSelectionInfo importInput = selection(RdmRowSelectionInfo.INPUTS);
            // The import flag selects the inputs left by the import, and representants are made
            // from them before merge puts them into the edit copy.
            importInput.setInputImport(true);
            region.createRepresentantsFromInputs(importInput);
            region.merge(new String[0], null, true);
            // Both tagged regions arrive as NEW rows of the edit copy, as codes sorted with their
            // status.
            assertEquals(List.of("BO:NEW", "MO:NEW"), rows(target, "region", RdmRowSelectionInfo.EDIT));
        }
    }

    private static String export(String entity, RdmExportType type, RdmExportHeadersType headers, Collection<RdmExportIdColumn> columns,
            boolean system, RdmTableFilter filter, String relation, Long parentId) throws Exception {
        RdmTableProxy table = context.getTable(entity);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // A null filter is replaced by the table's default filter; "\n" sets the line break the
        // expected texts use.
        table.export(os, selection(RdmRowSelectionInfo.CONFIRMED), filter == null ? table.createFilter() : filter, relation, parentId,
                type, headers, columns, system, null, "\n");
        return os.toString(StandardCharsets.UTF_8);
    }

    private static List<String> rows(RdmOperationContext context, String entity, RdmRowSelectionInfo.RdmViewMode mode) throws Exception {
        RdmTableProxy table = context.getTable(entity);
        // Each row prints as "code:status", and the list is sorted so that the order does not
        // depend on the query.
        return table.findRows(0, 10, table.createFilter(), selection(mode), new long[1], null).getRows().stream()
                .map(r -> r.getField("code").getValue() + ":" + r.getStatus()).sorted().collect(Collectors.toList());
    }

    static RdmRowSelectionInfo selection(RdmRowSelectionInfo.RdmViewMode mode) {
        RdmRowSelectionInfo si = new RdmRowSelectionInfo();
        si.setState(mode);
        return si;
    }

    private static RdmExportIdColumn column(String name) {
        // Every chosen column is exported with the NORMAL column type.
        return new RdmExportIdColumn(name, RdmExportColumnType.NORMAL);
    }

    static String resource(String name) throws Exception {
        // A missing resource gives a null stream, and readAllBytes then throws a
        // NullPointerException.
        try (InputStream in = RdmEntityExportTest.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A communication stream of the given tables, each given by its header row and value rows.
     */
    static RdmStepCommunicationReader reader(String[][]... tables) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // All tables go into one stream under the shared boundary; closing the writer completes it
        // before the bytes are copied.
        try (RdmStepCommunicationWriter writer = new RdmStepCommunicationWriter(os, BOUNDARY, (n, v) -> { }, true, null)) {
            for (String[][] table : tables) {
                writer.writeTable(new IDataTableProvider() {
                    // Starts at 0, the header row; the first nextRow moves to 1, so the header is
                    // never read as values.
                    private int row;

                    @Override
                    public boolean nextRow() {
                        // A table of one header and two value rows answers true twice, for rows 1
                        // and 2, then false.
                        return ++row < table.length;
                    }

                    @Override
                    public String getColumnValue(int i) {
                        return table[row][i];
                    }

                    @Override
                    public String[] getColumnNames() {
                        return table[0];
                    }

                    @Override
                    public int getColumnCount() {
                        return table[0].length;
                    }

                    @Override
                    public boolean isColumnString(int i) {
                        // Every column is declared a string, so numbers such as 380000 are sent as
                        // text and converted on import.
                        return true;
                    }
                });
            }
        }
        // The reader uses the same boundary the writer used above.
        return new RdmStepCommunicationReader(new ByteArrayInputStream(os.toByteArray()), BOUNDARY);
    }
}
