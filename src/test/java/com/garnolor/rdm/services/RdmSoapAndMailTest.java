/*
 * Plays the remote side of a test server's integrations on loopback: an HTTP server answers a
 * token end point and SOAP services, and a minimal SMTP server receives the mails. Setup starts
 * both, points the server's settings at their ports and deploys the SOAP configuration files.
 * Every SOAP request is recorded as its Authorization header followed by its body in soapRequests,
 * which the tests search. Mails queue in arrival order, and await takes them off the queue in that
 * order. A test that leaves mails unread would therefore shift what later tests receive.
 */
package com.garnolor.rdm.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.rdm.RdmTestServer;
import com.garnolor.rdm.commons.utils.RdmMessageTOFormatter;
import com.garnolor.rdm.manager.data.RdmConfirmResult;
import com.garnolor.rdm.manager.data.RdmSaveField;
import com.garnolor.rdm.manager.startup.RdmStartupState;
import com.garnolor.rdm.manager.validations.IRdmEnrichedResult;
import com.garnolor.rdm.proxy.RdmOperationContext;
import com.garnolor.rdm.proxy.RdmRowToSaveDataProxy;
import com.garnolor.rdm.proxy.RdmTableProxy;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultContainer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Online validation, enrichment and confirm-time validation against SOAP services, and workflow
 * e-mails over SMTP; the test plays the SOAP services (with their token end point) and the SMTP
 * server on loopback.
 */
class RdmSoapAndMailTest {

    /**
     * A String.format template whose %s receives the body content of each SOAP answer.
     */
    static final String ENVELOPE = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:t=\"urn:rdm-test\">"
            + "<soap:Body>%s</soap:Body></soap:Envelope>";

    static HttpServer soap;
    static RdmSmtpServer smtp;
    static RdmTestServer server;
    /**
     * Written from the HTTP server's threads and read by the tests, hence copy-on-write.
     */
    static final List<String> soapRequests = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, read back when building the service URL.
        soap = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every token request with the same access token, which then appears as the Bearer
        // value on the SOAP calls.
        soap.createContext("/realms/test/protocol/openid-connect/token", e -> answer(e, 200, "{\"access_token\":\"token-1\"}"));
        // Returns a validation code when a value element holds exactly BAD; otherwise it returns
        // an empty result, meaning the value is valid.
        soap.createContext("/validate", e -> {
            String request = request(e);
            answer(e, 200, String.format(ENVELOPE, request.contains(">BAD<")
                    ? "<t:result><t:validation_code>Unknown country code.</t:validation_code></t:result>" : "<t:result/>"));
        });
        // Ignores the request content but still records it, and always answers with the same
        // enriched name.
        soap.createContext("/enrich", e -> {
            request(e);
            answer(e, 200, String.format(ENVELOPE, "<t:result><t:name>Czechia</t:name></t:result>"));
        });
        soap.createContext("/publish", e -> {
            String request = request(e);
            // Any request that contains VETO gets a SOAP fault, and the confirm test expects its
            // fault string in the final validation error.
            answer(e, 200, String.format(ENVELOPE, request.contains("VETO")
                    ? "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Vetoed.</faultstring></soap:Fault>" : "<t:ok/>"));
        });
        // Answers 404 with an empty body.
        soap.createContext("/nowhere", e -> answer(e, 404, ""));
        soap.start();
        smtp = new RdmSmtpServer();
        String soapUrl = "http://localhost:" + soap.getAddress().getPort();
        Map<String, String> settings = new HashMap<>();
        settings.put("garnolor.one.rdm.server.url", soapUrl);
        // The token end point lives on the same HTTP server, and the realm here matches the token
        // path registered above.
        settings.put("garnolor.authentication.keycloak.server-url", soapUrl);
        settings.put("garnolor.authentication.keycloak.realm", "test");
        settings.put("garnolor.authentication.keycloak.admin.client-id", "rdm");
        settings.put("garnolor.authentication.keycloak.admin.secret", "secret");
        // Mail host and port lead to the local SMTP server; without spring.mail settings the
        // workflow configuration is refused.
        settings.put("spring.mail.host", "localhost");
        settings.put("spring.mail.port", String.valueOf(smtp.getPort()));
        // A second user with an email and a role, so workflow mails have a second recipient.
        settings.put("users", "admin,bob");
        settings.put("user.bob.email", "bob@example.com");
        settings.put("user.bob.roles", "rdm");
        server = new RdmTestServer(settings);
        assertEquals(RdmStartupState.SUCCESS, server.deployFiles(Map.of("config.xml", RdmSideServicesTest.read("soap-config.xml"),
                "model.xml", RdmSideServicesTest.read("soap-model.xml"), "validators.xml", RdmSideServicesTest.read("validators.xml"),
                "workflow.xml", RdmSideServicesTest.read("workflow.xml"))));
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        soap.stop(0);
        smtp.close();
    }

    @Test
    void onlineValidationAndEnrichmentCallTheServices() throws Exception {
        RdmOperationContext ctx = server.open(RdmTestServer.ADMIN);
        RdmTableProxy country = ctx.getTable("country");
        // A code of BAD triggers the service's validation code, and CZ passes.
        RdmValidationResultContainer bad = country.validateNewRow(row(country, "code", "BAD"));
        assertTrue(bad.isError(), bad.toString());
        assertEquals("Unknown country code.", RdmMessageTOFormatter.format(bad.getColumnMessages("code").get(0).getMessage()));
        assertFalse(country.validateNewRow(row(country, "code", "CZ")).isError());
        // Each call carries the token of the token end point.
        assertTrue(soapRequests.stream().anyMatch(r -> r.startsWith("Bearer token-1 ") && r.contains("<ns1:code>CZ</ns1:code>")),
                soapRequests.toString());

        // Enrichment by code returns the service's fixed name.
        IRdmEnrichedResult enriched = country.enrich(Map.of("code", "CZ"));
        assertNull(enriched.getError());
        assertTrue(enriched.getEnrichedData().toString().contains("Czechia"), enriched.getEnrichedData().toString());

        // A service that answers nothing usable gives the code's message.
        RdmTableProxy city = ctx.getTable("city");
        RdmValidationResultContainer failed = city.validateNewRow(row(city, "name", "Brno"));
        assertTrue(failed.isError());
        // The first global message holds the text that the server builds when a service fails.
        String message = RdmMessageTOFormatter.format(failed.getGlobalMessages().get(0));
        assertTrue(message.startsWith("Online validation: error in the validation service: "), message);
    }

    @Test
    void confirmValidationRefusesAVetoedRow() throws Exception {
        // A new row coded VETO makes the publish service fault during confirmation.
        RdmConfirmResult refused = confirm(server.open(RdmTestServer.ADMIN), "VETO");
        assertTrue(refused.getFinalValidationError().contains("Vetoed."), refused.getFinalValidationError());
        assertTrue(soapRequests.stream().anyMatch(r -> r.contains("VETO")), soapRequests.toString());
    }

    @Test
    void publishingSendsWorkflowMailsUpToTheLimitThenASummary() throws Exception {
        RdmOperationContext ctx = server.open(RdmTestServer.ADMIN);
        assertFalse(confirm(ctx, "SK").isError());
        // Publishing one row gives two mails, one per recipient.
        List<String> single = smtp.await(2);
        assertTrue(single.stream().anyMatch(m -> m.contains("RCPT TO:<admin@example.com>") && m.contains("Subject: New row in country")
                && m.contains("admin published a new row of Country.")), single.toString());
        assertTrue(single.stream().anyMatch(m -> m.contains("RCPT TO:<bob@example.com>") && m.contains("MAIL FROM:<rdm@example.com>")),
                single.toString());

        // Two rows in one publishing exceed the limit of one mail per session: each gets the summary.
        assertFalse(confirm(ctx, "PL", "HU").isError());
        // Two mails, one per recipient, each a summary that counts both rows.
        List<String> summaries = smtp.await(2);
        assertTrue(summaries.stream().allMatch(m -> m.contains("Subject: Published rows") && m.contains("Published: 2 rows of country.")),
                summaries.toString());
    }

    /**
     * New rows of country, published together.
     */
    static RdmConfirmResult confirm(RdmOperationContext ctx, String... codes) throws Exception {
        // The rows are created with a code and a null name.
        Long[] gpks = new Long[codes.length];
        for (int i = 0; i < codes.length; i++) {
            gpks[i] = RdmSideServicesTest.newRow(ctx, codes[i], null);
        }
        return RdmSideServicesTest.publish(ctx, gpks);
    }

    static RdmRowToSaveDataProxy row(RdmTableProxy table, String column, String value) throws Exception {
        RdmRowToSaveDataProxy row = new RdmRowToSaveDataProxy(table);
        row.add(column, new RdmSaveField(value));
        return row;
    }

    static String request(HttpExchange e) throws IOException {
        String body = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // If the header is missing, getFirst returns null and the entry starts with "null ".
        soapRequests.add(e.getRequestHeaders().getFirst("Authorization") + " " + body);
        return body;
    }

    /**
     * An SMTP server on a loopback port that takes every mail; each mail is kept as the whole
     * dialogue of its transaction, commands and data.
     */
    static class RdmSmtpServer implements AutoCloseable {

        /**
         * Loopback only, with a backlog of 50 and a port chosen by the system.
         */
        private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * Hands finished mails from the serving thread to await.
         */
        private final BlockingQueue<String> mails = new LinkedBlockingQueue<>();

        RdmSmtpServer() throws IOException {
            // Serves one connection at a time until close; accept then throws, the catch swallows
            // it and the loop condition ends the thread.
            Thread thread = new Thread(() -> {
                while (!socket.isClosed()) {
                    try (Socket s = socket.accept()) {
                        serve(s);
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
            // Daemon, so the thread cannot keep the JVM running.
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Answers 250 to every command except DATA and QUIT, and never checks the order of
         * commands.
         */
        private void serve(Socket s) throws IOException {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            reply(out, "220 localhost");
            StringBuilder mail = new StringBuilder();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // Command lines go into the current mail, so it holds MAIL FROM and RCPT TO; the
                // greeting line lands only in the first mail of a connection.
                mail.append(line).append('\n');
                String command = line.toUpperCase();
                if (command.startsWith("DATA")) {
                    reply(out, "354 go on");
                    // Data is read up to a line holding a single dot, and the mail is queued;
                    // resetting the builder starts the next transaction on the same connection
                    // empty.
                    for (String data = in.readLine(); data != null && !data.equals("."); data = in.readLine()) {
                        mail.append(data).append('\n');
                    }
                    mails.add(mail.toString());
                    mail.setLength(0);
                    reply(out, "250 taken");
                } else if (command.startsWith("QUIT")) {
                    reply(out, "221 bye");
                    return;
                } else {
                    reply(out, "250 ok");
                }
            }
        }

        private static void reply(Writer out, String line) throws IOException {
            // CRLF ends each reply, and the flush lets the client see it before the server blocks
            // on its next read.
            out.write(line + "\r\n");
            out.flush();
        }

        int getPort() {
            return socket.getLocalPort();
        }

        /**
         * The next mails, waiting up to 30 s for each.
         */
        List<String> await(int count) throws InterruptedException {
            List<String> out = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // poll gives null after 30 seconds, and the assertion then lists the mails
                // received so far.
                String mail = mails.poll(30, TimeUnit.SECONDS);
                assertNotNull(mail, "mail " + (i + 1) + " of " + count + " after " + out);
                out.add(mail);
            }
            return out;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    static void answer(HttpExchange e, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // JSON only for a 200 answer starting with a brace, which is the token answer; every other
        // answer is XML.
        e.getResponseHeaders().set("Content-Type", code == 200 && body.startsWith("{") ? "application/json" : "text/xml; charset=UTF-8");
        // For HttpExchange, -1 means no body, while 0 would mean a chunked body.
        e.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = e.getResponseBody()) {
            out.write(bytes);
        }
    }
}
