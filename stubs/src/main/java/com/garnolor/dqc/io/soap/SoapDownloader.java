// Replacement for the dqc-io library type com.garnolor.dqc.io.soap.SoapDownloader, over the JDK's
// java.net.http client.
package com.garnolor.dqc.io.soap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.Charset;
import java.time.Duration;

import com.garnolor.dqc.commons.auth.IOpenIdConnectAuthConfig;
import com.garnolor.dqc.commons.util.secure.SymmetricSecureUtils;
import com.garnolor.dqc.io.commons.IOConsumer;
import com.garnolor.dqc.io.commons.MimeType;
import com.garnolor.dqc.io.http.OpenIdConnectTokens;
import com.garnolor.dqc.io.storage.TempStorage;
import com.garnolor.dqc.io.stream.StorageInputStream;
import com.garnolor.dqc.io.stream.StorageOutputStream;

/**
 * Posts SOAP requests to one end point and returns the answer as text. With an OpenID Connect
 * config, a bearer token is fetched first with the client-credentials grant; the config's client
 * secret is taken as encrypted with {@link SymmetricSecureUtils} ("AES"). Failures do not throw:
 * they are reported in the {@link SoapResponse}.
 */
public class SoapDownloader {

    private static final int MEMORY_LIMIT = 4 * 1024 * 1024;

    private final String url;
    private final String soapAction;
    private final long readTimeoutMs;
    private final SoapVersion soapVersion;
    private final String encoding;
    private final String soapNamespace;
    private final IOpenIdConnectAuthConfig authConfig;
    private final HttpClient client;

    /**
     * @param url end point
     * @param soapAction the operation's action, may be null
     * @param readTimeoutMs milliseconds to wait for the answer, 0 for no limit
     * @param encoding character set of the request and (when the answer names none) the answer
     * @param soapNamespace envelope namespace the caller expects in the answer
     * @param authConfig token settings; null for no authentication
     */
    public SoapDownloader(String url, String soapAction, long readTimeoutMs, SoapVersion soapVersion, String encoding,
            String soapNamespace, IOpenIdConnectAuthConfig authConfig) {
        this.url = url;
        this.soapAction = soapAction;
        this.readTimeoutMs = readTimeoutMs;
        this.soapVersion = soapVersion;
        this.encoding = encoding == null ? "UTF-8" : encoding;
        this.soapNamespace = soapNamespace;
        this.authConfig = authConfig;
        this.client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    }

    /**
     * Posts the request text.
     */
    public SoapResponse call(String request) {
        return call((IOConsumer<String> sink) -> sink.accept(request));
    }

    /**
     * Posts the request that the writer gives in chunks to the sink it receives.
     */
    public SoapResponse call(IOConsumer<IOConsumer<String>> requestWriter) {
        TempStorage storage = new TempStorage(MEMORY_LIMIT);
        try {
            Charset charset = Charset.forName(encoding);
            try (OutputStream out = new StorageOutputStream(storage)) {
                requestWriter.accept(chunk -> out.write(chunk.getBytes(charset)));
            }
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                    .POST(HttpRequest.BodyPublishers.ofInputStream(() -> new StorageInputStream(storage)));
            if (soapVersion == SoapVersion.SOAP_1_2) {
                b.header("Content-Type", "application/soap+xml; charset=" + encoding
                        + (soapAction == null ? "" : "; action=\"" + soapAction + "\""));
            } else {
                b.header("Content-Type", "text/xml; charset=" + encoding);
                b.header("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
            }
            Duration timeout = readTimeoutMs > 0 ? Duration.ofMillis(readTimeoutMs) : null;
            if (timeout != null) {
                b.timeout(timeout);
            }
            if (authConfig != null) {
                String secret = SymmetricSecureUtils.decryptString(authConfig.getClientSecret(), "AES");
                String token = OpenIdConnectTokens.fetchAccessToken(client, authConfig.getTokenEndPointUrl(),
                        authConfig.getClientId(), secret, timeout);
                b.header("Authorization", "Bearer " + token);
            }
            HttpResponse<InputStream> r = client.send(b.build(), HttpResponse.BodyHandlers.ofInputStream());
            String body;
            try (InputStream in = r.body()) {
                body = new String(in.readAllBytes(), answerCharset(r));
            }
            return new SoapResponse(r.statusCode(), body, false, null);
        } catch (HttpTimeoutException e) {
            return new SoapResponse(-1, null, true, "No answer from '" + url + "' within " + readTimeoutMs + " ms.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new SoapResponse(-1, null, false, "Interrupted while calling '" + url + "'.");
        } catch (IOException | RuntimeException e) {
            return new SoapResponse(-1, null, false, "Cannot call '" + url + "': " + e);
        } finally {
            try {
                storage.close();
            } catch (IOException e) {
                // the temporary file is left to deleteOnExit
            }
        }
    }

    private Charset answerCharset(HttpResponse<?> r) {
        String cs = r.headers().firstValue("Content-Type").map(v -> new MimeType(v).getParameter("charset")).orElse(null);
        try {
            return Charset.forName(cs != null ? cs : encoding);
        } catch (RuntimeException e) {
            return Charset.forName(encoding);
        }
    }

    /**
     * Outcome of a call: the HTTP code and the answer's text, or why there is none.
     */
    public static class SoapResponse {

        private final int responseCode;
        private final String responseAsString;
        private final boolean timeout;
        private final String errorMsg;

        public SoapResponse(int responseCode, String responseAsString, boolean timeout, String errorMsg) {
            this.responseCode = responseCode;
            this.responseAsString = responseAsString;
            this.timeout = timeout;
            this.errorMsg = errorMsg;
        }

        /**
         * @return the HTTP status code, -1 when no answer came
         */
        public int getResponseCode() {
            return responseCode;
        }

        /**
         * @return the answer's body, null when no answer came
         */
        public String getResponseAsString() {
            return responseAsString;
        }

        public boolean isTimeout() {
            return timeout;
        }

        /**
         * @return why no answer came, null when one did
         */
        public String getErrorMsg() {
            return errorMsg;
        }
    }
}
