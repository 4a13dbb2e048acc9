// Part of the replacement for the dqc-io HTTP client (com.garnolor.dqc.io.http): fetching an
// OpenID Connect access token with the client-credentials grant, shared by CommonHttpClient and
// the SOAP downloader.
package com.garnolor.dqc.io.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client-credentials token requests (RFC 6749 section 4.4).
 */
public final class OpenIdConnectTokens {

    private OpenIdConnectTokens() {
    }

    /**
     * Posts grant_type=client_credentials with the client id and secret to the token end point.
     *
     * @param timeout null or zero for none
     * @return the access_token of the answer
     * @throws IOException when the call fails, the answer is not 200 or has no access_token
     */
    public static String fetchAccessToken(HttpClient client, String tokenUrl, String clientId, String clientSecret,
            Duration timeout) throws IOException {
        String form = "grant_type=client_credentials&client_id=" + enc(clientId) + "&client_secret=" + enc(clientSecret);
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(tokenUrl))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8));
        if (timeout != null && !timeout.isZero()) {
            b.timeout(timeout);
        }
        HttpResponse<String> r;
        try {
            r = client.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while fetching a token from " + tokenUrl);
        }
        if (r.statusCode() != 200) {
            throw new IOException("Token request to " + tokenUrl + " answered " + r.statusCode() + ": " + r.body());
        }
        try {
            return new JSONObject(r.body()).getString("access_token");
        } catch (JSONException e) {
            throw new IOException("Token answer from " + tokenUrl + " has no access_token.", e);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
