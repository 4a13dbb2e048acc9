/*
 * Builds two published states of a country table before the tests run, each tagged, then checks
 * history, changes and tags through the operation context. start inserts CZ and DE and publishes
 * them as v1, redeploys so that the view's all-history table is built at startup, waits until a
 * new second begins, then renames CZ and adds AT and publishes v2. Because publish times are cut
 * to seconds, secondPublish divides the two publishes, and versions and changes print each from
 * and to date as publish 1 or 2. The import tests write their own stream of rows into the currency
 * and language tables.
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
import com.garnolor.rdm.commons.communication.RdmStepCommunicationReader;
import com.garnolor.rdm.commons.communication.RdmStepCommunicationWriter;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.RdmChangeRowsResult;
import com.garnolor.rdm.manager.data.IRdmEntity;
import com.garnolor.rdm.manager.data.RdmChangeRow;
import com.garnolor.rdm.manager.data.RdmConfirmResult;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSaveField;
import com.garnolor.rdm.manager.data.RdmServerRangeType;
import com.garnolor.rdm.manager.data.results.RdmTablesImportResult;
import com.garnolor.rdm.manager.startup.RdmStartupState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * History, changes and tags after two publishes of changed rows, the all-history table of a
 * view built at startup, and the history import, through the operation context.
 */
class RdmHistoryTest {

    /**
     * Shared by every test; redeployed once inside start.
     */
    static RdmTestServer server;
    static RdmOperationContext ctx;
    /**
     * Rebound with ctx after the redeploy, so the tests read through the second context.
     */
    static RdmTableProxy country;
    /**
     * Taken before the first save and cut to seconds, so it is no later than any publish time, as
     * findChanges needs for its lower bound.
     */
    static Date start;
    /**
     * The first whole second after publish 1; point prints dates before it as "1" and all others
     * as "2".
     */
    static Date secondPublish;

    @BeforeAll
    static void start() throws Exception {
        server = new RdmTestServer();
        assertEquals(RdmStartupState.SUCCESS, server.deploy(read("model.xml")));
        ctx = server.open(RdmTestServer.ADMIN);
        country = ctx.getTable("country");
        // Cutting to a whole second, e.g. 12345678 ms gives 12345000, keeps start at or below the
        // publish times, which are also cut to seconds.
        start = new Date(System.currentTimeMillis() / 1000 * 1000);
        // The tests address CZ as id 1 and DE as id 2.
        save(null, "CZ", "Czechia");
        save(null, "DE", "Germany");
        publish("v1");
        // A reboot builds the view's all-history table from the history at startup.
        assertEquals(RdmStartupState.SUCCESS, server.deploy(read("model.xml")));
        // A new context and table are taken after the redeploy, replacing those of the first
        // startup.
        ctx = server.open(RdmTestServer.ADMIN);
        country = ctx.getTable("country");
        // Publish times are cut to seconds: the second publish falls in a later second.
        secondPublish = new Date(System.currentTimeMillis() / 1000 * 1000 + 1000);
        // Sleeps until 10 ms past that second, e.g. from 12345678 ms to 12346010 for a
        // secondPublish of 12346000, so every time of publish 2 falls at or after it.
        Thread.sleep(secondPublish.getTime() - System.currentTimeMillis() + 10);
        // Renames CZ; the code argument is null, so the code field is added with a null value.
        save(1L, null, "Czech Republic");
        save(null, "AT", "Austria");
        publish("v2");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Inserts a row (null id) or edits one in the edit copy.
     */
    static void save(Long id, String code, String name) throws Exception {
        // A null code adds the column with a null field rather than omitting it.
        RdmRowToSaveDataProxy data = country.createToSaveData();
        data.add("code", code == null ? null : new RdmSaveField(code));
        data.add("name", new RdmSaveField(name));
        // A null id inserts a new row; otherwise the row is edited without recursion; either way
        // the save must return no error.
        assertNull(id == null ? country.newRow(data).getError() : country.editRow(id, data, false).getError());
    }

    static void publish(String tag) throws Exception {
        // A null id list with the EDIT mode moves the edited rows of the table to confirmation; a
        // null exception message means the move worked.
        assertNull(ctx.moveToConfirmation(country, null, country.createFilter(), false, mode(RdmRowSelectionInfo.EDIT)).getExceptionMessage());
        // Null tables with the ALL range confirm what was moved, and the tag names this publish.
        RdmConfirmResult result = ctx.confirmRows(RdmServerRangeType.ALL, null, tag, false);
        assertFalse(result.isError(), result.toString());
    }

    static RdmRowSelectionInfo mode(RdmRowSelectionInfo.RdmViewMode state) {
        RdmRowSelectionInfo si = new RdmRowSelectionInfo();
        si.setState(state);
        return si;
    }

    static RdmRowSelectionInfo allHistory(String... tags) {
        RdmRowSelectionInfo si = mode(RdmRowSelectionInfo.ALL_HISTORY);
        // No tags are passed as null rather than an empty set.
        si.setTags(tags.length == 0 ? null : Set.of(tags));
        return si;
    }

    /**
     * Each row as "code name from..to user [tags]", from and to as publish numbers 1 and 2.
     */
    static List<String> versions(RdmResultSetProxy rows) {
        // Example: "CZ Czechia 1..2 admin [v1]" is a version from publish 1 closed by publish 2
        // and tagged v1; an open end prints nothing after "..".
        return rows.getRows().stream().map(r -> r.getField("code").getValue() + " " + r.getField("name").getValue() + " "
                + point(r.getFrom()) + ".." + point(r.getTo()) + " " + r.getUsername() + (r.getTags().isEmpty() ? "" : " " + r.getTags()))
                .collect(Collectors.toList());
    }

    static String point(Date date) {
        // A null date prints "", a date before secondPublish "1", any other "2".
        return date == null ? "" : date.before(secondPublish) ? "1" : "2";
    }

    @Test
    void keepsEachPublishedVersion() throws Exception {
        long[] total = new long[1];
        // The detail history of CZ is read one version per page, newest first: offset 0 gives the
        // current name and a total of 2, offset 1 the old one.
        assertEquals(List.of("CZ Czech Republic 2.. admin"), versions(country.findDetailHistory(1L, 0, 1, total)));
        assertEquals(2, total[0]);
        assertEquals(List.of("CZ Czechia 1..2 admin"), versions(country.findDetailHistory(1L, 1, 1, total)));
        // An id with no rows gives an empty page and sets the total to 0.
        assertEquals(0, country.findDetailHistory(99L, 0, 10, total).getRows().size());
        assertEquals(0, total[0]);

        // The table's all-history lists all four versions with their tags.
        assertEquals(List.of("CZ Czechia 1..2 admin [v1]", "CZ Czech Republic 2.. admin [v2]", "DE Germany 1.. admin [v1]", "AT Austria 2.. admin [v2]"),
                versions(country.findRows(0, 10, country.createFilter(), allHistory(), total, null)));
        assertEquals(4, total[0]);
        RdmRowSelectionInfo between = mode(RdmRowSelectionInfo.HISTORY);
        // Half a second before secondPublish is after publish 1, which was cut to a second no
        // later than secondPublish minus 1000, and before publish 2, so the state of v1 is shown.
        between.setDate(new Date(secondPublish.getTime() - 500));
        assertEquals(List.of("CZ Czechia 1..2 admin", "DE Germany 1.. admin"), versions(country.findRows(0, 10, country.createFilter(), between, total, null)));

        // The view's all-history table, built at startup, gets one version per change only.
        RdmViewProxy view = ctx.getView("country_view");
        // The view's all-history table, built at startup, lists its versions in another order and
        // carries no tags.
        assertEquals(List.of("CZ Czechia 1..2 admin", "DE Germany 1.. admin", "CZ Czech Republic 2.. admin", "AT Austria 2.. admin"),
                versions(view.findRows(0, 10, view.createFilter(), allHistory(), total, null)));
        assertEquals(2, view.findDetailHistory(1L, 0, 10, total).getRows().size());

        // Editing a row that does not exist is answered with the code's message.
        RdmRowToSaveDataProxy data = country.createToSaveData();
        data.add("name", new RdmSaveField("Nowhere"));
        // Id 99 has no row, and the edit answers with the row permission message.
        assertEquals("Can't edit row because of row permissions on current values.", country.editRow(99L, data, false).getError());
    }

    @Test
    void findsChangesBetweenPoints() throws Exception {
        long[] total = new long[1];
        // From start to now every change is found, newest first; each line reads "status user
        // from..to [column=old>new]".
        RdmChangeRowsResult all = ctx.findChanges(start, new Date(), 0, 10, null, null, total, null);
        assertEquals(List.of("NEW admin 2.. [code=null>AT, name=null>Austria]", "CHANGED admin 2.. [code=CZ>CZ, name=Czechia>Czech Republic]",
                "NEW admin 1.. [code=null>DE, name=null>Germany]", "NEW admin 1..2 [code=null>CZ, name=null>Czechia]"), changes(all));
        assertEquals(4, total[0]);
        // From secondPublish on, only the v2 changes of the country entity are found.
        assertEquals(List.of("NEW admin 2.. [code=null>AT, name=null>Austria]", "CHANGED admin 2.. [code=CZ>CZ, name=Czechia>Czech Republic]"),
                changes(ctx.findChanges(secondPublish, new Date(), 0, 10, null, new String[] {"country"}, total, null)));
        assertEquals(2, total[0]);
        // No change was made by a user named "nobody", so the result is empty.
        assertEquals(0, ctx.findChanges(start, new Date(), 0, 10, "nobody", null, total, null).size());
        assertEquals(List.of("admin"), ctx.getUsersInEntityHistory("country").stream().map(Object::toString).collect(Collectors.toList()));
    }

    static List<String> changes(RdmChangeRowsResult result) {
        // The hidden value holds the value before the change and the value the one after, e.g.
        // "name=Czechia>Czech Republic"; a NEW row has null before.
        return result.getRows().stream().map((RdmChangeRow r) -> r.getStatus() + " " + r.getUsername() + " " + point(r.getFrom()) + ".." + point(r.getTo()) + " "
                + r.getAttrs().stream().map(a -> a.getName() + "=" + a.getHiddenValue() + ">" + a.getValue()).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    @Test
    void tagsHistoryPoints() throws Exception {
        // The context lists all tags sorted by name.
        assertEquals(List.of("v1", "v2"), Arrays.asList(ctx.getTags()));
        assertEquals(Set.of("v1", "v2"), Set.of(ctx.getTags("country")));
        long[] total = new long[1];
        assertEquals(List.of("CZ Czechia 1..2 admin [v1]", "DE Germany 1.. admin [v1]"), versions(country.findRows(0, 10, country.createFilter(), allHistory("v1"), total, null)));

        // The second v1 row is DE, as the list just checked shows; its hcn picks that very
        // version.
        Long germanyV1 = country.findRows(0, 10, country.createFilter(), allHistory("v1"), total, null).getRows().get(1).getHcn();
        Set<IRdmEntity.RdmHistoryId> germany = Set.of(new IRdmEntity.RdmHistoryId(2L, germanyV1));
        country.addTags("gold", germany);
        assertEquals(List.of("DE Germany 1.. admin [gold, v1]"), versions(country.findRows(0, 10, country.createFilter(), allHistory("gold"), total, null)));
        assertEquals(List.of("gold", "v1", "v2"), Arrays.asList(ctx.getTags()));
        // After removing gold from DE no row carries it, and the context no longer lists it.
        country.removeTags("gold", germany);
        assertEquals(0, country.findRows(0, 10, country.createFilter(), allHistory("gold"), total, null).getRows().size());
        assertEquals(List.of("v1", "v2"), Arrays.asList(ctx.getTags()));

        // An unknown entity is looked up last among the data sets, whose message answers.
        RdmException e = assertThrows(RdmException.class, () -> ctx.getTags("nowhere"));
        // Only the start of the message is checked, since it goes on after "nowhere.".
        assertTrue(e.getMessage().startsWith("Unknown data set nowhere."), e.getMessage());
    }

    @Test
    void readsTaggedVersionsValidAtAPublish() throws Exception {
        long[] total = new long[1];
        // The first v2 row is CZ's current version; its hcn stands for publish 2.
        Long v2 = country.findRows(0, 10, country.createFilter(), allHistory("v2"), total, null).getRows().get(0).getHcn();
        RdmRowSelectionInfo atV2 = allHistory("v1");
        // Among v1 versions, only those still valid at publish 2 remain: CZ's "Czechia" was closed
        // there, DE's was not.
        atV2.setAtHcn(v2);
        assertEquals(List.of("DE Germany 1.. admin [v1]"), versions(country.findRows(0, 10, country.createFilter(), atV2, total, null)));
        RdmRowSelectionInfo publishedAtV2 = allHistory("v1", "v2");
        // Of the v1 and v2 versions, this keeps those published at publish 2's hcn, so only the v2
        // versions are listed.
        publishedAtV2.setPublishedAtHcn(v2);
        assertEquals(List.of("CZ Czech Republic 2.. admin [v2]", "AT Austria 2.. admin [v2]"),
                versions(country.findRows(0, 10, country.createFilter(), publishedAtV2, total, null)));
    }

    @Test
    void importsHistory() throws Exception {
        RdmTableProxy currency = ctx.getTable("currency");
        // Empty to dates become null in reader, so a version without one stays open; rows of the
        // same code become versions of one row.
        RdmTablesImportResult result = currency.importHistoryData("d_from", "d_to", new String[] {"code"},
                reader(new String[] {"code", "name", "d_from", "d_to"}, new String[][] {{"EUR", "Euro", "2021-01-01 00:00:00", ""},
                        {"EUR", "Euro old", "2020-01-01 00:00:00", "2021-01-01 00:00:00"}, {"CZK", "Koruna", "2020-06-01 00:00:00", ""}}),
                new SerializerFormat().datetimeFormat("yyyy-MM-dd HH:mm:ss"));
        assertFalse(result.isError(), result.toString());
        // Each of the three input rows is imported as a version.
        assertEquals(3, result.getTableResult("currency").getCountImported());
        long[] total = new long[1];
        // Rows of one code become versions of one row, ordered by their from dates.
        assertEquals(List.of("1 Euro old NEW", "1 Euro CHANGED", "2 Koruna NEW"), currency.findRows(0, 10, currency.createFilter(), allHistory(), total, null)
                .getRows().stream().map(r -> r.getId() + " " + r.getField("name").getValue() + " " + r.getStatus()).collect(Collectors.toList()));
        assertEquals(3, total[0]);

        // The stream has no d_to column and an unknown column rate, so the import fails with both
        // errors; key columns and format are null here.
        result = currency.importHistoryData("d_from", "d_to", null, reader(new String[] {"code", "rate", "d_from"}, new String[0][]), null);
        assertTrue(result.isError());
        assertEquals(List.of(" unknown column 'rate' ", "To column not found."), result.getTableResult("currency").getErrors());
    }

    @Test
    void importsHistoryUnderTheCallersColumnNames() throws Exception {
        RdmTableProxy language = ctx.getTable("language");
        SerializerFormat format = new SerializerFormat().datetimeFormat("yyyy-MM-dd HH:mm:ss");
        // The from and to columns here carry the table's own date column names.
        RdmTablesImportResult result = language.importHistoryData("valid_from", "valid_to", new String[] {"code"},
                reader(new String[] {"code", "name", "valid_from", "valid_to"}, new String[][] {{"EN", "English", "2021-01-01 00:00:00", ""},
                        {"EN", "Old English", "2020-01-01 00:00:00", "2021-01-01 00:00:00"}, {"CS", "Czech", "2021-02-01 00:00:00", ""},
                        {"CS", "Bohemian", "2020-02-01 00:00:00", "2021-02-01 00:00:00"}}), format);
        assertFalse(result.isError(), result.toString());
        long[] total = new long[1];
        // The all-history list orders versions by id and then by from date.
        assertEquals(List.of("1 Old English 2020-01-01..2021-01-01", "1 English 2021-01-01..", "2 Bohemian 2020-02-01..2021-02-01", "2 Czech 2021-02-01.."),
                dated(language.findRows(0, 10, language.createFilter(), allHistory(), total, null)));
        // The detail history of row 1 lists the newest version first.
        assertEquals(List.of("1 English 2021-01-01..", "1 Old English 2020-01-01..2021-01-01"), dated(language.findDetailHistory(1L, 0, 10, total)));

        // d_from is not a column of the table, so it is reported unknown and the from column is
        // not found.
        result = language.importHistoryData("valid_from", "valid_to", null, reader(new String[] {"code", "d_from", "valid_to"}, new String[0][]), format);
        assertEquals(List.of(" unknown column 'd_from' ", "From column not found."), result.getTableResult("language").getErrors());
    }

    /**
     * Each row as "id name from..to", the dates as days.
     */
    static List<String> dated(RdmResultSetProxy rows) {
        // A null from or to date prints nothing, so "1 English 2021-01-01.." is an open version.
        return rows.getRows().stream().map(r -> r.getId() + " " + r.getField("name").getValue() + " " + (r.getFrom() == null ? "" : String.format("%tF", r.getFrom()))
                + ".." + (r.getTo() == null ? "" : String.format("%tF", r.getTo()))).collect(Collectors.toList());
    }

    /**
     * The rows as the steps send a table.
     */
    static RdmStepCommunicationReader reader(String[] header, String[][] rows) throws Exception {
        // The header is given apart from the rows, so every array entry is a value row.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try (RdmStepCommunicationWriter writer = new RdmStepCommunicationWriter(os, "history", (name, value) -> { }, false, null)) {
            writer.writeTable(new IDataTableProvider() {
                // Starts at -1 because there is no header row in the data: the first nextRow moves
                // to row 0.
                private int row = -1;

                @Override
                public boolean nextRow() {
                    return ++row < rows.length;
                }

                @Override
                public String getColumnValue(int i) {
                    // An empty string is sent as null, which the history import reads as a missing
                    // date.
                    return rows[row][i].isEmpty() ? null : rows[row][i];
                }

                @Override
                public String[] getColumnNames() {
                    return header;
                }

                @Override
                public int getColumnCount() {
                    return header.length;
                }

                @Override
                public boolean isColumnString(int i) {
                    return true;
                }
            });
        }
        // The reader takes the same boundary name as the writer above, "history".
        return new RdmStepCommunicationReader(new ByteArrayInputStream(os.toByteArray()), "history", false);
    }

    private static String read(String name) throws Exception {
        // Resources are read from the /history folder of the test class path as UTF-8 text.
        try (InputStream in = RdmHistoryTest.class.getResourceAsStream("/history/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
