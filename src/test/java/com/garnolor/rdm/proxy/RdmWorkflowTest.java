package com.garnolor.rdm.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.rdm.RdmTestServer;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.data.RdmConfirmResult;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSaveField;
import com.garnolor.rdm.manager.data.RdmServerRangeType;
import com.garnolor.rdm.manager.startup.RdmStartupState;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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
        RdmConfirmResult result = await(ctx.confirmRows(RdmServerRangeType.ALL, null, "first", false));
        assertFalse(result.isError(), result.toString());

        assertEquals(Map.of("CZ", RdmRowEditState.UNCHANGED, "SK", RdmRowEditState.UNCHANGED),
                states(country, RdmRowSelectionInfo.CONFIRMED));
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
