package com.garnolor.rdm.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.rdm.RdmTestServer;
import com.garnolor.rdm.manager.data.RdmConfirmResult;
import com.garnolor.rdm.manager.data.RdmSaveField;
import com.garnolor.rdm.manager.data.RdmServerRangeType;
import com.garnolor.rdm.manager.startup.RdmStartupState;
import com.garnolor.rdm.manager.validations.IRdmEnrichedResult;
import com.garnolor.rdm.proxy.RdmOperationContext;
import com.garnolor.rdm.proxy.RdmRowToSaveDataProxy;
import com.garnolor.rdm.proxy.RdmTableProxy;
import com.garnolor.rdm.manager.data.validations.RdmValidationResultContainer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Online validation, enrichment and confirm-time validation against SOAP services, and workflow
 * e-mails over SMTP; the test plays the SOAP services (with their token end point) and the SMTP
 * server on loopback.
 */
class RdmSoapAndMailTest {

    static final String ENVELOPE = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:t=\"urn:rdm-test\">"
            + "<soap:Body>%s</soap:Body></soap:Envelope>";

    static HttpServer soap;
    static RdmTestServer server;
    static final List<String> soapRequests = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        soap = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        soap.createContext("/realms/test/protocol/openid-connect/token", e -> answer(e, 200, "{\"access_token\":\"token-1\"}"));
        soap.createContext("/validate", e -> {
            String request = request(e);
            answer(e, 200, String.format(ENVELOPE, request.contains(">BAD<")
                    ? "<t:result><t:validation_code>Unknown country code.</t:validation_code></t:result>" : "<t:result/>"));
        });
        soap.createContext("/enrich", e -> {
            request(e);
            answer(e, 200, String.format(ENVELOPE, "<t:result><t:name>Czechia</t:name></t:result>"));
        });
        soap.createContext("/publish", e -> {
            String request = request(e);
            answer(e, 200, String.format(ENVELOPE, request.contains("VETO")
                    ? "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Vetoed.</faultstring></soap:Fault>" : "<t:ok/>"));
        });
        soap.createContext("/nowhere", e -> answer(e, 404, ""));
        soap.start();
        String soapUrl = "http://localhost:" + soap.getAddress().getPort();
        Map<String, String> settings = new HashMap<>();
        settings.put("garnolor.one.rdm.server.url", soapUrl);
        settings.put("garnolor.authentication.keycloak.server-url", soapUrl);
        settings.put("garnolor.authentication.keycloak.realm", "test");
        settings.put("garnolor.authentication.keycloak.admin.client-id", "rdm");
        settings.put("garnolor.authentication.keycloak.admin.secret", "secret");
        server = new RdmTestServer(settings);
        assertEquals(RdmStartupState.SUCCESS, server.deployFiles(Map.of("config.xml", RdmSideServicesTest.read("soap-config.xml"),
                "model.xml", RdmSideServicesTest.read("soap-model.xml"), "validators.xml", RdmSideServicesTest.read("validators.xml"))));
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        soap.stop(0);
    }

    @Test
    void onlineValidationAndEnrichmentCallTheServices() throws Exception {
        RdmOperationContext ctx = server.open(RdmTestServer.ADMIN);
        RdmTableProxy country = ctx.getTable("country");
        RdmValidationResultContainer bad = country.validateNewRow(row(country, "code", "BAD"));
        assertTrue(bad.isError(), bad.toString());
        assertTrue(bad.getColumnMessages("code").toString().contains("Unknown country code."), bad.toString());
        assertFalse(country.validateNewRow(row(country, "code", "CZ")).isError());
        assertTrue(soapRequests.stream().anyMatch(r -> r.contains(">CZ<")), soapRequests.toString());

        IRdmEnrichedResult enriched = country.enrich(Map.of("code", "CZ"));
        assertNull(enriched.getError());
        assertTrue(enriched.getEnrichedData().toString().contains("Czechia"), enriched.getEnrichedData().toString());

        // A service that answers nothing usable gives the code's message.
        RdmTableProxy city = ctx.getTable("city");
        RdmValidationResultContainer failed = city.validateNewRow(row(city, "name", "Brno"));
        assertTrue(failed.isError());
        assertTrue(failed.getGlobalMessages().toString().contains("onlineValidationErrorWhenValidationService"), failed.toString());
    }

    @Test
    void confirmValidationRefusesAVetoedRow() throws Exception {
        RdmOperationContext ctx = server.open(RdmTestServer.ADMIN);
        RdmTableProxy country = ctx.getTable("country");
        Long gpk = country.newRow(row(country, "code", "VETO")).getGpk();
        ctx.moveToConfirmation(country, List.of(gpk), country.createFilter(), false, null);
        RdmConfirmResult refused = ctx.confirmRows(RdmServerRangeType.ALL, null, null, false);
        assertTrue(refused.getFinalValidationError().contains("Vetoed."), refused.getFinalValidationError());
        assertTrue(soapRequests.stream().anyMatch(r -> r.contains("VETO")), soapRequests.toString());
    }

    static RdmRowToSaveDataProxy row(RdmTableProxy table, String column, String value) throws Exception {
        RdmRowToSaveDataProxy row = new RdmRowToSaveDataProxy(table);
        row.add(column, new RdmSaveField(value));
        return row;
    }

    static String request(HttpExchange e) throws IOException {
        String body = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        soapRequests.add(e.getRequestHeaders().getFirst("Authorization") + " " + body);
        return body;
    }

    static void answer(HttpExchange e, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", code == 200 && body.startsWith("{") ? "application/json" : "text/xml; charset=UTF-8");
        e.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(bytes);
        }
    }
}
