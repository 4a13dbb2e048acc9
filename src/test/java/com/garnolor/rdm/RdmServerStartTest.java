package com.garnolor.rdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The start, run as the README says with the example settings (on a database of its own and a
 * free port), boots into the licence failure and says so over HTTP.
 */
class RdmServerStartTest {

    @Test
    void startAnswersGetStateWithTheLicenceFailure() throws Exception {
        String database = "rdm_start_test_" + System.nanoTime();
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("rdm.properties")) {
            settings.load(in);
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        settings.setProperty(RdmServer.HTTP_PORT, String.valueOf(port));
        settings.setProperty("garnolor.one.rdm.datasource.data.url", "jdbc:postgresql://localhost:5432/" + database);
        settings.setProperty("garnolor.one.rdm.datasource.repository.url", "jdbc:postgresql://localhost:5432/" + database);
        File file = File.createTempFile("rdm", ".properties");
        File log = File.createTempFile("rdm", ".log");
        try (OutputStream out = new FileOutputStream(file)) {
            settings.store(out, null);
        }
        execute("create database " + database);
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), RdmServer.class.getName(), file.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        try {
            HttpClient client = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/graphql"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"query\": \"{ getState }\"}")).build();
            String answer = null;
            for (int i = 0; i < 600 && answer == null && server.isAlive(); i++) {
                try {
                    answer = client.send(request, HttpResponse.BodyHandlers.ofString()).body();
                } catch (java.io.IOException notYet) {
                    Thread.sleep(100);
                }
            }
            assertEquals("FAILURE", new JSONObject(answer).getJSONObject("data").getString("getState"), answer);
            assertTrue(Files.readString(log.toPath()).contains("No valid license"));
        } finally {
            server.destroy();
            server.waitFor();
            execute("drop database " + database + " with (force)");
            file.delete();
            log.delete();
        }
    }

    private static void execute(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "");
             Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }
}
