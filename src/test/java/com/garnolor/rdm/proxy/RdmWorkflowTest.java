package com.garnolor.rdm.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.rdm.RdmTestServer;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.data.RdmConfirmResult;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSaveField;
import com.garnolor.rdm.manager.data.RdmServerRangeType;
import com.garnolor.rdm.manager.data.RdmSetOfTablesIds;
import com.garnolor.rdm.manager.startup.RdmStartupState;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The workflow jobs of an operation context: rows edited in a user's session move to
 * confirmation and are published (confirmed) or rejected.
 */
class RdmWorkflowTest {

    static RdmTestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new RdmTestServer();
        assertEquals(RdmStartupState.SUCCESS, server.deploy(read("model.xml")));
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void editedRowsArePublished() throws Exception {
        RdmOperationContext ctx = server.open(RdmTestServer.ADMIN);
        RdmTableProxy country = ctx.getTable("country");
        long cz = insert(country, "CZ", "Czechia");
        long sk = insert(country, "SK", "Slovakia");

        assertEquals(Map.of("CZ", RdmRowEditState.NEW, "SK", RdmRowEditState.NEW), states(country, RdmRowSelectionInfo.EDIT));
        await(ctx.moveToConfirmation(country, List.of(cz, sk), country.createFilter(), false, edit()));
        assertEquals(Map.of("CZ", "Waiting for confirm", "SK", "Waiting for confirm"), workflowStates(country));
        assertEquals(2, country.findRowsWaitingForConfirm(0, 10, RdmServerRangeType.ALL, new long[1], country.createFilter())
                .getRows().size());
        assertEquals("2 new of 2", edited(ctx, "country"));

        RdmConfirmResult result = await(ctx.confirmRows(RdmServerRangeType.ALL, tables("country"), "first", false));
        assertFalse(result.isError(), result.toString());

        assertEquals(Map.of("CZ", RdmRowEditState.UNCHANGED, "SK", RdmRowEditState.UNCHANGED),
                states(country, RdmRowSelectionInfo.CONFIRMED));
        assertNull(edited(ctx, "country"));
        assertEquals(List.of("first"), List.of(ctx.getTags()));
        JSONObject data = server.graphql(RdmTestServer.ADMIN,
                "{ getRowCount(name: \"country\") listEntityData(name: \"country\", size: 10) { fields { name value } } }", Map.of())
                .getJSONObject("data");
        assertEquals(2, data.getLong("getRowCount"));
        assertTrue(data.getJSONArray("listEntityData").toString().contains("Slovakia"), data.toString());
    }

    @Test
    void rejectedAndReturnedRowsStayEdited() throws Exception {
        RdmOperationContext ctx = server.open(RdmTestServer.ADMIN);
        RdmTableProxy currency = ctx.getTable("currency");
        long eur = insert(currency, "EUR", "Euro");
        long usd = insert(currency, "USD", "Dollar");
        await(ctx.moveToConfirmation(currency, List.of(eur, usd), currency.createFilter(), false, edit()));

        await(ctx.rejectRows(RdmServerRangeType.ALL, tables("currency"), false));
        assertEquals(Map.of("EUR", "Edited", "USD", "Edited"), workflowStates(currency));
        assertEquals(Map.of("EUR", RdmRowEditState.NEW, "USD", RdmRowEditState.NEW), states(currency, RdmRowSelectionInfo.EDIT));
        assertEquals(Map.of(), states(currency, RdmRowSelectionInfo.CONFIRMED));

        await(ctx.moveToConfirmation(currency, List.of(eur, usd), currency.createFilter(), false, edit()));
        await(ctx.returnToEdit(currency, List.of(eur), currency.createFilter(), false, edit()));
        assertEquals(Map.of("EUR", "Edited", "USD", "Waiting for confirm"), workflowStates(currency));
    }

    /** The summary of the rows of the table that wait for confirmation, null for none. */
    static String edited(RdmOperationContext ctx, String table) {
        for (RdmManager.RdmEditTableSummary summary : ctx.findEditedTables(RdmServerRangeType.ALL)) {
            if (summary.getTableName().equals(table)) {
                return summary.getNewCount() + " new of " + summary.getAllCount();
            }
        }
        return null;
    }

    static RdmSetOfTablesIds tables(String name) {
        RdmSetOfTablesIds ids = new RdmSetOfTablesIds();
        ids.add(name, null);
        return ids;
    }

    /** Code to workflow state of the rows that findRows shows in EDIT mode. */
    static Map<String, String> workflowStates(RdmEntityProxy table) throws Exception {
        Map<String, String> out = new TreeMap<>();
        for (IRdmRowProxy row : table.findRows(0, 100, table.createFilter(), edit(), new long[1], null).getRows()) {
            out.put(String.valueOf(row.getField("code").getValue()), row.getWorkflowStateName());
        }
        return out;
    }

    static long insert(RdmEntityProxy table, String code, String name) throws Exception {
        RdmRowToSaveDataProxy row = table.createToSaveData();
        row.add("code", new RdmSaveField(code));
        row.add("name", new RdmSaveField(name));
        RdmNewEditRowMessengerProxy saved = table.newRow(row);
        assertNull(saved.getError());
        return saved.getGpk();
    }

    static RdmRowSelectionInfo edit() {
        RdmRowSelectionInfo rsi = new RdmRowSelectionInfo();
        rsi.setState(RdmRowSelectionInfo.EDIT);
        return rsi;
    }

    /** Code to state of the rows that findRows shows in the given mode. */
    static Map<String, RdmRowEditState> states(RdmEntityProxy table, RdmRowSelectionInfo.RdmViewMode mode) throws Exception {
        RdmRowSelectionInfo rsi = new RdmRowSelectionInfo();
        rsi.setState(mode);
        Map<String, RdmRowEditState> out = new TreeMap<>();
        for (IRdmRowProxy row : table.findRows(0, 100, table.createFilter(), rsi, new long[1], null).getRows()) {
            out.put(String.valueOf(row.getField("code").getValue()), row.getStatus());
        }
        return out;
    }

    static <R extends RdmOperationsScheduler.RdmOperationResult> R await(R result) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!result.isFinished() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(result.isFinished(), "operation did not finish");
        assertFalse(result.threwException(), result.getExceptionStack());
        return result;
    }

    static String read(String name) throws Exception {
        try (InputStream in = RdmWorkflowTest.class.getResourceAsStream("/workflow/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
