/*
 * Runs workflow scenarios against one shared test server. Rows inserted in a context's edit move
 * to confirmation, may pass configured steps and statements, and are then published by confirmRows
 * or rejected or returned to edit. A loopback HTTP server stands in for two services whose URL the
 * RDM server is given: the SOAP final validation, which faults on any request containing BAD, and
 * the token endpoint of the sign-in server. await polls scheduled operations until they finish,
 * and static helpers, also used by RdmSecurityTest, read rows back as maps sorted by code. Some
 * tests redeploy the configuration and leave the standard one deployed afterwards.
 */
package com.garnolor.rdm.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.rdm.RdmTestServer;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.RdmManager;
import com.garnolor.rdm.manager.RdmOperationsScheduler;
import com.garnolor.rdm.manager.data.RdmConfirmResult;
import com.garnolor.rdm.manager.data.RdmLockManager;
import com.garnolor.rdm.manager.data.RdmLockedObjectException;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSaveField;
import com.garnolor.rdm.manager.data.RdmSecurityException;
import com.garnolor.rdm.manager.data.RdmServerRangeType;
import com.garnolor.rdm.manager.data.RdmSetOfTablesIds;
import com.garnolor.rdm.manager.data.RdmTable;
import com.garnolor.rdm.manager.persistence.RdmRoleType;
import com.garnolor.rdm.manager.startup.RdmStartupState;
import com.garnolor.rdm.monitoring.manager.RdmMonitoringManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The workflow jobs of an operation context: rows edited in a user's session move to
 * confirmation and are published (confirmed) or rejected.
 */
class RdmWorkflowTest {

    /**
     * Shared by all tests; each test opens its own contexts from it.
     */
    static RdmTestServer server;
    /** Plays the SOAP service of the final confirm validation: it faults for rows of code BAD. */
    static HttpServer service;
    /**
     * Bodies of the SOAP requests the stub received, in arrival order. The list is synchronized
     * because the handler adds from the HTTP server's thread while tests read from theirs.
     */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free loopback port, and a backlog of 0 selects the
        // system default.
        service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        service.createContext("/check", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(request);
            // A body containing BAD gets a soap:Client fault with the string BAD is refused; every
            // other request gets an empty ok element inside the envelope.
            String body = request.contains("BAD") ? "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>BAD is refused</faultstring></soap:Fault>"
                    : "<ok/>";
            RdmEditRowsTest.respond(exchange, "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body
                    + "</soap:Body></soap:Envelope>");
        });
        // Every call to the token path answers with the same access token, so the server can
        // obtain a token before it calls the SOAP service.
        service.createContext("/realms/rdm/protocol/openid-connect/token", exchange -> RdmEditRowsTest.respond(exchange, "{\"access_token\": \"t\"}"));
        service.start();
        // the SOAP services are called under the server URL, with a token of the sign-in server
        String url = "http://localhost:" + service.getAddress().getPort();
        // Editor gets rdm_editors and reviewer rdm_reviewers. The server URL and the sign-in
        // server URL both point at the stub, and the realm rdm matches the token path registered
        // above.
        server = new RdmTestServer(Map.of("users", "admin,editor,reviewer", "user.editor.roles", "rdm,rdm_editors",
                "user.reviewer.roles", "rdm,rdm_reviewers", "garnolor.one.rdm.server.url", url,
                "garnolor.authentication.keycloak.server-url", url, "garnolor.authentication.keycloak.realm", "rdm",
                "garnolor.authentication.keycloak.admin.client-id", "rdm", "garnolor.authentication.keycloak.admin.secret", "secret"));
        // files adds the model, workflow and validator files to the given config; every redeploy
        // in this class goes through it.
        assertEquals(RdmStartupState.SUCCESS, server.deployFiles(files(read("config.xml"))));
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        // stop(0) stops the stub without waiting for open exchanges.
        service.stop(0);
    }

    /**
     * Inserts CZ and SK and moves them to confirmation. It then shows that a waiting row with a
     * validation error blocks publishing until it is returned to edit. Finally it publishes with
     * the tag first and checks the result through GraphQL.
     */
    @Test
    void editedRowsArePublished() throws Exception {
        RdmOperationContext ctx = server.open(RdmTestServer.ADMIN);
        RdmTableProxy country = ctx.getTable("country");
        // insert asserts a null error and returns the generated key, which serves as the row id in
        // the calls below.
        long cz = insert(country, "CZ", "Czechia");
        long sk = insert(country, "SK", "Slovakia");

        assertEquals(Map.of("CZ", RdmRowEditState.NEW, "SK", RdmRowEditState.NEW), states(country, RdmRowSelectionInfo.EDIT));
        // The move runs as a scheduled job; await waits for it and fails if it threw.
        await(ctx.moveToConfirmation(country, List.of(cz, sk), country.createFilter(), false, edit()));
        assertEquals(Map.of("CZ", "Waiting for confirm", "SK", "Waiting for confirm"), workflowStates(country));
        assertEquals(2, country.findRowsWaitingForConfirm(0, 10, RdmServerRangeType.ALL, new long[1], country.createFilter())
                .getRows().size());
        // Both waiting rows are inserts, so the summary reads 2 new of 2.
        assertEquals("2 new of 2", edited(ctx, "country"));

        // a waiting row with a problem stops the publishing until it is returned to edit
        long bad = insert(country, "HUNG", "Hungary");
        await(ctx.moveToConfirmation(country, List.of(bad), country.createFilter(), false, edit()));
        // The confirm is refused as a whole: the validation is read per table and row id, and
        // CONFIRMED stays empty, so CZ and SK are not published either.
        RdmConfirmResult refused = await(ctx.confirmRows(RdmServerRangeType.ALL, tables("country"), "first", false));
        assertEquals("code: The size is greater than allowed.", RdmEditRowsTest.messages(refused.getValidations("country", bad)));
        assertEquals(Map.of(), states(country, RdmRowSelectionInfo.CONFIRMED));
        // Returning HUNG to edit takes it out of the confirm, so the next confirmRows publishes
        // only CZ and SK.
        await(ctx.returnToEdit(country, List.of(bad), country.createFilter(), false, edit()));

        RdmConfirmResult result = await(ctx.confirmRows(RdmServerRangeType.ALL, tables("country"), "first", false));
        assertFalse(result.isError(), result.toString());

        assertEquals(Map.of("CZ", RdmRowEditState.UNCHANGED, "SK", RdmRowEditState.UNCHANGED),
                states(country, RdmRowSelectionInfo.CONFIRMED));
        // Nothing of country waits any more, so edited finds no summary and returns null.
        assertNull(edited(ctx, "country"));
        // The tag given to the successful confirm is the only tag the context reports.
        assertEquals(List.of("first"), List.of(ctx.getTags()));
        // GraphQL as admin sees the published data: a count of 2 and a listing that contains
        // Slovakia, while HUNG is still only in edit.
        JSONObject data = server.graphql(RdmTestServer.ADMIN,
                "{ getRowCount(name: \"country\") listEntityData(name: \"country\", size: 10) { fields { name value } } }", Map.of())
                .getJSONObject("data");
        assertEquals(2, data.getLong("getRowCount"));
        assertTrue(data.getJSONArray("listEntityData").toString().contains("Slovakia"), data.toString());
    }

    /**
     * Confirms city while nothing of city waits. It must finish without error and leave no
     * database session idle in a transaction; one row is then published to show that publishing
     * still works.
     */
    @Test
    void publishingWithNothingWaitingFinishesAndFreesItsConnection() throws Exception {
        RdmOperationContext ctx = server.open(RdmTestServer.ADMIN);
        RdmTableProxy city = ctx.getTable("city");
        RdmConfirmResult nothing = await(ctx.confirmRows(RdmServerRangeType.ALL, tables("city"), null, false));
        assertFalse(nothing.isError(), nothing.toString());
        // No table changed; copying into a Set makes the comparison independent of the
        // collection's order and type.
        assertEquals(Set.of(), Set.copyOf(nothing.getChangesTables()));
        // A count above zero would mean the empty publish left its transaction open.
        assertEquals(0, sessionsIdleInTransaction());

        long prague = insert(city, "PRG", "Prague");
        await(ctx.moveToConfirmation(city, List.of(prague), city.createFilter(), false, edit()));
        assertFalse(await(ctx.confirmRows(RdmServerRangeType.ALL, tables("city"), null, false)).isError());
        assertEquals(Map.of("PRG", RdmRowEditState.UNCHANGED), states(city, RdmRowSelectionInfo.CONFIRMED));
    }

    /**
     * A publish restriction whose SQL the database rejects makes the reviewer's confirmRows throw;
     * afterwards no session may remain idle in a transaction.
     */
    @Test
    void publishingThatFailsOnAPublishRestrictionFreesItsConnection() throws Exception {
        RdmOperationContext admin = server.open(RdmTestServer.ADMIN);
        RdmTableProxy sea = admin.getTable("sea");
        await(admin.moveToConfirmation(sea, List.of(insert(sea, "NOR", "North Sea")), sea.createFilter(), false, edit()));
        // the reviewer may publish seas under a restriction the database refuses to evaluate
        admin.assignToEntityRoles("sea", Set.of("rdm_reviewers"), RdmRoleType.V);
        // PostgreSQL raises an error for a negative substring length, so this condition fails when
        // it is evaluated.
        admin.getSecurityUser().setPublishRowRestrictions("sea", "rdm_reviewers", "substring(code, 1, -1) = 'N'");
        RdmOperationContext reviewer = server.open("reviewer");
        // The exception is thrown by confirmRows itself, before any result object is returned, so
        // await is not used here.
        RdmSqlException refused = assertThrows(RdmSqlException.class,
                () -> reviewer.confirmRows(RdmServerRangeType.ALL, tables("sea"), null, false));
        assertTrue(refused.getMessage().contains("negative substring length not allowed"), refused.getMessage());
        assertEquals(0, sessionsIdleInTransaction());
    }

    /** Sessions of the test's database left open in a transaction, aborted ones included. */
    private int sessionsIdleInTransaction() throws Exception {
        // The JDBC URL is read from the server's data source property, and the query runs on a
        // separate connection as the postgres user.
        String url = server.getContext().getEnvironment().getProperty("garnolor.one.rdm.datasource.data.url");
        try (Connection c = DriverManager.getConnection(url, "postgres", ""); Statement s = c.createStatement();
                ResultSet idle = s.executeQuery("select count(*) from pg_stat_activity where datname = current_database()"
                        + " and state like 'idle in transaction%'")) {
            // count(*) yields exactly one row, so the result of next() needs no check.
            idle.next();
            return idle.getInt(1);
        }
    }

    /**
     * Publishes river and lake together while the monitoring manager runs, and checks that no
     * monitoring report was logged and no lock remains acquired. It then checks that a second edit
     * lock on a locked table times out.
     */
    @Test
    void publishingReleasesEachTableLockOnce() throws Exception {
        RdmMonitoringManager monitoring = server.getContext().getBean(RdmMonitoringManager.class);
        List<String> reports = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Only records with a thrown exception whose message starts with Monitoring: are
                // kept; String.valueOf turns a null message into the text null, so startsWith
                // never sees null.
                if (record.getThrown() != null && String.valueOf(record.getThrown().getMessage()).startsWith("Monitoring:")) {
                    reports.add(record.getThrown().getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Added to the root logger so records from any java.util.logging logger reach it; the
        // finally block removes it again.
        Logger.getLogger("").addHandler(handler);
        monitoring.start();
        try {
            RdmOperationContext ctx = server.open(RdmTestServer.ADMIN);
            RdmSetOfTablesIds both = tables("river");
            // both names river and lake, so one confirm publishes the two tables and takes a lock
            // on each.
            both.add("lake", null);
            for (String name : new String[] {"river", "lake"}) {
                RdmTableProxy table = ctx.getTable(name);
                await(ctx.moveToConfirmation(table, List.of(insert(table, "ONE", "One")), table.createFilter(), false, edit()));
            }
            assertFalse(await(ctx.confirmRows(RdmServerRangeType.ALL, both, null, false)).isError());
            // No monitoring report was logged during the publish.
            assertEquals(List.of(), reports);
            // After the publish has finished, no lock is held.
            assertEquals(0, monitoring.getAcquiredLocks().length);

            RdmLockManager locks = server.getContext().getBean(RdmLockManager.class);
            RdmTable river = ctx.getManager().getTable("river");
            // The first edit lock on river succeeds, so the second request through the same
            // manager must time out.
            IRdmTransaction.IRdmDisposable held = locks.lock(river, RdmTable.getEditLockStrategy());
            try {
                String refusal = assertThrows(RdmLockedObjectException.class, () -> locks.lock(river, RdmTable.getEditLockStrategy())).getMessage();
                assertTrue(refusal.startsWith("Timeout on locked objects."), refusal);
            } finally {
                // Releasing the held lock lets later tests lock river again.
                held.dispose();
            }
        } finally {
            monitoring.stop();
            Logger.getLogger("").removeHandler(handler);
        }
    }

    /**
     * Rejecting waiting currency rows puts them back to Edited as unpublished NEW rows;
     * returnToEdit for a single row moves back only that row.
     */
    @Test
    void rejectedAndReturnedRowsStayEdited() throws Exception {
        RdmOperationContext ctx = server.open(RdmTestServer.ADMIN);
        RdmTableProxy currency = ctx.getTable("currency");
        long eur = insert(currency, "EUR", "Euro");
        long usd = insert(currency, "USD", "Dollar");
        await(ctx.moveToConfirmation(currency, List.of(eur, usd), currency.createFilter(), false, edit()));

        // Range ALL covers both waiting rows of currency, EUR and USD.
        await(ctx.rejectRows(RdmServerRangeType.ALL, tables("currency"), false));
        assertEquals(Map.of("EUR", "Edited", "USD", "Edited"), workflowStates(currency));
        assertEquals(Map.of("EUR", RdmRowEditState.NEW, "USD", RdmRowEditState.NEW), states(currency, RdmRowSelectionInfo.EDIT));
        assertEquals(Map.of(), states(currency, RdmRowSelectionInfo.CONFIRMED));

        await(ctx.moveToConfirmation(currency, List.of(eur, usd), currency.createFilter(), false, edit()));
        // Only EUR is returned; USD keeps waiting for confirmation.
        await(ctx.returnToEdit(currency, List.of(eur), currency.createFilter(), false, edit()));
        assertEquals(Map.of("EUR", "Edited", "USD", "Waiting for confirm"), workflowStates(currency));
    }

    /**
     * Gives rdm_editors edit on language. The editor may not edit a waiting row, confirm, view
     * country or return rows to edit, but can take over a row the admin inserted. Admin then
     * publishes the rows the editor moved.
     */
    @Test
    void forbiddenActionsAreRefused() throws Exception {
        RdmOperationContext admin = server.open(RdmTestServer.ADMIN);
        // rdm_editors gets type E on language, and then the columns code and name, which insert
        // sets.
        admin.assignEntitiesToRoles(Set.of("rdm_editors"), Set.of("language"), RdmRoleType.E, true, true, null);
        admin.assignToEntityToRoleColumns("language", "rdm_editors", Set.of("code", "name"), RdmRoleType.E);
        RdmOperationContext editor = server.open("editor");
        RdmTableProxy language = editor.getTable("language");
        long de = insert(language, "DE", "German");
        long fr = insert(language, "FR", "French");
        await(editor.moveToConfirmation(language, List.of(de, fr), language.createFilter(), false, edit()));

        // Empty save data is enough to reach the workflow-state check, since DE waits for
        // confirmation.
        assertEquals("Can't edit row because of the row is not editable workflow state.",
                language.editRow(de, language.createToSaveData(), false).getError());
        // refusal expects an RdmSecurityException and returns its message up to the version part.
        assertEquals("You cannot confirm anything.", refusal(() -> editor.confirmRows(RdmServerRangeType.ALL, tables("language"), null, false)));
        assertEquals("You cannot view table country.", refusal(() -> editor.getTable("country")));
        assertEquals("You cannot return rows to edit in entity language.",
                refusal(() -> editor.returnToEdit(language, List.of(de), language.createFilter(), false, edit())));

        // a row another edited is taken over
        long it = insert(admin.getTable("language"), "IT", "Italian");
        // IT is held in the admin's edit until assignToUser gives it to the editor.
        assertEquals("admin", String.valueOf(language.getRowByGeneratedPk(it, edit()).getUsername()));
        // The takeover is a scheduled job like the workflow moves, so it is awaited.
        await(language.assignToUser(List.of(it), language.createFilter(), edit()));
        assertEquals("editor", String.valueOf(language.getRowByGeneratedPk(it, edit()).getUsername()));

        // the rows the editor moved are published by one who may confirm
        RdmConfirmResult result = await(admin.confirmRows(RdmServerRangeType.ALL, tables("language"), null, false));
        assertFalse(result.isError(), result.toString());
        // IT was never moved to confirmation, so only DE and FR appear as published.
        assertEquals(Map.of("DE", RdmRowEditState.UNCHANGED, "FR", RdmRowEditState.UNCHANGED), states(language, RdmRowSelectionInfo.CONFIRMED));
    }

    /**
     * Product has configured steps Review and Approval that wait for statements. PEN and CUP go
     * through them with approvals and refusals, and in the end only PEN is published.
     */
    @Test
    void configuredWorkflowWaitsForRequiredStatements() throws Exception {
        RdmOperationContext admin = server.open(RdmTestServer.ADMIN);
        // rdm_reviewers may view code and name of product, so the reviewer can see the rows it
        // states on.
        admin.assignToEntityRoles("product", Set.of("rdm_reviewers"), RdmRoleType.V);
        admin.assignToEntityToRoleColumns("product", "rdm_reviewers", Set.of("code", "name"), RdmRoleType.V);
        RdmTableProxy product = admin.getTable("product");
        long pen = insert(product, "PEN", "Pen");
        long cup = insert(product, "CUP", "Cup");
        // Waiting for confirm and Edited come before the configured steps Review and Approval in
        // the list of state names.
        assertEquals(List.of("Waiting for confirm", "Edited", "Review", "Approval"), List.of(admin.getWorkflowStateNames("product")));

        await(admin.moveToConfirmation(product, List.of(pen, cup), product.createFilter(), false, edit()));
        // Moving to confirmation puts both rows on the first step, Review, which waits for the
        // reviewer.
        assertEquals(Map.of("CUP", "Review", "PEN", "Review"), workflowStates(product));
        assertEquals("[reviewer]", Arrays.toString(product.getStates(pen).getWaitingForUsers()));
        RdmOperationContext reviewer = server.open("reviewer");
        RdmTableProxy reviewed = reviewer.getTable("product");
        // The reviewer has two required statements, summarised as product 2, while the admin has
        // none because Review does not wait for admin.
        assertEquals(2, reviewed.getRequiredStatements(0, 10, new long[1], reviewed.createFilter()).getRows().size());
        assertEquals(List.of("product 2"), reviewer.getRequiredStatementsSummary().stream()
                .map(r -> r.getTableName() + " " + r.getCount()).collect(Collectors.toList()));
        assertEquals(0, product.getRequiredStatements(0, 10, new long[1], product.createFilter()).getRows().size());
        // nothing waits for confirmation before the required statements
        assertNull(edited(admin, "product"));
        // a statement of one the step does not wait for moves nothing
        product.addStatement(List.of(pen), "fine", true);
        assertEquals(Map.of("CUP", "Review", "PEN", "Review"), workflowStates(product));

        // The reviewer's approval moves both rows to Approval, which waits for admin, who now has
        // two required statements.
        reviewed.addStatement(List.of(pen, cup), "fine", true);
        assertEquals(Map.of("CUP", "Approval", "PEN", "Approval"), workflowStates(product));
        assertEquals(2, product.getRequiredStatements(0, 10, new long[1], product.createFilter()).getRows().size());
        // a refusal goes back a step, and from the first step back to edit
        product.addStatement(List.of(cup), "too dear", false);
        // the step lets its users edit its columns with the statement
        product.addStatement(pen, "fine", row(product, "Fountain pen"), true);
        assertEquals(Map.of("CUP", "Review", "PEN", "Waiting for confirm"), workflowStates(product));
        assertEquals("Fountain pen", names(product, RdmRowSelectionInfo.EDIT).get("PEN"));
        // The reviewer refuses CUP at Review, the first step, which sends it back to Edited.
        reviewed.addStatement(List.of(cup), "too dear", false);
        assertEquals(Map.of("CUP", "Edited", "PEN", "Waiting for confirm"), workflowStates(product));

        // PEN has passed all steps and waits for nobody; confirmRows then publishes only PEN,
        // since CUP is back in edit.
        assertEquals(0, product.getStates(pen).getWaitingForUsers().length);
        assertFalse(await(admin.confirmRows(RdmServerRangeType.ALL, tables("product"), null, false)).isError());
        assertEquals(Map.of("PEN", RdmRowEditState.UNCHANGED), states(product, RdmRowSelectionInfo.CONFIRMED));
    }

    /**
     * Offer's step Check expires after 0 days. moveWorkflowExpiredRows passes both rows on, and a
     * redeploy runs the same move on its own, which the test polls for.
     */
    @Test
    void expiredWorkflowRowsMoveOn() throws Exception {
        RdmOperationContext admin = server.open(RdmTestServer.ADMIN);
        RdmTableProxy offer = admin.getTable("offer");
        long a = insert(offer, "A", "First");
        long b = insert(offer, "B", "Second");
        await(admin.moveToConfirmation(offer, List.of(a, b), offer.createFilter(), false, edit()));
        assertEquals(Map.of("A", "Check", "B", "Check"), workflowStates(offer));

        // the step expires at once (after 0 days): the hourly move passes it
        admin.moveWorkflowExpiredRows();
        assertEquals(Map.of("A", "Waiting for confirm", "B", "Waiting for confirm"), workflowStates(offer));

        // the start of a configuration runs the move at once
        long c = insert(offer, "C", "Third");
        await(admin.moveToConfirmation(offer, List.of(c), offer.createFilter(), false, edit()));
        assertEquals("Check", workflowStates(offer).get("C"));
        // Redeploying the same configuration starts it again, and the move it triggers finishes
        // later, so C is polled for up to ten seconds.
        assertEquals(RdmStartupState.SUCCESS, server.deployFiles(files(read("config.xml"))));
        // A context opened after the redeploy gives a table proxy of the new configuration.
        RdmTableProxy restarted = server.open(RdmTestServer.ADMIN).getTable("offer");
        long end = System.currentTimeMillis() + 10_000;
        while (!"Waiting for confirm".equals(workflowStates(restarted).get("C")) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("Waiting for confirm", workflowStates(restarted).get("C"));
    }

    /**
     * The final validation sends the rows to publish to the SOAP stub. With BAD among them the
     * stub faults, so nothing is published and both rows keep waiting; once BAD is returned to
     * edit, the call passes and PL is published.
     */
    @Test
    void finalValidationRefusesPublishing() throws Exception {
        RdmOperationContext ctx = server.open(RdmTestServer.ADMIN);
        RdmTableProxy region = ctx.getTable("region");
        long bad = insert(region, "BAD", "Badland");
        long pl = insert(region, "PL", "Poland");
        await(ctx.moveToConfirmation(region, List.of(bad, pl), region.createFilter(), false, edit()));
        RdmConfirmResult result = await(ctx.confirmRows(RdmServerRangeType.ALL, tables("region"), null, false));
        assertTrue(result.isError());
        // The error text starts with Call finished by fault followed by the fault XML, which
        // includes the stub's fault string.
        assertTrue(result.getFinalValidationError().startsWith("Call finished by fault '<soap:Fault")
                && result.getFinalValidationError().contains("BAD is refused"), result.getFinalValidationError());
        assertEquals(Map.of(), states(region, RdmRowSelectionInfo.CONFIRMED));
        assertEquals(Map.of("BAD", "Waiting for confirm", "PL", "Waiting for confirm"), workflowStates(region));

        // without the refused row the service lets the rest through
        await(ctx.returnToEdit(region, List.of(bad), region.createFilter(), false, edit()));
        assertFalse(await(ctx.confirmRows(RdmServerRangeType.ALL, tables("region"), null, false)).isError());
        assertEquals(Map.of("PL", RdmRowEditState.UNCHANGED), states(region, RdmRowSelectionInfo.CONFIRMED));
        // The last request the stub received carries PL as an ns1 code element, so the service saw
        // the published row's data.
        assertTrue(requests.get(requests.size() - 1).contains("<ns1:code>PL</ns1:code>"), requests.toString());
    }

    /**
     * Redeploys with omitMoveToPublish so edited rows are published without a move, then checks
     * that rejecting undoes an edit. The finally block deploys the standard configuration again
     * for the other tests.
     */
    @Test
    void withoutMoveToPublishEditedRowsArePublishedAtOnce() throws Exception {
        // The customizations element is inserted just before the closing rdm-config tag.
        assertEquals(RdmStartupState.SUCCESS, server.deployFiles(files(read("config.xml")
                .replace("</rdm-config>", "<customizations omitMoveToPublish=\"true\"/></rdm-config>"))));
        try {
            RdmOperationContext ctx = server.open(RdmTestServer.ADMIN);
            RdmTableProxy planet = ctx.getTable("planet");
            long mars = insert(planet, "MAR", "Mars");
            insert(planet, "VEN", "Venus");
            // every edited row waits for confirmation, without a move
            assertEquals(List.of("Edited"), List.of(ctx.getWorkflowStateNames("planet")));
            assertEquals("2 new of 2", edited(ctx, "planet"));
            assertFalse(await(ctx.confirmRows(RdmServerRangeType.ALL, tables("planet"), null, false)).isError());
            assertEquals(Map.of("MAR", RdmRowEditState.UNCHANGED, "VEN", RdmRowEditState.UNCHANGED),
                    states(planet, RdmRowSelectionInfo.CONFIRMED));

            // rejecting undoes the edits
            assertNull(planet.editRow(mars, row(planet, "Red planet"), false).getError());
            assertEquals("Red planet", names(planet, RdmRowSelectionInfo.EDIT).get("MAR"));
            // VEN was not edited, so it stays Venus after the reject.
            await(ctx.rejectRows(RdmServerRangeType.ALL, tables("planet"), false));
            assertEquals(Map.of("MAR", "Mars", "VEN", "Venus"), names(planet, RdmRowSelectionInfo.EDIT));
        } finally {
            assertEquals(RdmStartupState.SUCCESS, server.deployFiles(files(read("config.xml"))));
        }
    }

    static Map<String, String> files(String config) throws Exception {
        // The model, workflow and validator files always come from /workflow; only the config text
        // varies between callers.
        return Map.of("config.xml", config, "model.xml", read("model.xml"), "workflow.xml", read("workflow.xml"),
                "validators.xml", read("validators.xml"));
    }

    /** The message of the security exception the call throws, without the version the exception adds. */
    static String refusal(Executable call) {
        String message = assertThrows(RdmSecurityException.class, call).getMessage();
        // If the message lacked " Version ", indexOf would return -1 and substring would throw
        // StringIndexOutOfBoundsException.
        return message.substring(0, message.indexOf(" Version '"));
    }

    /** The summary of the rows of the table that wait for confirmation, null for none. */
    static String edited(RdmOperationContext ctx, String table) {
        // Returns the first summary with a matching table name, formatted as new count of all
        // count, for example 2 new of 2.
        for (RdmManager.RdmEditTableSummary summary : ctx.findEditedTables(RdmServerRangeType.ALL)) {
            if (summary.getTableName().equals(table)) {
                return summary.getNewCount() + " new of " + summary.getAllCount();
            }
        }
        return null;
    }

    static RdmSetOfTablesIds tables(String name) {
        RdmSetOfTablesIds ids = new RdmSetOfTablesIds();
        // A set naming one table; callers add more tables with add(name, null).
        ids.add(name, null);
        return ids;
    }

    /** Code to workflow state of the rows that findRows shows in EDIT mode. */
    static Map<String, String> workflowStates(RdmEntityProxy table) throws Exception {
        // The TreeMap sorts by code. Only the first 100 rows in EDIT mode are read, and a repeated
        // code keeps the state of the last row read.
        Map<String, String> out = new TreeMap<>();
        for (IRdmRowProxy row : table.findRows(0, 100, table.createFilter(), edit(), new long[1], null).getRows()) {
            out.put(String.valueOf(row.getField("code").getValue()), row.getWorkflowStateName());
        }
        return out;
    }

    static RdmRowToSaveDataProxy row(RdmEntityProxy table, String name) throws Exception {
        RdmRowToSaveDataProxy row = table.createToSaveData();
        // Only name is set; editRow and addStatement use this to change a row's name.
        row.add("name", new RdmSaveField(name));
        return row;
    }

    /** Code to name of the rows that findRows shows in the given mode. */
    static Map<String, Object> names(RdmEntityProxy table, RdmRowSelectionInfo.RdmViewMode mode) throws Exception {
        RdmRowSelectionInfo rsi = new RdmRowSelectionInfo();
        rsi.setState(mode);
        Map<String, Object> out = new TreeMap<>();
        // Same reading as states but with the name value, so an edited name shows in EDIT mode
        // while the published one shows in CONFIRMED.
        for (IRdmRowProxy row : table.findRows(0, 100, table.createFilter(), rsi, new long[1], null).getRows()) {
            out.put(String.valueOf(row.getField("code").getValue()), row.getField("name").getValue());
        }
        return out;
    }

    static long insert(RdmEntityProxy table, String code, String name) throws Exception {
        RdmRowToSaveDataProxy row = table.createToSaveData();
        row.add("code", new RdmSaveField(code));
        row.add("name", new RdmSaveField(name));
        // The messenger's null error is asserted, and its getGpk is the key the workflow calls
        // take as row id.
        RdmNewEditRowMessengerProxy saved = table.newRow(row);
        assertNull(saved.getError());
        return saved.getGpk();
    }

    static RdmRowSelectionInfo edit() {
        // A new selection set to EDIT on each call.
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
            // getStatus gives the edit state, for example NEW after an insert and UNCHANGED once
            // published.
            out.put(String.valueOf(row.getField("code").getValue()), row.getStatus());
        }
        return out;
    }

    static <R extends RdmOperationsScheduler.RdmOperationResult> R await(R result) throws InterruptedException {
        // Polls every 50 ms for up to 60 seconds. The test fails if the operation is still running
        // or threw, with the exception stack as the message.
        long end = System.currentTimeMillis() + 60_000;
        while (!result.isFinished() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(result.isFinished(), "operation did not finish");
        assertFalse(result.threwException(), result.getExceptionStack());
        return result;
    }

    static String read(String name) throws Exception {
        // Reads from the /workflow resource folder as UTF-8; a missing file ends in a
        // NullPointerException.
        try (InputStream in = RdmWorkflowTest.class.getResourceAsStream("/workflow/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
