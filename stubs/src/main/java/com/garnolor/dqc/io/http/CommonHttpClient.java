// Replacement for the dqc-io library type com.garnolor.dqc.io.http.CommonHttpClient, over the JDK's
// java.net.http client.
package com.garnolor.dqc.io.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import com.garnolor.dqc.commons.auth.IAuthConfig;
import com.garnolor.dqc.commons.auth.IBasicAuthConfig;
import com.garnolor.dqc.commons.auth.IOpenIdConnectAuthConfig;
import com.garnolor.dqc.commons.url.IUrlResource;

/**
 * HTTP/1.1 client. Authentication comes from {@link #configureFromResource(IUrlResource)}:
 * basic authentication, or an OpenID Connect client-credentials bearer token (the secret used as
 * given); other kinds send no Authorization header. The timeout bounds connecting and waiting
 * for the answer's headers; the body is then streamed.
 */
public class CommonHttpClient {

    private long timeoutMs;
    private IAuthConfig authConfig;
    private HttpClient client;

    public CommonHttpClient() {
    }

    /**
     * @param timeoutMs milliseconds, 0 for none
     */
    public void setTimeout(long timeoutMs) {
        this.timeoutMs = timeoutMs;
        this.client = null;
    }

    /**
     * Takes the resource's authentication for the requests made afterwards.
     */
    public void configureFromResource(IUrlResource resource) {
        this.authConfig = resource == null ? null : resource.getAuthConfig();
    }

    public HttpClientRequest createPostRequest(String url) {
        return new HttpClientRequest("POST", url);
    }

    /**
     * Sends the request (its body written by its payload) and waits for the answer's headers.
     *
     * @throws RequestTimeoutException when no answer came within the timeout
     * @throws HttpClientException when the request cannot be made (bad URL or header)
     * @throws IOException when the connection fails
     */
    public HttpClientResponse makeRequest(HttpClientRequest request) throws IOException, HttpClientException, RequestTimeoutException {
        HttpClient http = client();
        HttpRequest.Builder b;
        try {
            b = HttpRequest.newBuilder(URI.create(request.getUrl()));
            for (String[] h : request.getHeaders()) {
                b.header(h[0], h[1]);
            }
            String authorization = authorization(http);
            if (authorization != null) {
                b.setHeader("Authorization", authorization);
            }
        } catch (IllegalArgumentException e) {
            throw new HttpClientException("Cannot make request to '" + request.getUrl() + "': " + e.getMessage(), e);
        }
        HttpRequest.BodyPublisher body = HttpRequest.BodyPublishers.noBody();
        if (request.getPayload() != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            request.getPayload().saveData(bos);
            body = HttpRequest.BodyPublishers.ofByteArray(bos.toByteArray());
        }
        b.method(request.getMethod(), body);
        if (timeoutMs > 0) {
            b.timeout(Duration.ofMillis(timeoutMs));
        }
        try {
            HttpResponse<InputStream> r = http.send(b.build(), HttpResponse.BodyHandlers.ofInputStream());
            return new HttpClientResponse(r.statusCode(), r.headers().firstValue("Content-Type").orElse(null), r.body());
        } catch (HttpTimeoutException e) {
            throw new RequestTimeoutException("No answer from '" + request.getUrl() + "' within " + timeoutMs + " ms.", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while calling '" + request.getUrl() + "'.");
        }
    }

    private String authorization(HttpClient http) throws HttpClientException {
        if (authConfig instanceof IBasicAuthConfig) {
            IBasicAuthConfig basic = (IBasicAuthConfig) authConfig;
            String userPass = basic.getUser() + ":" + (basic.getPassword() == null ? "" : basic.getPassword());
            return "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.UTF_8));
        }
        if (authConfig instanceof IOpenIdConnectAuthConfig) {
            IOpenIdConnectAuthConfig oidc = (IOpenIdConnectAuthConfig) authConfig;
            try {
                return "Bearer " + OpenIdConnectTokens.fetchAccessToken(http, oidc.getTokenEndPointUrl(), oidc.getClientId(),
                        oidc.getClientSecret(), timeoutMs > 0 ? Duration.ofMillis(timeoutMs) : null);
            } catch (IOException e) {
                throw new HttpClientException("Cannot get an access token: " + e.getMessage(), e);
            }
        }
        return null;
    }

    private HttpClient client() {
        if (client == null) {
            HttpClient.Builder b = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                    .followRedirects(HttpClient.Redirect.NORMAL);
            if (timeoutMs > 0) {
                b.connectTimeout(Duration.ofMillis(timeoutMs));
            }
            client = b.build();
        }
        return client;
    }
}
